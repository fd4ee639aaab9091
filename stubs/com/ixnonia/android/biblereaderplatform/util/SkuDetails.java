// Plain stand-in for the in-app billing helper's product details (SkuDetails), written from the
// project's callers (store/StoreActivity.java). See IabHelper: each carries a plain price.
package com.ixnonia.android.biblereaderplatform.util;

/** Store details of a SKU. */
public class SkuDetails {

    private final String price;

    /**
     * Built from a price alone; the sample parses store JSON.
     */
    SkuDetails(String price) {
        this.price = price;
    }

    /** The formatted price. */
    public String getPrice() {
        return price;
    }
}
