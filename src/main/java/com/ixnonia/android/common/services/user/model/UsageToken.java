/*
 * Reads one usage token leniently and keeps only the IxnoniaItemNumber found inside its License
 * child element, which getLin returns.
 */
package com.ixnonia.android.common.services.user.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class UsageToken {

  @Element(name = "IxnoniaItemNumber")
  @Path(value = "License")
  private String ixnoniaItemNumber;

  public String getLin() {
    return ixnoniaItemNumber;
  }

}
