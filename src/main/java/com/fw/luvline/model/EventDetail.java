/*
 * Event together with its bookmark and attendance values and its images.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class EventDetail {

    public Event event;
    public int bookmark;
    public ArrayList<Images> images;
    public int attended;
}
