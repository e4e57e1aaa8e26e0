/*
 * Full member profile extending MemberAbs. It adds birthday parts, email, gender and target,
 * counters, staff and completion flags, string coordinates, social account links and age.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class MemberDetail extends MemberAbs {
    public String bYear;
    public String bMonth;
    public String bDay;
    public String birthday;
    public String email;
    public String target;
    public String gender;
    public String like;
    public String view;
    public String point;
    public String distinct;
    public String is_staff;
    public String lat;
    public String lng;
    public int feature_date;
    public int complete;

    public ArrayList<Social> social;
    public String profile_image;
    public int age;
}
