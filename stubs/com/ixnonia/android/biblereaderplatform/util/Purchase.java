// Plain stand-in for the in-app billing helper's purchase record (Purchase), written from the
// project's callers (store/Store.java, store/StoreActivity.java). See IabHelper.
package com.ixnonia.android.biblereaderplatform.util;

/** A completed purchase of one SKU. */
public class Purchase {

    private final String sku;
    private final String orderId;
    private final String developerPayload;

    /**
     * Takes the fields directly, where the sample's Purchase parses them from the store's JSON.
     */
    public Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /** The payload the purchase flow was launched with. */
    public String getDeveloperPayload() {
        return developerPayload;
    }
}
