// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import org.joda.time.LocalDate;

public class Copy {
    private String branch;
    private String location;
    private String status;
    private LocalDate returnDate;
    private String reservations;
    private String barcode;
    private String shelfmark;

    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public LocalDate getReturnDate() { return returnDate; }
    public void setReturnDate(LocalDate returnDate) { this.returnDate = returnDate; }
    public String getReservations() { return reservations; }
    public void setReservations(String reservations) { this.reservations = reservations; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public String getShelfmark() { return shelfmark; }
    public void setShelfmark(String shelfmark) { this.shelfmark = shelfmark; }
}
