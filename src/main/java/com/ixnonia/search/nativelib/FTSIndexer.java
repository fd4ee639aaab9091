/*
 * Exposes a native full-text search library: three native methods search one index, search several
 * indexes with paging, or build an index.
 */
package com.ixnonia.search.nativelib;

import com.ixnonia.search.model.SearchBookModel;

public class FTSIndexer {
	
	public FTSIndexer() {
		super();
	}

	public native SearchBookModel searchResultsWithinABook(String indexPath, String queryStr, int page, int pageLength);
	public native SearchBookModel[] searchResultsWithinALibrary(String queryStr, String[] indexPaths, int page, int pageLength);
	public native boolean createFTSIndexAtPath(String contentPath, String indexPath);

	/**
	 * This block runs once when the class is first initialized, loading the shared C++ runtime
	 * before the JNI library that uses it.
	 */
	static
    {
		System.loadLibrary("gnustl_shared");
        System.loadLibrary("jni_wslucene");
    }

}
