package com.ixnonia.android.biblereaderplatform.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.managers.BuildManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipRecord;
import com.ixnonia.android.biblereaderplatform.util.IabException;
import com.ixnonia.android.biblereaderplatform.util.IabHelper;
import com.ixnonia.android.biblereaderplatform.util.IabResult;
import com.ixnonia.android.biblereaderplatform.util.Inventory;
import com.ixnonia.android.biblereaderplatform.util.Purchase;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Store class is a bridge between the JSON store and the model classes
 * It loads the store JSON from the store URL on a background thread
 * It also talks to in-app billing through IabHelper
 *
 */
public class Store {

    /*** Public Constants ***/
    public static final int BOOK_PURCHASE_REQUEST = 0;

    /*** Private Constants ***/
    private static final String TAG = Store.class.getSimpleName();
    /**
     * Size of the fixed pool. The executor is static, so all Store instances share the same worker
     * threads.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /*** Private Fields ***/
    private boolean isPlayStoreInitialized = false;
    private Inventory inventory;
    private Context context;
    private String storeURL = "";
    private String storeID = "";
    private boolean isInventoryLoaded = false;
    private boolean isJSONLoaded = false;
    private StoreCallbackListener listener;
    private StoreModel storeModel;
    /**
     * The no-argument Handler binds to the constructing thread's Looper. All listener callbacks
     * are posted back to that thread, so the Store must be created on a thread that has a Looper,
     * normally the main thread.
     */
    private Handler responseHandler = new Handler();
    private OwnershipManager ownershipManager;
    //List to hold productSKU's for all books
    private Set<String> skuSet = new HashSet<String>();
    private IabHelper mHelper;
    //Developer payload sent with the current purchase request
    private String developerPayload;

    /*** ThreadPoolExecutor ***/
    private static ThreadPoolExecutor executor;

    /**
     * Reads the store properties and starts the in-app billing setup right after
     * the mHelper is instantiated.
     * @param context
     * @param listener
     */
    public Store(final Context context,
                 final StoreCallbackListener listener) {

        this.ownershipManager = OwnershipManager.getInstance();
        this.context = context;
        this.listener = listener;

        //populate the store properties from properties file
        Properties props = BuildManager.getInstance().getBuildProperties();
        // If a property is missing and a NullPointerException is thrown, it is only logged.
        // mHelper then stays null, fetchInventory returns without calling the listener, and
        // onPlayStoreInitialized is never called.
        try {
            storeID = props.getProperty(context.getResources().getString(R.string.store_application_id));
            storeURL = props.getProperty(context.getResources().getString(R.string.store_url));
            String base64EncodedPublicKey = props.getProperty(context.getResources().getString(R.string.google_play_public_license_key));

            mHelper = new IabHelper(context, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    final StoreResponse storeResponse = new StoreResponse();

                    Log.d(TAG, "Setup Finished");

                    // A failed setup is still reported, with the exception set on the response.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        storeResponse.setException(new StoreException("An error occurred in setting up in-app billing " +
                                result.getMessage()));
                    }

                    responseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Marks that setup has finished, whether or not it succeeded. Callers
                            // must check the response's exception.
                            isPlayStoreInitialized = true;
                            listener.onPlayStoreInitialized(storeResponse);
                        }
                    });
                }
            });
        } catch (NullPointerException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Are we able to communicate with the Play Store
     * @return
     */
    public boolean isPlayStoreInitialized() {
        return isPlayStoreInitialized;
    }

    public void close() {
        if (!Utils.isNullOrEmpty(mHelper)) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Invoke the Android Play Store API to fetch the inventory from SKUSet
     */
    public void fetchInventory() {

        // No helper, either because setup never started or close() was called. Returns without any
        // listener callback.
        if (Utils.isNullOrEmpty(mHelper)) {
            return;
        }

        getThreadExecutor().execute(new Runnable() {
            final StoreResponse storeResponse = new StoreResponse();

            @Override
            public void run() {


                try {
                    /**
                     * Actual api call to get the google play inventory,
                     * including the details of the SKUs in skuSet
                     */
                    Inventory inventory = mHelper.queryInventory(true, new ArrayList<String>(skuSet));
                    Store.this.inventory = inventory;
                    // Both skuSet and storeModel are filled by fetchJSONFromStore. Run that first,
                    // otherwise the query has no SKUs and the sync returns early.
                    synchronizeOwnershipRecordsAndGoogleInventory();

                } catch (IabException | IllegalStateException e) {
                    storeResponse.setException(e);
                }

                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when the query failed. The exception on the response tells
                        // which case occurred.
                        isInventoryLoaded = true;
                        listener.onPlayStoreInventoryLoaded(storeResponse);
                    }
                });
            }
        });
    }

    /**
     * Synchronize the local ownership records with the google inventory
     */
    private void synchronizeOwnershipRecordsAndGoogleInventory() {

        // Needs both the inventory and the filtered store model. Otherwise no records are written.
        if (inventory == null || storeModel == null) return;

        List<OwnershipRecord> ownershipRecords = new ArrayList<OwnershipRecord>();
        for (StoreModel.Category category : storeModel.getCategories()) {
            for (StoreModel.Product product : category.getProducts()) {
                // Only purchased products produce records. Unpurchased products leave existing
                // records untouched.
                if (inventory.hasPurchase(product.getGoogleProductId())) {

                    ownershipRecords.add(new OwnershipRecord(product.getLin(), true));
                }
            }
        }

        ownershipManager.saveRecords(ownershipRecords.toArray(new OwnershipRecord[ownershipRecords.size()]));
    }

    /**
     * Get the store model from the json
     *
     * @return the store model
     */
    public StoreModel getStoreModel() {
        return storeModel;
    }

    /**
     * Get a data object for a product from the LIN value
     *
     * @return data object for a Product
     */
    public StoreModel.Product getProductFromLIN(String LIN) {

        // Requires storeModel to be loaded. Returns the first match, or null if the LIN is absent.
        for (StoreModel.Category category : storeModel.getCategories()) {
            for (StoreModel.Product product : category.getProducts()) {

                if (product.getLin().equals(LIN)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Get a data object for a product from the SKU value
     *
     * @return data object for a Product
     */
    public StoreModel.Product getProductFromSKU(String SKU) {

        for (StoreModel.Category category : storeModel.getCategories()) {
            for (StoreModel.Product product : category.getProducts()) {

                // Products without a Google product id are skipped, so they can never match a SKU.
                if (product.getGoogleProductId() != null) {
                    if (product.getGoogleProductId().equals(SKU)) {
                        return product;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Must be forwarded from the hosting Activity so the helper can complete the purchase flow. It
     * requires mHelper to be non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the JSON from the store URL on a background thread
     */
    public void fetchJSONFromStore() {
        getThreadExecutor().execute(new Runnable() {

            public void run() {

                final StoreResponse storeResponse = new StoreResponse();

                // Both the store URL and the store ID are required. Without them the listener gets
                // an exception and no network call is made.
                if (!Utils.isNullOrEmpty(storeURL) && !Utils.isNullOrEmpty(storeID)) {

                    try {
                        // Open a stream from the URL
                        URL url = new URL(storeURL);
                        InputStream stream = url.openStream();
                        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

                        // Create Gson to deserialize the response from a json string into Store Model
                        Gson gson = new GsonBuilder().create();
                        storeModel = gson.fromJson(reader, StoreModel.class);

                        if (Utils.isNullOrEmpty(storeModel)) {
                            storeResponse.setException(new StoreException("Store Model is null. Error parsing JSON"));
                        } else {
                            // Categories are collected first and removed afterwards. Removing
                            // inside the for-each loop would throw
                            // ConcurrentModificationException.
                            List<StoreModel.Category> categoriesToRemove = new ArrayList<StoreModel.Category>();
                            for (StoreModel.Category category : storeModel.getCategories()) {
                                //remove the category from the storeModel if none of its applications is the storeID
                                boolean appNotFound = true;
                                for (StoreModel.Application jsonAppName : category.getApplications()) {

                                    // A category is kept if any of its applications matches
                                    // storeID. skuSet is a Set, so a category with several
                                    // matching applications adds each SKU only once.
                                    if (jsonAppName.getName().equals(storeID)) {

                                        // The storeID is in the jsonAppName array
                                        appNotFound = false;

                                        // Apply changes to product objects
                                        for (StoreModel.Product product : category.getProducts()) {
                                            // Collect the sku for the inventory query
                                            if (!Utils.isNullOrEmpty(product.getGoogleProductId())) {
                                                skuSet.add(product.getGoogleProductId());
                                            }
                                        }
                                    }
                                }
                                // strip out categories that do not
                                // contain this applications products
                                if (appNotFound) {
                                    categoriesToRemove.add(category);
                                }
                            }
                            storeModel.getCategories().removeAll(categoriesToRemove);
                        }
                    } catch (MalformedURLException ex) {
                        storeResponse.setException(new StoreException("Store URL is malformed, check properties file for correctness."));
                    } catch (IOException ex) {
                        storeResponse.setException(ex);
                    } catch (Exception e) {
                        storeResponse.setException(e);
                    }
                } else {
                    storeResponse.setException(new StoreException("Store URL or store ID is empty, check properties file for correctness."));
                }

                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike isInventoryLoaded, this flag is set only on success.
                        if (storeResponse.getException() == null) {
                            isJSONLoaded = true;
                        }
                        listener.onJSONLoaded(storeResponse);
                    }
                });
            }
        });
    }

    public boolean isInventoryLoaded() {
        return isInventoryLoaded;
    }

    public boolean isJSONLoaded() {
        return isJSONLoaded;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Set<String> getSKUSet() {
        return skuSet;
    }

    public void purchase(String productSKU, int bookPurchaseRequest) {

        // A new payload is generated for each purchase and replaces the previous one. A purchase
        // that finishes after a newer one has started will not match it.
        developerPayload = UUID.randomUUID().toString();

        // Launch purchase flow method
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            final StoreResponse storeResponse = new StoreResponse();

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                // The helper was disposed by close(), so the result is dropped without notifying
                // the listener.
                if (mHelper == null) return;

                if (result.isFailure()) {
                    storeResponse.setException(new StoreException("Purchase failed! " + result.getMessage()));
                    // Purchase failed because this product was previously owned
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        storeResponse.setPreviouslyOwnedSKU(result.getSKU());
                    }
                } else if (!verifyDeveloperPayload(purchase)) {

                    storeResponse.setException(new StoreException("Developer payload mismatch!"));
                }

                // The purchase is attached even on failure, when it may be null.
                storeResponse.setPurchase(purchase);

                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlayStorePurchaseComplete(storeResponse);
                    }
                });
            }
        };

        // The context must be an Activity, because the purchase flow is launched from it.
        mHelper.launchPurchaseFlow((Activity) context, productSKU, bookPurchaseRequest,
        mPurchaseFinishedListener, developerPayload);
    }

    /**
     * Returns false when there is no purchase or no payload was sent. Otherwise it requires an
     * exact match with the payload of the latest purchase request.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        // The payload must match the one sent with the purchase request
        if (purchase == null || developerPayload == null) {
            return false;
        }
        String payload = purchase.getDeveloperPayload();
        return developerPayload.equals(payload);
    }

    protected ThreadPoolExecutor getThreadExecutor() {
        // Created on first use and kept in a static field for the life of the process.
        if (Utils.isNullOrEmpty(executor)) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

    /**
     * The result of a Store operation, passed to the StoreCallbackListener.
     */

    public class StoreResponse {

        // Exception associated with the operation (null if succeeded)
        private Exception exception;
        private Purchase purchase;
        // SKU of product previously purchased
        private String previouslyOwnedSKU;

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setPurchase(Purchase purchase) {
            this.purchase = purchase;
        }

        public Exception getException() {
            return exception;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public String getPreviouslyOwnedSKU() {
            return previouslyOwnedSKU;
        }

        public void setPreviouslyOwnedSKU(String sku) {
            this.previouslyOwnedSKU = sku;
        }
    }

    /**
     * An interface for callback, when Store methods are complete.
     */
    public interface StoreCallbackListener {
        void onJSONLoaded(StoreResponse storeResponse);

        void onPlayStoreInitialized(StoreResponse storeResponse);

        void onPlayStoreInventoryLoaded(StoreResponse storeResponse);

        void onPlayStorePurchaseComplete(StoreResponse storeResponse);
    }
}
