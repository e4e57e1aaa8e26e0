/*
 * Category filter pairing a location id and a category id with a title.
 */
package com.fw.luvline.model;

public class CatFilter {

    public int location_id;
    public int category_id;
    public String title;
}
