/*
 * Holds an error reply: a return code, a reason and per-field Error entries, read only through
 * getters.
 */
package com.ixnonia.android.common.services.user.model;

import java.util.List;

public class APIError {
  private int returnCode;
  private String reason;
  private List<Error> errors;

  public String getReason() {
    return reason;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public List<Error> getErrors() {
    return errors;
  }
}
