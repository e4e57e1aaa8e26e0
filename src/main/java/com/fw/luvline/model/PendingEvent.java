/*
 * Summary of a pending event for listing.
 */
package com.fw.luvline.model;

public class PendingEvent {
    public String title;
    public String event_id;
    public String display_date;
    public String thumbnail;
    public String venus;
}
