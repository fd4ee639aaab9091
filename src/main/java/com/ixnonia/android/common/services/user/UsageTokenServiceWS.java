package com.ixnonia.android.common.services.user;

import com.ixnonia.android.common.services.user.model.Book;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The token fills the first path segment; the callback receives a Book that wraps the list of
 * cross ids.
 */
public interface UsageTokenServiceWS {
  /**
   * Gets the books of the user with the given token from the WordSearch REST API.
   *
   * @param token
   * @param callback
   */

  @GET("/{token}/books")
  public void getCrossIds(@Path("token") String token, Callback<Book> callback);

}
