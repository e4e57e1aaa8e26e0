/*
 * Available point option given by name and id.
 */
package com.fw.luvline.model;

public class PointSystemAvailable {

    public String name;
    public int id;
}
