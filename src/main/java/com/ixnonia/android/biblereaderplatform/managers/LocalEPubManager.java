/*
 * Keeps LocalEPubRecord entries through the SetManager base, which uses the name returned by
 * getFileName, and looks records up by content ID. Two static helpers scan the ePub files
 * directory and report each subdirectory, either by name, taken as a content ID, or by absolute
 * path.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.common.SetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This SetManager stores LocalEPubRecord objects locally.
 *
 */
public class LocalEPubManager extends SetManager<LocalEPubRecord> {

    private static final String TAG = LocalEPubManager.class.getSimpleName();

    private static LocalEPubManager localEPubManager;

    /**
     * Created lazily, without locking.
     */
    public static LocalEPubManager getInstance() {
        if (localEPubManager == null) {
            localEPubManager = new LocalEPubManager();
        }
        return localEPubManager;
    }

    /**
     * Linear search by content ID. When no record matches, a new record in the NOT_YET_DOWNLOADED
     * state is returned without being added to the records here.
     */
    public LocalEPubRecord getRecordForContentId(String contentId) {
        LocalEPubRecord localEPubRecord = null;

        for (LocalEPubRecord record : getRecords()) {
            if (record.getContentId().equals(contentId)) {
                localEPubRecord = record;
                break;
            }
        }

        if (localEPubRecord == null) {
            localEPubRecord = new LocalEPubRecord(contentId);
        }

        return localEPubRecord;
    }

    @Override
    protected String getFileName() {
        return "LocalEPubManager";
    }

    /**
     * Retrieve a list of the Content IDs for EPubs that exist in the ePub files
     * directory.
     * Assumes that each EPub file Content ID has its own directory under the ePub files directory.
     */
    public static List<String> getLocalEpubContentIDs() {
        List<String> contentIds = new ArrayList<String>();
        
        File epubDirectory = new File(BibleReaderPlatformApplication.EPUB_FILES_DIR);
        // listFiles returns null when the directory is missing or cannot be read, in which case an
        // empty list is returned; plain files are skipped.
        File[] subdirectories = epubDirectory.listFiles();
        if (subdirectories == null) {
            return contentIds;
        }
        for (File subdirectory : subdirectories) {
            if (subdirectory.isDirectory()) {
                contentIds.add(subdirectory.getName());
            }
        }
        
        return contentIds;
    }
    
    public static List<String> getLocalEpubFilePaths() {
        List<String> filePaths = new ArrayList<String>();
        
        File epubDirectory = new File(BibleReaderPlatformApplication.EPUB_FILES_DIR);
        // Same scan as getLocalEpubContentIDs, but returns absolute paths instead of directory
        // names.
        File[] subdirectories = epubDirectory.listFiles();
        if (subdirectories == null) {
            return filePaths;
        }
        for (File subdirectory : subdirectories) {
            if (subdirectory.isDirectory()) {
                filePaths.add(subdirectory.getAbsolutePath());
            }
        }
        
        return filePaths;
    }
}
