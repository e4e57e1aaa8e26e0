/*
 * Profile response combining basic member data, like and friend values, images and received gifts.
 * Information holds up to four typed sections, each with a type, text content and a list of
 * characteristics.
 */
package com.fw.luvline.model;

import java.util.ArrayList;

public class PersonModel extends ApiBaseModel {

  public MemberDetail basic;
  public String like;
  public String friend;
  public ArrayList<Images> images;
  public ArrayList<GiftReceived> gift;
  public Information detail;

  public static class InformationDetail {
    public String type;
    public String content;
    public ArrayList<String> char_list;
  }

  public static class Information {
    public InformationDetail type_1;
    public InformationDetail type_2;
    public InformationDetail type_3;
    public InformationDetail type_4;
  }
}
