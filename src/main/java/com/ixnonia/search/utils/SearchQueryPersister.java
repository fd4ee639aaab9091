/*
 * Keeps the last library search query, starting as an empty string, in a lazily created
 * process-wide singleton. getInstance has no synchronization, so two threads racing on first use
 * can create separate instances.
 */
package com.ixnonia.search.utils;

public class SearchQueryPersister {

    private static SearchQueryPersister instance;
    private String libraryQuery;

    protected SearchQueryPersister(){
        libraryQuery ="";
    }

    public static SearchQueryPersister getInstance(){
        if(instance == null) {
            instance = new SearchQueryPersister();
        }
        return instance;
    }

    public String getLibraryQuery() {
        return libraryQuery;
    }

    public void setLibraryQuery(String libQuery) {
        this.libraryQuery = libQuery;
    }
}
