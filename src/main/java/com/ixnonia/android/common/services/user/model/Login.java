/*
 * Serializable login credentials of a User. Simple XML maps username, password and the optional
 * displayName, and the remaining volatile fields have getters but no setters here. Custom Java
 * serialization writes and reads only the username. After deserialization the password and every
 * other field are therefore null or false, because field initializers do not run for a
 * deserialized Serializable object.
 */
package com.ixnonia.android.common.services.user.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Login element of a user.
 *
 */
@Root(strict = false)
public class Login implements Serializable {

  private static final long serialVersionUID = -1516560306528203669L;

  @Element
  private String username = "";

  private volatile String type;
  private volatile String id;
  private volatile Relationship relationship;
  private volatile String isProvisional;
  private volatile String ssoToken;
  private volatile String ssoExpire;
  private volatile boolean mustChangePassword;
  private volatile String ddsId;
  private volatile String enterpriseId;
  private volatile String pluckId;
  private volatile String openId;

  /**
   * required = false lets XML without a displayName still parse, and the field then keeps its
   * empty default.
   */
  @Element(required = false)
  private volatile String displayName = "";

  @Element
  private volatile String password = "";

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public Relationship getRelationship() {
    return relationship;
  }

  public String getIsProvisional() {
    return isProvisional;
  }

  public boolean isMustChangePassword() {
    return mustChangePassword;
  }

  public String getPassword() {
    return password;
  }

  public String getSsoExpire() {
    return ssoExpire;
  }

  public String getSsoToken() {
    return ssoToken;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  // Serializable methods; only the username is kept

  private void writeObject(final ObjectOutputStream oos) throws IOException {
    // readObject must read back exactly this single object; adding a field means changing both
    // methods in the same order.
    oos.writeObject(username);
  }

  private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    username = (String) ois.readObject();
  }
}
