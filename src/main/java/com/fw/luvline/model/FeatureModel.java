/*
 * Feature values holding a point amount and an hour count.
 */
package com.fw.luvline.model;

public class FeatureModel {

    public String point;
    public String hour;
}
