/*
 * Callbacks that search fragments use to toggle the host's search bar and to open a book at a
 * given cfi.
 */
package com.ixnonia.search.fragment;

import com.ixnonia.search.model.SearchBookModel;

public interface BookSearchListener {
	void enableSearchBar();
	void disableSearchBar();
	
	void navigateToCFIForContentId(String cfi, SearchBookModel bookModel);
	
}
