/*
 * A single event as received from the server, held in public fields. Most values are strings,
 * while the reminder day, attendance and capacity counts and the ratio are numeric.
 */
package com.fw.luvline.model;

public class Event {
    public String id;
    public int number_every_time;
    public String once;
    public String event_id;
    public int remind_day;
    public String region;
    public String tnc;
    public String language;
    public String location_id;
    public String thumbnail;
    public int attend_count;
    public int people_number;
    public String category;
    public String title;
    public String fee;
    public String payment_method;
    public String color;
    public String start_date;
    public String end_date;
    public String font_color;
    public String venus;
    public String status;
    public float ratio;
    public String display_date;
    public String payment;
    public String create_date;
    public String updated_date;
    public String ordering;
    public String deleted;
}
