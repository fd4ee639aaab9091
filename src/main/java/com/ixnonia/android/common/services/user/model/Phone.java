/*
 * Serializable, read-only phone entry of a User: a type and a number, with getters only.
 */
package com.ixnonia.android.common.services.user.model;

import java.io.Serializable;

public class Phone implements Serializable {

  private String type;
  private String phoneNumber;

  public String getType() {
    return type;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }
}
