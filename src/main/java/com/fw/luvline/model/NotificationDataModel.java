/*
 * Notification entry with its target, message, keywords and optional received-gift data. getImgUrl
 * returns the image, or a fixed fallback URL string when the image is null.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class NotificationDataModel {
    public int activity_id;
    public int target_id;
    public String date;
    public String image;
    public String target;
    public String message;
    public ArrayList<String> keyword;
    public GiftReceived extra;

    public String getImgUrl() {
        return image != null ? image : "http://www.dummysite12345678.com/";
    }
}
