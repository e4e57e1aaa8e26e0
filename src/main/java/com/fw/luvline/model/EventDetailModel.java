/*
 * Event detail response holding the event, titled content sections, bookmark and attendance
 * values, and images. EventDetailsContent pairs a title with its content.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class EventDetailModel extends ApiBaseModel {

    public Event event;
    public ArrayList<EventDetailsContent> details;
    public int bookmark;
    public ArrayList<Images> images;
    public int attendCount;
    public int attended;

    public static class EventDetailsContent {
        public String title;
        public String content;
    }
}
