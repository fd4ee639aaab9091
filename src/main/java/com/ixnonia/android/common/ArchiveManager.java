/*
 * Persists a list of strings in an app-private file through ArrayManager, appending each save to
 * the stored list instead of replacing it.
 */
package com.ixnonia.android.common;

public class ArchiveManager extends ArrayManager<String> {
    private static ArchiveManager archiveManager;

    public static ArchiveManager getInstance() {
        if (archiveManager == null) {
            archiveManager = new ArchiveManager();
        }
        return archiveManager;
    }

    @Override
    protected String getFileName() {
        return "ArchiveManager";
    }

    @Override
    protected boolean shouldClearBeforeSaved() {
        return false;
    }
}
