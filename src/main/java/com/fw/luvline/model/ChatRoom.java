/*
 * Chat room summary with owner, latest content, type and block, read and deleted flags stored as
 * ints.
 */
package com.fw.luvline.model;

public class ChatRoom {

    public int group_id;
    public String title;
    public int status;
    public String thumbnail;
    public String content;
    public String username;
    public String create_date;
    public String updated_date;
    public int is_single;
    public String type;
    public int owner_id;
    public String image_id;
    public int deleted;
    public int block;
    public int read;
}
