/*
 * Serializable, read-only record of a login's relationship: a type, an entity and that entity's
 * id.
 */
package com.ixnonia.android.common.services.user.model;

import java.io.Serializable;

public class Relationship implements Serializable {

  private String type;

  private String entity;

  private String entityId;

  public String getEntity() {
    return entity;
  }

  public String getEntityId() {
    return entityId;
  }

  public String getType() {
    return type;
  }

}
