/*
 * Carries the settings a viewer fragment is set up with: the main product, how many chapters to
 * keep cached, view support options, an ordered list of Bible products with a default, and an
 * optional location to open at. The constructor fills in defaults and callers set the rest through
 * setters. It implements Serializable, so every object stored in its fields must also be
 * serializable for a write to succeed.
 */
package com.ixnonia.android.epubviewer.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EPubFragmentProperties implements Serializable {
	public static final String LIBRARY_EPUB_PRODUCT = "libraryepubproduct";	
	public static final String LIBRARY_SFI = "librarysfi";

	private EPubProduct mMainProduct;
	private int mNumberOfCachedChapters;
	private EPubViewSupportOptions mEPubViewSupportOptions;
	private List<EPubProduct> mAvailableBibleProducts;
	private EPubPaneWebView.Location<?> mGoToLocation;
	
	public EPubFragmentProperties() {
		// Three chapters are cached unless setmNumberOfCachedChapters changes it.
		mNumberOfCachedChapters = 3;
		mEPubViewSupportOptions = new EPubViewSupportOptions();
		this.mAvailableBibleProducts = new ArrayList<EPubProduct>();
	}

	public void setMainProduct(EPubProduct mainProduct) {
		mMainProduct = mainProduct;
	}
	
	public EPubProduct getMainProduct() {
		return mMainProduct;
	}

	public int getmNumberOfCachedChapters() {
		return mNumberOfCachedChapters;
	}

	public void setmNumberOfCachedChapters(int mNumberOfCachedChapters) {
		this.mNumberOfCachedChapters = mNumberOfCachedChapters;
	}

	public void setEPubViewSupportOptions(EPubViewSupportOptions ePubViewSupportOptions){
		mEPubViewSupportOptions = ePubViewSupportOptions;
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes alter this object.
	 */
	public List<EPubProduct> getAvailableBibleProducts() { return mAvailableBibleProducts;	}
	
	/**
	 * Flags the product as default and inserts it at index 0. After two calls, both products are
	 * flagged, and the later one is returned because it sits first.
	 */
	public void addDefaultBibleProduct(EPubProduct product) {
		product.setAsDefault();
		this.mAvailableBibleProducts.add(0, product);
	}
	
	/**
	 * Returns the first flagged product in list order, or null when the list is empty or nothing
	 * is flagged.
	 */
	public EPubProduct getDefaultBibleProduct(){
		if (this.mAvailableBibleProducts.size() > 0){
			for(EPubProduct prod : this.mAvailableBibleProducts){
				if (prod.isDefault()){
					return prod;
				}
			}
		}
		return null;
	}

	public void addBibleProduct(EPubProduct product){
		this.mAvailableBibleProducts.add(product);
	}

	public EPubViewSupportOptions getEPubViewSupportOptions(){ return mEPubViewSupportOptions; }

	public EPubPaneWebView.Location<?> getGoToLocation() {
		return mGoToLocation;
	}

	public void setGoToLocation(EPubPaneWebView.Location<?> goToLocation) {
		this.mGoToLocation = goToLocation;
	}

}
