/*
 * Holds a title and a collection type, both set only through setters; ALL_PRODUCTS is the only
 * type the enum offers.
 */
package com.ixnonia.android.biblereaderplatform.library;

/**
 * A named collection of library categories, such as all products.
 */
public class LibraryCollection {

    public enum Type {
        ALL_PRODUCTS
    }

    private String title;
    private Type type;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
