/*
 * Serializable user record for the users REST service and for login. Simple XML maps the email
 * list, firstName, id, lastName and the nested Login; other fields such as token, loginType and
 * the password flags are plain Java state. Custom Java serialization stores only the id (as Base64
 * text), the login, the email list and the token. As a result, firstName, lastName, loginType and
 * the flags come back as null, 0 or false.
 */
package com.ixnonia.android.common.services.user.model;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * User element of the users REST service.
 *
 */
@Root(strict = false)
public class User implements Serializable {
  /**
   * Values for loginType, which starts at TYPE_IXNONIA_ID (0).
   */
  public static final int TYPE_IXNONIA_ID = 0;
  public static final int TYPE_WORDSEARCH_ID = 1;

  private static final String TAG = "User";

  /**
   * With inline, each Email appears directly under the user element without a wrapping list
   * element; the list starts empty, not null.
   */
  @ElementList(inline = true)
  private List<Email> email = new ArrayList<Email>();

  @Element
  private String firstName = "";

  @Element
  private String id = "";

  private String token;

  public String getId() {
    return id;
  }

  public String getToken() {
    return token;
  }

  private String type;

  public String getType() {
    return type;
  }

  public String getDdsId() {
    return ddsId;
  }

  private String ddsId;

  public String getDenomination() {
    return denomination;
  }

  private String denomination;

  public List<Email> getEmail() {
    return email;
  }

  public String getEnterpriseId() {
    return enterpriseId;
  }

  private String enterpriseId;

  public String getFirstName() {
    return firstName;
  }

  @Element
  private String lastName = "";

  public String getLastName() {
    return lastName;
  }

  private boolean over13Flag = false;

  public boolean isOver13Flag() {
    return over13Flag;
  }

  private Phone phone;

  public Phone getPhone() {
    return phone;
  }

  /**
   * This element is required and has no default; UserService request bodies read the username and
   * password from it, so it must be set before one is built.
   */
  @Element
  private Login login;

  public Login getLogin() {
    return login;
  }

  /**
   * One of TYPE_IXNONIA_ID or TYPE_WORDSEARCH_ID.
   */
  private int loginType = 0;
  public int getLoginType() {
    return loginType;
  }

  private boolean userMustChangePassword;

  public boolean isUserMustChangePassword() {
    return userMustChangePassword;
  }

  private boolean forcepasswordreset;

  public boolean isForcepasswordreset() {
    return forcepasswordreset;
  }

  public User() {
  }

  public void setOver13Flag(boolean over13Flag) {
    this.over13Flag = over13Flag;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setLogin(final Login login) {
    this.login = login;
  }

  public void setLoginType(int loginType) {
    this.loginType = loginType;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setToken(String token) {
    this.token = token;
  }

  // Serializable methods; the id is stored Base64 encoded

  private void writeObject(final ObjectOutputStream oos) throws IOException {

    // id must be non-null because getBytes is called on it; it becomes UTF-8 bytes and then Base64
    // text, so "42" becomes "NDI=" followed by a newline under Base64.DEFAULT.
    oos.writeObject(Base64.encodeToString(id.getBytes("UTF-8"), Base64.DEFAULT));
    oos.writeObject(login);
    oos.writeObject(email);
    oos.writeObject(token);
  }

  private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Objects must be read in the order writeObject wrote them: encoded id, login, email list,
    // token.
    id = (String) ois.readObject();

    // Decoding reverses the Base64 step, turning "NDI=" back into the bytes of "42".
    byte[] bytes = Base64.decode(id, Base64.DEFAULT);
    id = new String(bytes, "UTF-8");
    login = (Login) ois.readObject();
    email = (List<Email>) ois.readObject();
    token = (String) ois.readObject();
  }
}
