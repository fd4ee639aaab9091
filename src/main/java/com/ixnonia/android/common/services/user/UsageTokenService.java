package com.ixnonia.android.common.services.user;

import com.ixnonia.android.common.services.user.model.AddUsageToken;
import com.ixnonia.android.common.services.user.model.Tokens;
import com.ixnonia.android.common.services.user.model.UsageToken;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Retrofit interface: each void method runs asynchronously and reports its result or failure
 * through the Callback. getTokens puts userId into the {uuid} path segment.
 */
public interface UsageTokenService {

  /**
   * Gets tokens from WS REST API for the given user.
   *
   * @param userId
   * @param callback
   */
  @GET("/v2/digitalassets/usageTokens/consumers/{uuid}")
  void getTokens(@Path("uuid") String userId, Callback<Tokens> callback);

  /**
   * Posts a usage token for the given consumers and licenses as XML.
   *
   * @param addUsageToken
   * @param listener
   */
  @Headers("Content-Type:application/xml")
  @POST("/v2/digitalassets/usageTokens")
  void putToken(@Body AddUsageToken addUsageToken, Callback<UsageToken> listener);

}
