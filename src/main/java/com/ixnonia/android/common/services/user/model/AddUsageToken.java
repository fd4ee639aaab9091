/*
 * Builds the XML body for posting usage tokens. There are no setters, so callers fill the two
 * lists returned by the getters, and Simple XML writes each Consumer and License under a Consumers
 * and a Licenses element.
 */
package com.ixnonia.android.common.services.user.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * The object maps to the xml body of the Add Usage Tokens REST call.
 * 
 */
@Namespace(reference = "http://www.vendor.example/easervices/datatypes/1")
@Root(name = "AddUsageToken", strict = false)
public class AddUsageToken {

  /**
   * With inline and Path, each Consumer element sits directly inside one Consumers element; the
   * list starts empty, never null.
   */
  @ElementList(inline = true, name = "Consumers")
  @Path(value = "Consumers")
  private List<Consumer> consumers = new ArrayList<Consumer>();

  @ElementList(inline = true, name = "Licenses")
  @Path(value = "Licenses")
  private List<License> licenses = new ArrayList<License>();

  public List<Consumer> getConsumers() {
    return consumers;
  }

  public List<License> getLicenses() {
    return licenses;
  }
}
