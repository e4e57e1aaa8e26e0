/*
 * API response wrapping a single event detail.
 */
package com.fw.luvline.model;

public class ApiEventDetail extends ApiBaseModel {
  public EventDetail detail;
}
