/*
 * Stores the library's product records through the SetManager base, under the name returned by
 * getFileName. LibraryManager writes to it after each full library build by running
 * SaveOfflineRecordsTask with ProductManager's owned list, which is saved on a background thread.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import android.os.AsyncTask;

import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.SetManager;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.List;

/**
 * This class holds the product records of the library, saved locally so the
 * app knows which volumes are available offline.
 */
public class OfflineLibraryManager extends SetManager<Product> {

    private static OfflineLibraryManager offlineLibraryManager;

    public static OfflineLibraryManager getInstance() {
        if (offlineLibraryManager == null) {
            offlineLibraryManager = new OfflineLibraryManager();
        }
        return offlineLibraryManager;
    }

    /**
     * Empties only the in-memory records; nothing here writes the emptied set to storage.
     */
    public static void clear() {
        getInstance().getRecords().clear();
    }

    @Override
    protected String getFileName() {
        return "OfflineLibraryManager";
    }

    public static class SaveOfflineRecordsTask extends
            AsyncTask<List<Product>, Void, Void> {
        @Override
        protected Void doInBackground(List<Product>... params) {
            // Only params[0] is saved; the elapsed time is logged together with the product count.
            String benchmark = "SaveOfflineLibrary with " + params[0].size()
                    + " products";
            long key = Benchmark.start(benchmark);
            getInstance().saveRecords(params[0]);
            long time = Benchmark.end(benchmark);
            Benchmark.logElapsedTime(benchmark, key, time);
            return null;
        }
    }

}
