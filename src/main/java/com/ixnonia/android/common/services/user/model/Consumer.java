/*
 * One consumer entry of the usage token XML body: a uuid element followed by an OrganizationID
 * element, in the order fixed by @Order.
 */
package com.ixnonia.android.common.services.user.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * A consumer element in the xml body of the Add Usage Tokens REST call.
 * 
 */
@Order(elements={"uuid", "OrganizationID"})
@Root(name = "Consumer", strict = false)
public class Consumer {

  // Both fields default to empty strings, so an unset value is still written as an empty element.
  @Element
  private String uuid = "";
  @Element(name = "OrganizationID")
  private String organiztaionID = "";

  public String getUuid() {
    return uuid;
  }

  public void setUuid(final String uuid) {
    this.uuid = uuid;
  }

  public String getOrganiztaionID() {
    return organiztaionID;
  }

  public void setOrganiztaionID(final String organiztaionID) {
    this.organiztaionID = organiztaionID;
  }
}
