/*
 * Holds the categories behind the action bar's navigation spinner and, on selection, points the
 * library adapter at the chosen category. The Downloaded and Archived categories are filled from
 * ProductManager on the first getInstance call and afterwards kept current by the add and remove
 * methods, each sorted by sorting title. setLibraryCategories rebuilds the list around those two
 * entries and refreshes the ArrayAdapter of titles. onNavigationItemSelected indexes
 * libraryCategories by spinner position, so both lists must keep the same order. Unlike the other
 * managers here, getInstance takes no lock.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import android.app.ActionBar;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.library.LibraryCategory;
import com.ixnonia.android.biblereaderplatform.library.LibraryVolumeAdapter;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class will be responsible for managing the ownership and vending of the
 * Category Spinner.
 * 
 */
@SuppressWarnings("rawtypes")
public class CategoryManager implements ActionBar.OnNavigationListener {

	private static CategoryManager mInstance = null;
	
	/**
	 * Backs the spinner: adapter position i maps to entry i in this list.
	 */
	private List<LibraryCategory> libraryCategories = new ArrayList<LibraryCategory>();
	private LibraryCategory downloadedProducts;
	private LibraryCategory archivedProducts;
	
	/**
	 * Raw-typed adapter holding only category titles, not the category objects.
	 */
	@SuppressWarnings("unchecked")
	private ArrayAdapter adapter;

	@SuppressWarnings("unchecked")
	private CategoryManager() {
		
		// Add "Downloaded" and "Archived" as the first two categories
		initializeCategories();
		
		// Setup the adapter
		List<String> categoryNames = new ArrayList<String>();
		// Until setLibraryCategories runs, the spinner lists only Downloaded, then Archived.
		for (LibraryCategory libraryCategory : libraryCategories) {
			categoryNames.add(libraryCategory.getTitle());
		}
		adapter = new ArrayAdapter<String>(BibleReaderPlatformApplication.getContext(),
				R.layout.category_browser_dropdown_item, categoryNames);
	}
	
	public static CategoryManager getInstance() {
		if (mInstance == null) {
			mInstance = new CategoryManager();
		}
		return mInstance;
	}
	
	private void initializeCategories() {
		
		downloadedProducts = new LibraryCategory("Downloaded");
		downloadedProducts.setProducts(ProductManager.getInstance().getDownloadedProducts());
		sortDownloads();
		libraryCategories.add(downloadedProducts);

		archivedProducts = new LibraryCategory("Archived");
		archivedProducts.setProducts(ProductManager.getInstance().getArchivedProducts());
		sortArchived();
		libraryCategories.add(archivedProducts);
	}
	
	/**
	 * Rebuilds the list as All Products, Archived, Downloaded, then the given categories in their
	 * given order, reusing the existing Downloaded and Archived objects. Archived now comes before
	 * Downloaded, the reverse of the constructor's order. All Products gets no products here;
	 * position 0 is handled separately in onNavigationItemSelected.
	 */
	public void setLibraryCategories(List<LibraryCategory> categories) {
		// Update "All Products" and all other categories
		//   (do not modify "Downloaded" or "Archived")
		
		libraryCategories.clear();
		
		LibraryCategory allProducts = new LibraryCategory("All Products");
		libraryCategories.add(allProducts);
		
		libraryCategories.add(archivedProducts);
		libraryCategories.add(downloadedProducts);
		
		libraryCategories.addAll(categories);
		
		@SuppressWarnings("unchecked")
		List<String> categoryNames = new ArrayList<String>();
		for (LibraryCategory libraryCategory : libraryCategories) {
			categoryNames.add(libraryCategory.getTitle());
		}
		
		// Clears and refills the existing adapter instead of replacing it, so a spinner already
		// bound to it picks up the new titles; ArrayAdapter notifies its observers on clear and
		// addAll by default. Example: given Gospels and Psalms, the spinner shows All Products,
		// Archived, Downloaded, Gospels, Psalms.
		adapter.clear();
		adapter.addAll(categoryNames);
	}

	public SpinnerAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Duplicate adds are ignored through contains, which depends on Product equality; a newly
	 * added product is re-sorted into place.
	 */
	public void addProductToDownloadedCategory(Product product) {
		if (!downloadedProducts.getProducts().contains(product)) {
			downloadedProducts.addProduct(product);
			sortDownloads();
		}
	}
	
	/**
	 * Removing an element keeps the order of the rest, so no re-sort is needed.
	 */
	public void removeProductFromDownloadedCategory(Product product) {
		if (downloadedProducts.getProducts().contains(product)) {
			downloadedProducts.removeProduct(product);
		}
	}
	
	public void addProductToArchivedCategory(Product product) {
		if (!archivedProducts.getProducts().contains(product)) {
			archivedProducts.addProduct(product);
			sortArchived();
		}
	}
	
	public void removeProductFromArchivedCategory(Product product) {
		if (archivedProducts.getProducts().contains(product)) {
			archivedProducts.removeProduct(product);
		}
	}
	
	/**
	 * Orders products by sorting title in natural String order, which is case-sensitive, and
	 * places null titles last. Example: "b", null, "A" sorts to "A", "b", null.
	 */
	public void sortArchived() {
		Collections.sort(archivedProducts.getProducts(),
        new Comparator<Product>() {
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
	 * Same ordering as sortArchived, applied to the downloaded list.
	 */
	public void sortDownloads() {
		Collections.sort(downloadedProducts.getProducts(),
        new Comparator<Product>() {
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
	 * Position 0 shows all products once setLibraryCategories has put "All Products" there; until
	 * then it is "Downloaded". Any other position is used directly as an index into
	 * libraryCategories. The adapter must list the same entries in the same order.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		LibraryVolumeAdapter libraryVolumeAdapter = LibraryManager.getInstance().getLibraryAdapter();
		
		if (itemPosition == 0 && libraryCategories.get(0) != downloadedProducts) {
			libraryVolumeAdapter.showAllProducts();
		} else {
			LibraryCategory newLibraryCategory = libraryCategories.get(itemPosition);
			libraryVolumeAdapter.setSelectedCategory(newLibraryCategory);
		}
		// Returning true tells the action bar the selection was handled.
		return true;
	}

	/**
	 * Removes from Downloaded and Archived any product whose getLin value and getCrossId value
	 * both appear in neither owned list; a match on either one keeps the product. Candidates are
	 * collected first and removed afterwards, because removing inside the for-each loop would
	 * throw ConcurrentModificationException. The spinner titles are not changed, because only
	 * category membership changes.
	 */
	public void removeUnownedProducts() {
		List<String> ownedLins = OwnershipManager.getInstance().getAllOwnedLins();
		List<String> ownedCrossIds = OwnershipManager.getInstance().getAllOwnedCrossIDs();
		List<Product> productsNotOwned = new ArrayList<Product>();
		for (Product product : downloadedProducts.getProducts()) {
			if (!ownedLins.contains(product.getLin()) && !ownedCrossIds.contains(product.getCrossId())) {
				productsNotOwned.add(product);
			}
		}
		downloadedProducts.getProducts().removeAll(productsNotOwned);
		productsNotOwned.clear();

		for (Product product : archivedProducts.getProducts()) {
			if (!ownedLins.contains(product.getLin()) && !ownedCrossIds.contains(product.getCrossId())) {
				productsNotOwned.add(product);
			}
		}
		archivedProducts.getProducts().removeAll(productsNotOwned);
		productsNotOwned.clear();
	}

}
