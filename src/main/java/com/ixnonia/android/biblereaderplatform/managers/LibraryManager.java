/*
 * Builds and holds the patron's library as a list of categories, each listing the products tagged
 * with it, and pushes that list to the category spinner and the library adapter. Products come
 * from ProductManager, as owned products minus archived ones unless archived products are shown.
 * CreateLibraryWithProductsTask groups them by category display name off the main thread; on
 * completion it calls setLibrary, hides the progress bar and saves the owned list for offline use.
 * syncLibrary first refreshes ownership through UserManager and then takes the same path.
 * setLibrary updates an adapter, so it runs on the main thread, which the tasks' onPostExecute
 * provide.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import android.os.AsyncTask;
import android.view.View;

import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.biblereaderplatform.library.LibraryCategory;
import com.ixnonia.android.biblereaderplatform.library.LibraryCollection;
import com.ixnonia.android.biblereaderplatform.library.LibraryVolumeAdapter;
import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.services.product.model.Category;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the library of volumes that are currently owned by the
 * current patron.
 * 
 */
public class LibraryManager {

    private static final String TAG = LibraryManager.class.getSimpleName();

    private static volatile LibraryManager sInstance;

    /**
     * When false, syncFromArchiveResult leaves archived products out of the library it builds.
     */
    private boolean showArchivedProducts;
    /**
     * setLibrary replaces this list's contents in place, so a list obtained from getLibrary
     * reflects later updates.
     */
    private List<LibraryCategory> library;
    /**
     * Hidden once the library holds at least one category.
     */
    private View loadingProgressBar;

    @SuppressWarnings("rawtypes")
    private LibraryVolumeAdapter libraryAdapter;

    /**
     * setShowArchivedProducts here already calls syncFromArchiveResult, so the first getInstance
     * call reads ProductManager and starts a library-building AsyncTask.
     */
    private LibraryManager() {
        setShowArchivedProducts(false);
        
        library = new ArrayList<LibraryCategory>();
    }

    /**
     * Double-checked locking; the volatile sInstance publishes the fully built instance.
     */
    public static LibraryManager getInstance() {
        if (sInstance == null) {
            synchronized (FeatureManager.class) {
                if (sInstance == null) {
                    sInstance = new LibraryManager();
                }
            }
        }
        return sInstance;
    }

    public List<LibraryCategory> getLibrary() {
        return library;
    }

    public boolean isShowArchivedProducts() {
        return showArchivedProducts;
    }

    /**
     * Each call triggers a full rebuild, even when the value is unchanged.
     */
    public void setShowArchivedProducts(boolean showArchivedProducts) {
        this.showArchivedProducts = showArchivedProducts;
        syncFromArchiveResult();
    }

    /**
     * Copies the new categories into the held list, passes the same categories to CategoryManager,
     * which adds its fixed entries around them for the spinner, and then refreshes the library
     * adapter.
     */
    public void setLibrary(List<LibraryCategory> newLibrary) {
        library.clear();
        library.addAll(newLibrary);
        CategoryManager.getInstance().setLibraryCategories(newLibrary);
        updateAdapter();
    }

    /**
     * The archive state is held by ProductManager; this records the change there and rebuilds the
     * library.
     */
    public void archiveProduct(Product product) {
        ProductManager.getInstance().addToArchive(product);
        syncFromArchiveResult();
    }

    public void unarchiveProduct(Product product) {
        ProductManager.getInstance().removeFromArchive(product);
        syncFromArchiveResult();
    }

    private void syncFromArchiveResult() {
        // Works on a copy, so removeAll leaves ProductManager's owned list untouched. Example:
        // with A, B and C owned and B archived, the build gets A and C when archived products are
        // hidden, or A, B and C when shown. removeAll depends on Product equality.
        List<Product> filteredProducts = new ArrayList<Product>();
        filteredProducts.addAll(ProductManager.getInstance().getOwnedProducts());
        List<Product> archivedProducts = ProductManager.getInstance().getArchivedProducts();

        if (!showArchivedProducts) {
            filteredProducts.removeAll(archivedProducts);
        }

        // The build runs asynchronously; the library and the adapter change only when
        // onPostExecute calls setLibrary. Overlapping calls each start their own task, and the
        // last onPostExecute to run determines the library.
        new CreateLibraryWithProductsTask().execute(filteredProducts);
    }

    /**
     * Refreshes the library with the latest data from the server (ownership
     * data is retrieved again)
     */
    public void syncLibrary() {
        // Titles owned on this device and not yet on the signed-in account are posted to it.
        UsageTokenManager.getInstance().syncOrphanedTokensToCloud();
        // The library is rebuilt from all owned products, without the archived ones unless they
        // are shown, after the archive and download lists are updated.
        UserManager.getInstance().updateOwnershipRecords(
            new Callback<List<Product>>() {
                
            // Sums product counts across calls to success on this callback; it is used only for
            // logging.
            int totalReturned = 0;
            
            @Override
            public void success(List<Product> products) {
                // Each returned batch updates the archive and download lists and then rebuilds the
                // whole library from ProductManager's owned products, not just from this batch.
                Log.d(TAG, "syncLibrary updateOwnershipRecords returned successfully; products.size() = " + products.size());
                totalReturned += products.size(); 
                Log.d(TAG, "Total returned so far = " + totalReturned);
                // After ownership records have been refreshed, update
                // the archive and download lists with the returned products
                ProductManager.getInstance().updateArchiveAndDownloadLists(products);

                // Now we're ready to really update the records

                syncFromArchiveResult();
            }

            @Override
            public void failure(String message) {
                // Failures are only logged; the library stays as it was and the progress bar is
                // not hidden.
                Log.d(TAG, message);
            }
        });
    }
    
    public void setLoadingProgressBar(View progressBar) {
        loadingProgressBar = progressBar;
    }
    
    /**
     * Hides the bar only when the library holds at least one category; an empty result leaves it
     * showing.
     */
    private void hideLoadingProgressBar() {
        if (loadingProgressBar != null && !library.isEmpty()) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    public void setLibraryAdapter(
            @SuppressWarnings("rawtypes") LibraryVolumeAdapter adapter) {
        libraryAdapter = adapter;
    }

    @SuppressWarnings("rawtypes")
    public LibraryVolumeAdapter getLibraryAdapter() {
        return libraryAdapter;
    }

    @SuppressWarnings("unchecked")
    public void updateAdapter() {
        // Before an adapter is registered, the library is only held here. setLibraryAdapter does
        // not push it, so it appears only at the next updateAdapter call.
        if (libraryAdapter != null && library != null) {
            libraryAdapter.setLibraryCategories(library);
            libraryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers a single collection, All Books, of type ALL_PRODUCTS.
     */
    public List<LibraryCollection> fetchLibraryCollections() {

        List<LibraryCollection> collections = new ArrayList<LibraryCollection>();
        LibraryCollection libraryCollection = new LibraryCollection();
        libraryCollection.setTitle("All Books");
        libraryCollection.setType(LibraryCollection.Type.ALL_PRODUCTS);
        collections.add(libraryCollection);

        return collections;
    }
    
    /**
     * Only ALL_PRODUCTS is handled; other types return without calling the callback. The
     * callback's success method is never called here: fetched products go straight into a library
     * build that ends in setLibrary.
     */
    public void fetchLibraryCategories(LibraryCollection.Type type, final Callback<List<LibraryCategory>> callback) {
        switch (type) {
            case ALL_PRODUCTS:
                ProductManager.getInstance().fetchAllProducts(
                        new Callback<List<Product>>() {
                    @Override
                    public void success(List<Product> products) {
                        new CreateLibraryWithProductsTask().execute(products);
                    }
    
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void failure(String error) {
                        callback.failure(error);
                    }
                });
                break;
            default:
                break;
        }
    }

    public class CreateLibraryWithProductsTask extends
            AsyncTask<List<Product>, Void, List<LibraryCategory>> {
        @Override
        protected List<LibraryCategory> doInBackground(List<Product>... params) {
            // Only params[0] is used; callers pass a single list to execute.
            return createLibraryCategoriesWithProducts(params[0]);
        }

        @Override
        protected void onPostExecute(List<LibraryCategory> result) {
            // setLibrary runs before the progress bar is hidden so that hideLoadingProgressBar
            // sees the new categories. The offline save then stores ProductManager's full owned
            // list, not the filtered result.
            setLibrary(result);
            hideLoadingProgressBar();

            // Refresh offline library records
            new OfflineLibraryManager.SaveOfflineRecordsTask().execute(ProductManager.getInstance().getOwnedProductsList());
        }
    }

    /**
     * Groups products by category display name. A product with several categories appears in each
     * one, and equal names merge because the name is the map key. Example: P1 in Gospels, and P2
     * in Gospels and Psalms, gives Gospels [P1, P2] and Psalms [P2]. HashMap order is dropped by
     * sorting categories by title and then each category's products by sorting title. It touches
     * no instance state, so it can run on a background thread.
     */
    public static List<LibraryCategory> createLibraryCategoriesWithProducts(
            List<Product> products) {
        String benchmark = "createLibraryCategoriesWithProducts";
        long key = Benchmark.start(benchmark);
        List<LibraryCategory> libraryCategories = null;
        Map<String, LibraryCategory> referenceMap = new HashMap<String, LibraryCategory>();
        for (Product product : products) {
            for (Category category : product.getCategories()) {
                LibraryCategory libraryCategory = referenceMap.get(category
                        .getDisplayName());
                if (libraryCategory == null) {
                    libraryCategory = new LibraryCategory(
                            category.getDisplayName());
                    referenceMap.put(libraryCategory.getTitle(),
                            libraryCategory);
                }
                libraryCategory.addProduct(product);
            }
        }
        libraryCategories = new ArrayList<LibraryCategory>(
                referenceMap.values());

        sortLibraryCategories(libraryCategories);
        sortProductsWithinCategories(libraryCategories);

        long time = Benchmark.end(benchmark);
        Benchmark.logElapsedTime(benchmark, key, time);

        return libraryCategories;
    }

    private static void sortLibraryCategories(
            List<LibraryCategory> libraryCategories) {
        Collections.sort(libraryCategories, new Comparator<LibraryCategory>() {
            @Override
            public int compare(LibraryCategory category1,
                    LibraryCategory category2) {
                // Titles are compared case-sensitively with String.compareTo.
                return category1.getTitle().compareTo(category2.getTitle());
            }
        });
    }

    private static void sortProductsWithinCategories(
            List<LibraryCategory> libraryCategories) {
        for (LibraryCategory category : libraryCategories) {
            sortProductsWithinCategory(category);
        }
    }

    /**
     * Same ordering as CategoryManager uses: natural order of sorting titles, with nulls last.
     */
    private static void sortProductsWithinCategory(LibraryCategory category) {
        Collections.sort(category.getProducts(), new Comparator<Product>() {
            @Override
            public int compare(Product product1, Product product2) {
                String book1Name = product1.getSortingTitle();
                String book2Name = product2.getSortingTitle();
                if (book1Name == null && book2Name == null) {
                    return 0;
                } else if (book1Name == null) {
                    return 1;
                } else if (book2Name == null) {
                    return -1;
                } else {
                    return book1Name.compareTo(book2Name);
                }
            }
        });
    }

    /**
     * Merges products into a copy of the current category list instead of rebuilding it. For each
     * product, existing categories whose title matches one of its display names gain the product
     * if it is absent and are re-sorted; names left unmatched become new categories. Example: with
     * library [Gospels] and product P in Gospels and Letters, P is added to Gospels and Letters
     * [P] is created. The copy holds the same LibraryCategory objects, so existing categories
     * change in place before setLibrary runs.
     */
    private List<LibraryCategory> addNewProductsToLibrary(List<Product> products) {
        String benchmark = "addNewProductsToLibrary with " + products.size() + " products";
        long key = Benchmark.start(benchmark);

        List<LibraryCategory> newLibrary = new ArrayList<LibraryCategory>();
        newLibrary.addAll(library);

        for (Product product : products) {
            List<String> productCategories = new ArrayList<String>();
            for (Category productCategory : product.getCategories()) {
                String name = productCategory.getDisplayName();
                productCategories.add(name);
            }

            for (LibraryCategory category : newLibrary) {
                String categoryTitle = category.getTitle();
                if (productCategories.contains(categoryTitle)) {
                    if (!category.getProducts().contains(product)) {
                        category.addProduct(product);
                        sortProductsWithinCategory(category);
                    }
                    // Removing each matched title leaves only names with no existing category.
                    productCategories.remove(categoryTitle);
                }
            }

            if (!productCategories.isEmpty()) {
                // Then the remaining category names in productCategories are new so we need to add new LibraryCategory objects
                for (String categoryTitle : productCategories) {
                    LibraryCategory category = new LibraryCategory(categoryTitle);
                    category.addProduct(product);
                    newLibrary.add(category);
                }
                // New categories are appended and the whole list is re-sorted by title; each new
                // category holds one product, so it needs no product sort.
                sortLibraryCategories(newLibrary);
            }
        }

        long time = Benchmark.end(benchmark);
        Benchmark.logElapsedTime(benchmark, key, time);

        return newLibrary;
    }

    /**
     * Runs the incremental merge off the main thread and applies it the same way as
     * CreateLibraryWithProductsTask, but skips the offline save.
     */
    public class AddProductsToLibraryTask extends
            AsyncTask<List<Product>, Void, List<LibraryCategory>> {
        @Override
        protected List<LibraryCategory> doInBackground(List<Product>... params) {
            return addNewProductsToLibrary(params[0]);
        }

        @Override
        protected void onPostExecute(List<LibraryCategory> result) {
            setLibrary(result);
            hideLoadingProgressBar();
        }
    }

    // Helper functions for Async Tasks

    public class CreateCategoriesTask extends
            AsyncTask<List<Product>, Void, List<LibraryCategory>> {
        @Override
        protected List<LibraryCategory> doInBackground(List<Product>... params) {
            return createLibraryCategoriesWithProducts(params[0]);
        }
    }

}
