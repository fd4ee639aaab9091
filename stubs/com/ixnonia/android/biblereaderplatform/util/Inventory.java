// Plain stand-in for the in-app billing helper's inventory (Inventory), written from the
// project's callers (store/Store.java, store/StoreActivity.java). See IabHelper.
package com.ixnonia.android.biblereaderplatform.util;

import java.util.HashSet;
import java.util.Set;

/** The SKUs the user owns; it has no SKU details, so no prices. */
public class Inventory {

    private final Set<String> purchasedSkus;

    Inventory(Set<String> purchasedSkus) {
        this.purchasedSkus = new HashSet<>(purchasedSkus);
    }

    public boolean hasPurchase(String sku) {
        return purchasedSkus.contains(sku);
    }

    /** Always null: no SKU details are available without the Play Store. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
