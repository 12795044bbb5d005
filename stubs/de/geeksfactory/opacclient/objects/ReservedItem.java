// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import org.joda.time.LocalDate;

public class ReservedItem extends AccountItem {
    private LocalDate readyDate;
    private LocalDate expirationDate;
    private String branch;
    private String cancelData;

    public LocalDate getReadyDate() { return readyDate; }
    public void setReadyDate(LocalDate readyDate) { this.readyDate = readyDate; }
    public LocalDate getExpirationDate() { return expirationDate; }
    public void setExpirationDate(LocalDate expirationDate) { this.expirationDate = expirationDate; }
    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }
    public String getCancelData() { return cancelData; }
    public void setCancelData(String cancelData) { this.cancelData = cancelData; }
}
