/*
 * Shows a tabbed grid of store titles and records purchases. onCreate builds a Store whose
 * callbacks drive everything: the store JSON and the Play Store connection load on their own, and
 * whichever finishes second starts fetchInventory. Each JSON load, inventory load and completed
 * purchase calls refreshProducts. It collects every LIN in the store model and fetches the full
 * Product objects through ProductManager. It then gives each one an owned, free or Play price,
 * groups them into categories and rebuilds the tabs. The libraryCategories field links that
 * rebuild to onTabChanged, which reads it to pick each tab's banner image.
 */
package com.ixnonia.android.biblereaderplatform.store;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.library.LibraryCategory;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipRecord;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.biblereaderplatform.managers.UsageTokenManager;
import com.ixnonia.android.biblereaderplatform.util.Inventory;
import com.ixnonia.android.biblereaderplatform.util.SkuDetails;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.common.services.user.model.AddUsageToken;
import com.ixnonia.android.common.services.user.model.Consumer;
import com.ixnonia.android.common.services.user.model.License;
import com.ixnonia.android.common.services.user.model.UsageToken;
import com.ixnonia.android.common.services.user.model.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements RefreshProducts because StoreVolumeAdapter casts its context to that interface,
 * letting each product cell ask this activity to reload prices and tabs.
 */
public class StoreActivity extends Activity implements ProductView.RefreshProducts, TabHost.OnTabChangeListener {

    /**
     * Categories behind the current tabs, in tab order. Each rebuild replaces the list, and
     * onTabChanged searches it by title.
     */
    private List<LibraryCategory> libraryCategories;
    /**
     * Overlay that stays visible until the first tab build or a load failure hides it.
     */
    private FrameLayout loadingView;
    /**
     * Stays null when onCreate finds no connection, and then nothing else in onCreate is set up.
     */
    private Store store;
    private OwnershipManager ownershipManager;
    /**
     * Banner above the tabs. It is hidden when the selected category has no image for the current
     * orientation.
     */
    private ImageView bannerImage;

    private static final String TAG = "StoreActivity";

    public StoreActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow is handled in onOptionsItemSelected, which simply finishes.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //For this activity and its elements to work, we need internet connectivity.
        if (Utils.isConnectedToInternet(this)) {
            ownershipManager = OwnershipManager.getInstance();

            // Store callbacks can arrive in any order, so each one checks the shared Store flags
            // it needs instead of assuming a sequence.
            store = new Store(this, new Store.StoreCallbackListener() {
                @Override
                public void onPlayStoreInitialized(Store.StoreResponse response) {
                    if (response.getException() == null) {
                        // The JSON and the Play connection load independently, and both callbacks
                        // test both flags so the inventory is fetched by whichever finishes last.
                        // Example: the Play connection is ready first, sees isJSONLoaded false and
                        // waits; onJSONLoaded later sees both flags true and fetches.
                        if (store.isPlayStoreInitialized() && store.isJSONLoaded()) {
                            store.fetchInventory();
                        }
                    }
                    else {
                        Log.e(TAG, "", response.getException());
                        Toast.makeText(StoreActivity.this, "Could not connect to Google Play Store", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onJSONLoaded(Store.StoreResponse response) {
                    if (response.getException() == null) {
                        //Load the store model and categories
                        refreshProducts();
                        //If the Google Play connection is ready too, fetch the user's inventory
                        if (store.isPlayStoreInitialized() && store.isJSONLoaded()) {
                            store.fetchInventory();
                        }
                    }
                    else {
                        Log.e(TAG, "", response.getException());
                        // No tabs will be built after this failure, so the overlay is removed
                        // here.
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(StoreActivity.this, "Could not load the store. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPlayStoreInventoryLoaded(Store.StoreResponse response) {
                    if (response.getException() == null) {
                        //Now that we have the user inventory, we can refresh the products
                        refreshProducts();
                    }
                    else {
                        Log.e(TAG, "", response.getException());
                    }
                }

                @Override
                public void onPlayStorePurchaseComplete(Store.StoreResponse response) {
                    // A non-empty previously owned SKU means Play reported the item as already
                    // bought. That case can carry an exception but is still handled as a
                    // successful ownership.
                    boolean previouslyOwned = !Utils.isNullOrEmpty(response.getPreviouslyOwnedSKU());
                    if (response.getException() != null && !previouslyOwned) {
                        Log.e(TAG, "", response.getException());
                    }
                    else {
                        // The SKU comes from the purchase when there is one, otherwise from the
                        // previously owned SKU. If neither maps to a model product, nothing is
                        // recorded and the grid is not refreshed.
                        StoreModel.Product modelProduct = null;
                        if (response.getPurchase() != null) {
                            modelProduct = store.getProductFromSKU(response.getPurchase().getSku());
                        }
                        else if (previouslyOwned) {
                            modelProduct = store.getProductFromSKU(response.getPreviouslyOwnedSKU());
                        }

                        if (modelProduct != null) {
                            //Add this ownership record locally
                            final OwnershipRecord ownershipRecord = new OwnershipRecord(modelProduct.getLin(), true);
                            // Saved locally first, so the title counts as owned even with no
                            // logged-in user or a failed server call.
                            ownershipManager.saveRecords(new OwnershipRecord[]{ownershipRecord});
                            //Add the ownership record on the Ixnonia servers
                            User loggedInUser = LoginManager.getInstance().getLoggedInUser();
                            // Without a logged-in user the ownership record stays local only.
                            if (loggedInUser != null) {
                                AddUsageToken addUsageToken = new AddUsageToken();
                                Consumer consumer = new Consumer();
                                consumer.setUuid(loggedInUser.getId());
                                consumer.setOrganiztaionID("1");
                                addUsageToken.getConsumers().add(consumer);

                                License license = new License();
                                license.setContentType(License.ContentType.BOOK);
                                //A previously owned product comes without a purchase, so there is no order id
                                license.setOrderID(response.getPurchase() != null ? response.getPurchase().getOrderId() : null);
                                license.setStartDate(new Date());
                                license.setQuantity(1);
                                license.setChannel("LC");
                                license.setLicenseType(License.LicenseType.PURCHASE);
                                license.setIxnoniaItemNumber(modelProduct.getLin());
                                addUsageToken.getLicenses().add(license);

                                // putToken reports back through the callback, and refreshProducts
                                // below does not wait for it.
                                UsageTokenManager.getInstance().putToken(addUsageToken, new Callback<UsageToken>() {
                                    @Override
                                    public void success(UsageToken usageToken) {
                                        // The same record object is flagged and saved again, so
                                        // the account flag is only stored as true after the server
                                        // accepts the token.
                                        ownershipRecord.setAssociatedWithIxnoniaAccount(true);
                                        ownershipManager.saveRecords(new OwnershipRecord[]{ownershipRecord});
                                    }

                                    @Override
                                    public void failure(String errorMessage) {
                                        Log.e(TAG, errorMessage);
                                    }
                                });
                            }
                            // Refreshing switches the bought title's price label to the owned
                            // text.
                            refreshProducts();
                        }
                    }
                }
            });

            // The layout is set only on the connected path, so loadingView and bannerImage stay
            // null when offline.
            setContentView(R.layout.activity_store);

            loadingView = (FrameLayout) findViewById(R.id.loadingFrameLayoutView);
            bannerImage = (ImageView) findViewById(R.id.store_banner);

            //Fetch the up-to-date store JSON
            if (Utils.isConnectedToInternet(this)) {
                store.fetchJSONFromStore();
            }
            else {
                //No internet, hide the loading view
                loadingView.setVisibility(View.GONE);
            }
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connectivity), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // store is only created when onCreate found a connection; this guard decides whether the
        // close and the library sync run.
        if (!Utils.isNullOrEmpty(store)) {
            store.close();
            //Titles added or bought here join the library
            LibraryManager.getInstance().syncLibrary();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up navigation just finishes this activity and returns to whatever started it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * StoreVolumeAdapter tags each cell's root view with its ProductView. A clicked view with any
     * other tag is ignored.
     */
    public void onProductClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof ProductView) {
            ProductView productView = (ProductView)tag;
            productView.showProductDetails(this, productView.product);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded without checking requestCode, leaving Store to recognise its
        // own requests.
        store.onActivityResult(requestCode, resultCode, data);
    }

    private void updateUIWithLibraryCategories(List<LibraryCategory> updatedLibraryCategories) {
        //Set up the tabs based on the categories returned
        this.libraryCategories = updatedLibraryCategories;
        // Tabs are rebuilt from scratch on every refresh. The selected index is saved first and
        // restored afterwards, so a refresh keeps the same tab position.
        final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The listener is attached before tabs are added because adding and selecting tabs can
        // fire onTabChanged. That method reads libraryCategories, which is assigned just above.
        tabHost.setOnTabChangedListener(this);
        // setup() has to run before tabs are added to a TabHost that was found by id.
        tabHost.setup();
        int currentTabIndex = tabHost.getCurrentTab();
        tabHost.clearAllTabs();
        final LayoutInflater inflater = getLayoutInflater();
        for (final LibraryCategory category : libraryCategories) {
            final List<Product> products = category.getProducts();
            // The title is both the tab tag and its label. onTabChanged matches categories by this
            // tag, and titles are unique because categories are merged by name.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(category.getTitle());
            tabSpec.setIndicator(category.getTitle());
            // Each tab's grid is built when TabHost first asks for its content. The captured
            // products list and the shared store feed a new StoreVolumeAdapter.
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    GridView grid = (GridView) inflater.inflate(R.layout.store_grid, null);
                    grid.setAdapter(new StoreVolumeAdapter(StoreActivity.this, products, store));
                    return grid;
                }
            });
            tabHost.addTab(tabSpec);
        }
        // The previous position is restored by index, so if the category list changes, the same
        // index may now point to a different category.
        tabHost.setCurrentTab(currentTabIndex);

        // The first successful build hides the loading overlay; later builds leave it hidden.
        loadingView.setVisibility(View.GONE);

        //Apply the tab indicator background to every tab
        TabWidget tabWidget = tabHost.getTabWidget();
        // Runs after all tabs exist, so every indicator gets the background.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_indicator);
        }

    }

    /**
     * Builds one LibraryCategory per distinct model category name, in model order because of the
     * LinkedHashMap. Model categories that share a name merge into one, and the later image source
     * replaces the earlier. Each model product is matched by LIN against the fetched list and only
     * its first match is added; model products missing from the fetched list are dropped. Example:
     * categories A{1,2} and B{2} with fetched [2] give A[2] and B[2].
     */
    private List<LibraryCategory> createStoreLibraryCategoriesWithProducts(List<Product> products) {

        StoreModel storeModel = store.getStoreModel();
        Map<String, LibraryCategory> modelCategoriesWithProducts = new LinkedHashMap<String, LibraryCategory>();
        for (StoreModel.Category category : storeModel.getCategories()) {
            LibraryCategory libraryCategory = modelCategoriesWithProducts.get(category.getName());
            if (libraryCategory == null) {
                libraryCategory = new LibraryCategory(category.getName());
                modelCategoriesWithProducts.put(libraryCategory.getTitle(), libraryCategory);
            }
            libraryCategory.setImageSource(category.getImageSource());

            for (StoreModel.Product product : category.getProducts()) {
                // Each model product does a linear search, so the cost grows with model products
                // times fetched products. Model LINs must be non-null for the equals call, and one
                // Product object can sit in several categories.
                for (int i = 0; i < products.size(); i++) {
                    Product fullProduct = products.get(i);
                    if (product.getLin().equals(fullProduct.getLin())) {
                        libraryCategory.addProduct(fullProduct);
                        break;
                    }
                }
            }
        }
        return new ArrayList<LibraryCategory>(modelCategoriesWithProducts.values());
    }

    @Override
    public void refreshProducts() {
        // LINs go into a set, so a product listed in several categories is fetched only once. With
        // no LINs nothing is fetched, and both the tabs and the loading overlay stay as they are.
        final StoreModel storeModel = store.getStoreModel();
        Set<String> storeProductLINs = new HashSet<String>();
        for (StoreModel.Category category : storeModel.getCategories()) {
            for (StoreModel.Product product : category.getProducts()) {
                storeProductLINs.add(product.getLin());
            }
        }
        List<String> list = new ArrayList<String>(storeProductLINs);
        if (!list.isEmpty()) {
            ProductManager productManager = ProductManager.getInstance();
            productManager.fetchProducts(list, OwnershipRecord.RECORD_TYPE.IXNONIA, true, new Callback<List<Product>>() {
                @Override
                public void success(List<Product> products) {
                    // Inventory is null until fetchInventory completes. The refresh right after
                    // the JSON load therefore sets no Play price on paid titles.
                    Inventory inventory = store.getInventory();
                    for (Product product : products) {
                        StoreModel.Product modelProduct = store.getProductFromLIN(product.getLin());
                        // A fetched product with no matching model entry keeps its price
                        // untouched.
                        if (!Utils.isNullOrEmpty(modelProduct)) {
                            String price = null;
                            SkuDetails skuDetails = null;
                            if (inventory != null) {
                                skuDetails = inventory.getSkuDetails(modelProduct.getGoogleProductId());
                            }
                            // Price text precedence is owned, then free, then the Play price.
                            // Example: an owned title that is also free shows the owned text. An
                            // unowned paid title with no SkuDetails keeps whatever price it came
                            // with but still gets its Google product id.
                            if (ownershipManager.isOwned(modelProduct)) {
                                price = getResources().getString(R.string.owned_book);
                                product.setPrice(price);
                            }
                            else if (modelProduct.isFree()) {
                                price = getResources().getString(R.string.free_book);
                                product.setPrice(price);
                            }
                            else {
                                if (!Utils.isNullOrEmpty(skuDetails)) {
                                    price = skuDetails.getPrice();
                                    product.setPrice(price);
                                }
                                // Only unowned paid titles are given a Google product id here.
                                product.setGoogleProductId(modelProduct.getGoogleProductId());
                            }
                        }
                    }
                    List<LibraryCategory> libraryCategoriesWithProducts = createStoreLibraryCategoriesWithProducts(products);
                    updateUIWithLibraryCategories(libraryCategoriesWithProducts);
                }

                @Override
                public void failure(String errorMessage) {
                    Log.e(TAG, errorMessage, null);
                    // The overlay is hidden so the user isn't left on a spinner after the failure.
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(StoreActivity.this, "Failure to fetch products, please check your internet connection.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onTabChanged(String tabTag) {
        //Load the banner image for this tab
        String imageSourceURL = "";
        // The tab tag is the category title set in updateUIWithLibraryCategories. If no category
        // matches or it has no image source, the URL stays empty.
        for (LibraryCategory category : libraryCategories) {
            if (category.getTitle().equals(tabTag)) {
                StoreModel.ImageSource imageSource = category.getImageSource();
                // Portrait selects the ipad_portrait image, and every other orientation value
                // selects ipad_landscape. iphone_portrait is not read here.
                int orientation = getResources().getConfiguration().orientation;
                if (imageSource != null) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        //Load portrait
                        imageSourceURL = imageSource.getIpad_portrait();
                    }
                    else {
                        //Load landscape
                        imageSourceURL = imageSource.getIpad_landscape();
                    }
                }
                break;
            }
        }
        // INVISIBLE keeps the banner's layout space. Otherwise Picasso shows the tab_loading
        // placeholder until the image arrives.
        if (Utils.isNullOrEmpty(imageSourceURL)) {
            bannerImage.setVisibility(View.INVISIBLE);
        }
        else {
            //Load the banner image
            Picasso.with(this).load(imageSourceURL).placeholder(R.drawable.tab_loading).into(bannerImage);
            bannerImage.setVisibility(View.VISIBLE);
        }
    }
}
