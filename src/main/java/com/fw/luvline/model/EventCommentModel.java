/*
 * Event comment with the same fields as EventComment. getImage returns the profile value, or a
 * fixed fallback URL string when that value is null.
 */
package com.fw.luvline.model;

public class EventCommentModel {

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

    public String getImage() {
        return profile != null ? profile : "http://www.dummysite12345678.com/";
    }

}
