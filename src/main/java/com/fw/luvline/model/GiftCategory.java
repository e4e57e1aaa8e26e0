/*
 * Gift category with a title, thumbnail and id.
 */
package com.fw.luvline.model;

public class GiftCategory {
    public String title;
    public String thumbnail;
    public int gift_category_id;
}
