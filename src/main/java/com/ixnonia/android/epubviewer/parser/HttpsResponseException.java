/*
 * Checked exception carrying an HTTP status code beside the server's response message, thrown by
 * HttpsConnectionModel for non-200 replies.
 */
package com.ixnonia.android.epubviewer.parser;

public class HttpsResponseException extends Exception {
  private int httpsResponseCode;

  public HttpsResponseException(int httpsResponseCode, String message) {
    super(message);
    this.httpsResponseCode = httpsResponseCode;
  }

  public int getHttpsResponseCode() {
    return httpsResponseCode;
  }
}
