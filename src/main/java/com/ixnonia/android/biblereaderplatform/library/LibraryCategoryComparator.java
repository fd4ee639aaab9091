/*
 * Orders library categories by title with String.compareTo, which is case-sensitive, so uppercase
 * letters sort before lowercase.
 */
package com.ixnonia.android.biblereaderplatform.library;

import java.util.Comparator;

/**
 * Comparator for LibraryCatergory
 */
public class LibraryCategoryComparator implements Comparator<LibraryCategory> {

    @Override
    public int compare(LibraryCategory lc1, LibraryCategory lc2) {
        return lc1.getTitle().compareTo(lc2.getTitle());
    }
}
