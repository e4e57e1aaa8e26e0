/*
 * Base type for API response models; toBaseString returns an empty string.
 */
package com.fw.luvline.model;

public class ApiBaseModel {

  public String toBaseString() {
    return "";
  }

}
