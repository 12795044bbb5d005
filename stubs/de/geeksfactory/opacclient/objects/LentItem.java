// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import org.joda.time.LocalDate;

public class LentItem extends AccountItem {
    private LocalDate deadline;
    private boolean renewable;
    private String prolongData;
    private String downloadData;
    private String homeBranch;
    private String lendingBranch;
    private String barcode;

    public LocalDate getDeadline() { return deadline; }
    public void setDeadline(LocalDate deadline) { this.deadline = deadline; }
    public boolean getRenewable() { return renewable; }
    public void setRenewable(boolean renewable) { this.renewable = renewable; }
    public String getProlongData() { return prolongData; }
    public void setProlongData(String prolongData) { this.prolongData = prolongData; }
    public String getDownloadData() { return downloadData; }
    public void setDownloadData(String downloadData) { this.downloadData = downloadData; }
    public String getHomeBranch() { return homeBranch; }
    public void setHomeBranch(String homeBranch) { this.homeBranch = homeBranch; }
    public String getLendingBranch() { return lendingBranch; }
    public void setLendingBranch(String lendingBranch) { this.lendingBranch = lendingBranch; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
}
