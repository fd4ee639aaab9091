/*
 * Plain data holder that pairs a usage token's identifiers (a numeric token id, uuid, eid and a
 * primary flag) with the License it grants; every field starts at its Java default (0, null or
 * false) until set.
 */
package com.ixnonia.android.common.services.token.model;

import com.ixnonia.android.common.services.user.model.License;

/**
 * A usage token as held by DASH, with the license it belongs to.
 */
public class DASHUsageToken {

  private long  usageTokenID;
  private long tokenID;
  private String uuid;
  private String eid;
  private boolean primary;
  /**
   * Uses the same user-model License type that AddUsageToken posts.
   */
  private License  license;

  public DASHUsageToken() {}

  public long getUsageTokenID() {
    return usageTokenID;
  }

  public long getTokenID() {
    return tokenID;
  }

  public void setTokenID(final long tokenID) {
    this.tokenID = tokenID;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(final String uuid) {
    this.uuid = uuid;
  }

  public String getEid() {
    return eid;
  }

  public void setEid(final String eid) {
    this.eid = eid;
  }

  public boolean isPrimary() {
    return primary;
  }

  public void setPrimary(final boolean primary) {
    this.primary = primary;
  }

  public License getLicense() {
    return license;
  }

  public void setLicense(final License license) {
    this.license = license;
  }

  
}
