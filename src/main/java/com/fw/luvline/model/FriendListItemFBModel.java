/*
 * Friend entry with profile data and a flag for whether they use the app.
 */
package com.fw.luvline.model;

public class FriendListItemFBModel extends ApiBaseModel {

    public String uid;
    public String pic_square;
    public String name;
    public String username;
    public String member_id;
    public String profile_pic;
    public boolean is_app_user;

}
