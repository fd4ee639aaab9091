// Plain stand-in for the in-app billing helper's result type (IabResult), written from the
// project's callers (store/Store.java, util/IabException.java). See IabHelper.
package com.ixnonia.android.biblereaderplatform.util;

/** The outcome of a billing operation: a response code (0 is success) and a message. */
public class IabResult {

    private final int response;
    private final String message;
    private final String sku;

    public IabResult(int response, String message) {
        this(response, message, null);
    }

    /** With the SKU of the purchase the result is about. */
    IabResult(int response, String message, String sku) {
        this.response = response;
        // Keeps the message as given; the sample's IabResult appends the response's description to
        // it.
        this.message = message;
        this.sku = sku;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /** The SKU of the attempted purchase, or null for other operations. */
    public String getSKU() {
        return sku;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
