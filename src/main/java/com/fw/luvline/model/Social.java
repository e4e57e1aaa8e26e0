/*
 * Linked social account with its type, token and app id.
 */
package com.fw.luvline.model;

public class Social {
    public String type;
    public String token;
    public String app_id;
}
