// Plain stand-in for the Google Play in-app billing helper (IabHelper of the billing sample
// classes), written from the project's callers (store/Store.java, store/StoreActivity.java,
// util/IabException.java). There is no Play Store here: it answers UNPAID. Setup succeeds, the
// inventory holds no purchase and, for each SKU asked about, SKU details with a plain price, and
// every purchase flow fails. Only a test's own call to setPurchasesForTesting makes a SKU count
// as purchased.
package com.ixnonia.android.biblereaderplatform.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Purchases by SKU; set only by setPurchasesForTesting. */
    private static volatile Map<String, Purchase> purchases = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Ignores the context and key, unlike the billing sample's helper, which keeps them to bind to
     * the billing service and check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Reports a successful setup to the listener at once. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Does nothing, where the sample's helper unbinds from the billing service.
     */
    public void dispose() {
    }

    /**
     * An inventory with the test purchases only (none unless a test set some) and, when asked,
     * the SKU details of the given SKUs.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Makes no check that setup finished, which the sample's helper makes, throwing
        // IllegalStateException.
        return new Inventory(purchases.keySet(), querySkuDetails ? moreSkus : Collections.<String>emptyList());
    }

    /** No purchase flow ever waits for an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Calls the listener at once: with a failure (billing unavailable, the SKU kept in the result)
     * and no purchase, or, for a SKU a test set as purchased, with success and that purchase
     * carrying the given developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = purchases.get(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not available", sku), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success", sku),
                    new Purchase(sku, purchase.getOrderId(), extraData));
        }
    }

    /**
     * For tests only (no app code calls it): replaces the purchases the helper reports. With no
     * argument it answers unpaid again.
     */
    public static void setPurchasesForTesting(Purchase... testPurchases) {
        Map<String, Purchase> map = new HashMap<>();
        for (Purchase purchase : testPurchases) {
            map.put(purchase.getSku(), purchase);
        }
        purchases = map;
    }
}
