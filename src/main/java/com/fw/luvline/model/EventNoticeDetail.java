/*
 * Notice attached to an event topic, with text, an image and ordering fields. getImage returns the
 * image, or a fixed fallback URL string when the image is null.
 */
package com.fw.luvline.model;

public class EventNoticeDetail {

    public String id;
    public String event_id;
    public String title;
    public String event_topic_id;
    public String image;
    public String content;
    public String language;
    public String ordering;
    public String status;
    public String create_date;
    public String updated_date;
    public String deleted;

    public String getImage() {
        return image != null ? image : "http://www.dummysite12345678.com/";
    }
}
