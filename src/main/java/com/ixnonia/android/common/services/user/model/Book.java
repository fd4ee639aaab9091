/*
 * Holds the books list returned for a user token; each inner CrossID exposes only its cross_id
 * string.
 */
package com.ixnonia.android.common.services.user.model;

import java.util.List;

public class Book {
  private List<CrossID> books;
  public List<CrossID> getBooks() {
    return books;
  }

  public class CrossID {
    private String cross_id;
    private String expires;
    private boolean unreg;
    public String getCross_id() {
      return cross_id;
    }
  }
}
