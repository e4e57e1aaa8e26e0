/*
 * Gift with its fee, category, title and thumbnail.
 */
package com.fw.luvline.model;

public class Gift {
    public int fee;
    public int gift_category_id;
    public int gift_id;
    public String title;
    public String thumbnail;
}
