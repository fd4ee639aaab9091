/*
 * Serializable email entry of a User. Only emailAddress is an annotated, settable XML element;
 * type has just a getter and starts as an empty string.
 */
package com.ixnonia.android.common.services.user.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Email element of a user.
 *
 */
@Root(strict = false)
public class Email implements Serializable {

  private String type = "";

  @Element
  private String emailAddress = "";

  public Email() {
  }

  public void setEmailAddress(String eMail) {
    this.emailAddress = eMail;
  }

  public String getType() {
    return type;
  }

  public String getEmailAddress() {
    return emailAddress;
  }
}
