// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

import java.util.ArrayList;
import java.util.List;

public class DetailedItem {
    private String id;
    private String title;
    private String cover;
    private boolean reservable;
    private String reservation_info;
    private String booking_info;
    private final List<Detail> details = new ArrayList<>();
    private final List<Copy> copies = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public boolean isReservable() { return reservable; }
    public void setReservable(boolean reservable) { this.reservable = reservable; }
    public String getReservation_info() { return reservation_info; }
    public void setReservation_info(String reservation_info) { this.reservation_info = reservation_info; }
    public String getBooking_info() { return booking_info; }
    public void setBooking_info(String booking_info) { this.booking_info = booking_info; }
    public List<Detail> getDetails() { return details; }
    public void addDetail(Detail detail) { details.add(detail); }
    public List<Copy> getCopies() { return copies; }
    public void addCopy(Copy copy) { copies.add(copy); }
}
