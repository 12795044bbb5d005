// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import java.util.List;

public class AccountData {
    private final long account;
    private List<LentItem> lent;
    private List<ReservedItem> reservations;
    private String pendingFees;
    private String validUntil;

    public AccountData(long account) { this.account = account; }

    public List<LentItem> getLent() { return lent; }
    public void setLent(List<LentItem> lent) { this.lent = lent; }
    public List<ReservedItem> getReservations() { return reservations; }
    public void setReservations(List<ReservedItem> reservations) { this.reservations = reservations; }
    public String getPendingFees() { return pendingFees; }
    public void setPendingFees(String pendingFees) { this.pendingFees = pendingFees; }
    public String getValidUntil() { return validUntil; }
    public void setValidUntil(String validUntil) { this.validUntil = validUntil; }
}
