/*
 * Wraps the list of usage tokens returned for a consumer, read from a Tokens element list.
 */
package com.ixnonia.android.common.services.user.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class Tokens {

  @ElementList(name = "Tokens")
  private List<UsageToken> tokens;

  public List<UsageToken> getTokens() {
    return tokens;
  }

}
