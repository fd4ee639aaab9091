/*
 * One field-level entry inside an APIError, exposing the field name and a message.
 */
package com.ixnonia.android.common.services.user.model;

public class Error {
  private String field;
  private String value;
  private String message;

  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }
}
