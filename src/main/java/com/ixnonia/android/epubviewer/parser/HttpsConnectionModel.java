/*
 * Opens an authenticated HTTPS GET and pairs the response stream with its connection, so the
 * caller can read the body and later disconnect through close.
 */
package com.ixnonia.android.epubviewer.parser;

import android.util.Base64;

import com.ixnonia.android.common.API;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsConnectionModel {
  private InputStream inputStream;
  private HttpsURLConnection httpsConnection;

  private final String TAG = HttpsConnectionModel.class.getSimpleName();

  public HttpsConnectionModel(InputStream inputStream, HttpsURLConnection httpsConnection) {
    this.inputStream = inputStream;
    this.httpsConnection = httpsConnection;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * Disconnects the connection; any failure is logged rather than thrown.
   */
  public void close() {
    try {
      httpsConnection.disconnect();
    } catch (Exception e) {
      Log.e(TAG, "Error closing HTTPS connection", e);
    }
  }

  /**
   * Returns null when url or api is null or empty. It throws when the stream cannot be opened or
   * the status is not 200, and otherwise returns an open model; each failure path disconnects
   * before throwing.
   */
  public static HttpsConnectionModel newInstance(URL url, API api) throws IOException, HttpsResponseException {
    if (!Utils.isNullOrEmpty(url) && !Utils.isNullOrEmpty(api)) {
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      // Basic credentials are the Base64 of username, colon, password; NO_WRAP keeps the encoded
      // text on one line, as a header value needs.
      connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((api.getUsername() + ":" + api.getPassword()).getBytes(), Base64.NO_WRAP));

      InputStream inputStream;
      try {
        inputStream = connection.getInputStream();
      } catch (IOException e) {
        connection.disconnect();
        throw e;
      }

      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        HttpsResponseException e = new HttpsResponseException(connection.getResponseCode(), connection.getResponseMessage());
        connection.disconnect();
        throw e;
      } else {
        return new HttpsConnectionModel(inputStream, connection);
      }
    } else {
      return null;
    }
  }
}
