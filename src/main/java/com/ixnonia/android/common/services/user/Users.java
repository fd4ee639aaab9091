package com.ixnonia.android.common.services.user;

import com.ixnonia.android.common.services.user.model.User;

/**
 * Wraps a single User for the users REST service.
 *
 */
public class Users {

  private User user;

  /**
   * Leaves user null until a deserializer fills the field.
   */
  public Users() {
  }

  /**
   * @param user the wrapped user
   */
  public Users(final User user) {
    this.user = user;
  }

  public User getUser() {
    return user;
  }
}
