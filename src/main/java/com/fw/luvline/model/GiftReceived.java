/*
 * Gift received from a sender, with the sender's name, picture and the gift details.
 */
package com.fw.luvline.model;

public class GiftReceived {
    public String sender_id;
    public String username;
    public String title;
    public String thumbnail;
    public String profile_pic;
    public String member_id;
    public int gift_id;
    public String create_date;
}
