/*
 * Short member identity holding an id, username and profile picture.
 */
package com.fw.luvline.model;

public class MemberAbs {
    public String member_id;
    public String username;
    public String profile_pic;
}
