// Plain stand-in for the in-app billing helper's inventory (Inventory), written from the
// project's callers (store/Store.java, store/StoreActivity.java). See IabHelper.
package com.ixnonia.android.biblereaderplatform.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The SKUs the user owns, and the details, with a plain price, of the SKUs asked about. */
public class Inventory {

    /** Every SKU costs the same here: there is no Play Store to price it. */
    static final String PLAIN_PRICE = "$0.99";

    private final Set<String> purchasedSkus;
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory(Set<String> purchasedSkus, List<String> detailedSkus) {
        this.purchasedSkus = new HashSet<>(purchasedSkus);
        for (String sku : detailedSkus) {
            skuDetails.put(sku, new SkuDetails(PLAIN_PRICE));
        }
    }

    public boolean hasPurchase(String sku) {
        return purchasedSkus.contains(sku);
    }

    /** Null for a SKU that the query did not ask about. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
