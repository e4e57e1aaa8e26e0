/*
 * One comment on an event topic, with author details and status fields, all stored as strings.
 */
package com.fw.luvline.model;

public class EventComment {

    public String id;
    public String event_comment_id;
    public String event_topic_id;
    public String member_id;
    public String profile;
    public String username;
    public String content;
    public String create_date;
    public String deleted;
    public String status;
}
