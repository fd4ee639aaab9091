/*
 * Receives the content ID of the book once its indexing run has either succeeded or failed.
 */
package com.ixnonia.search.utils;

public interface SearchIndexingTaskListener {
    public void indexingCompleted(String contentId);
    public void indexingFailed(String contentId);
}
