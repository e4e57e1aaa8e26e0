/*
 * Friend list entry with like, match percent and picture fields.
 */
package com.fw.luvline.model;

public class FriendListItemModel extends ApiBaseModel {

    public String like;
    public String member_id;
    public String username;
    public String profile_pic;
    public String profile;
    public String percent;

    public String getImg() {
        // Tries profile_pic first, then profile, then a fixed fallback URL string, so the result
        // is never null.
        return profile_pic != null ? profile_pic : profile != null ? profile: "http://www.dummysite12345678.com/";
    }
}
