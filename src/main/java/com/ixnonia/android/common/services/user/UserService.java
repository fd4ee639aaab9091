/*
 * Retrofit interface for registering and logging in users. registerUser and loginUser post XML to
 * the users API and receive a Users wrapper, while loginWSUser posts to an authentication path and
 * receives a User. Each call is asynchronous and reports through its Callback. The two nested body
 * classes copy the username and password from a User's Login.
 */
package com.ixnonia.android.common.services.user;

import com.ixnonia.android.common.services.user.model.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface UserService {

  /**
   * These status values equal HTTP 406, 500, 400 and 409 and are named for registration outcomes.
   */
  public static final int REGISTER_USER_DATA_IS_INVALID_WITH_MESSAGE = 406;

  public static final int REGISTER_USER_ERROR_EXCEPTION_V2 = 500;

  public static final int REGISTER_USER_DATA_IS_INVALID = 400;

  public static final int REGISTER_USER_ALREADY_EXISTS = 409;

  @POST("/v1/users")
  @Headers("Content-Type:application/xml")
  public void registerUser(@Body Users user, Callback<Users> users);

  @POST("/v1/users/auth/")
  @Headers("Content-Type:application/xml")
  public void loginUser(@Body UserServiceRequestBody body, Callback<Users> users);

  // Login against the WordSearch API
  @POST("/authentication")
  public void loginWSUser(@Body WSUserServiceRequestBody body, Callback<User> users);

  public static class UserServiceRequestBody {
    private String username;
    private String password;

    public UserServiceRequestBody() {
    }

    /**
     * user.getLogin() must be non-null, because both fields are read from it directly.
     */
    public UserServiceRequestBody(final User user) {
      this.username = user.getLogin().getUsername();
      this.password = user.getLogin().getPassword();
    }
  }

  public static class WSUserServiceRequestBody {
    private String email;
    private String password;

    public WSUserServiceRequestBody() {
    }

    public WSUserServiceRequestBody(final User user) {
      // The login username goes out as the email field.
      this.email = user.getLogin().getUsername();
      this.password = user.getLogin().getPassword();
    }
  }
}
