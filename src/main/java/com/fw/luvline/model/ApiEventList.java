/*
 * API response holding a list of events.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class ApiEventList extends ApiBaseModel {
  public ArrayList<Event> list;
}
