/*
 * Login response carrying an access token and a refresh token.
 */
package com.fw.luvline.model;

public class ApiLogin extends ApiBaseModel {
  public String token;
  public String refresh_token;
}
