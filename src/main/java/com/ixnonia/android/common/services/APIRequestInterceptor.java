/*
 * Adds an HTTP Basic Authorization header, built from the held API's username and password, to
 * every Retrofit request; while api is null no header is sent, and setApi changes the credentials
 * used by later requests.
 */
package com.ixnonia.android.common.services;

import android.util.Base64;

import com.ixnonia.android.common.API;

import retrofit.RequestInterceptor;

public class APIRequestInterceptor implements RequestInterceptor {
    private API api;

    public APIRequestInterceptor(final API api) {
        this.api = api;
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        if (api != null) {
            requestFacade.addHeader("Authorization", encodeCredentialsForBasicAuthorization());
        }
    }

    private String encodeCredentialsForBasicAuthorization() {
        String userAndPassword = api.getUsername() + ":" + api.getPassword();

        // NO_WRAP keeps the Base64 on one line, since a header value cannot contain line breaks;
        // "u:p" becomes "Basic dTpw".
        return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
    }

    public API getApi() {
        return api;
    }

    public void setApi(final API api) {
        this.api = api;
    }
}
