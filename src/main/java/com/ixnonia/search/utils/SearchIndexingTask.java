/*
 * Builds the full-text index for one downloaded book off the main thread. doInBackground times the
 * native index build and returns its result, which onPostExecute passes to an optional listener.
 * For the outcome to be delivered, the listener has to be set before execute.
 */
package com.ixnonia.search.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.Log;
import com.ixnonia.search.nativelib.FTSIndexer;

import java.io.File;

public class SearchIndexingTask extends AsyncTask<Void, Void, Boolean> {

    private String contentId;
    private SearchIndexingTaskListener listener;
    private Context context;

    public SearchIndexingTask(final String contentId, final Context context) {
        this.contentId = contentId;
        this.context = context;
    }

    public void setListener(final SearchIndexingTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final String timerKey = "Indexing " + contentId;
        final long startTime = Benchmark.start(timerKey);

        // The book's content directory is passed as both content and index path, so the index is
        // written beside the content it covers.
        final String contentPath = BibleReaderPlatformApplication.EPUB_FILES_DIR + File.separator + contentId;
        // Sets the decryption helper's context before the native build starts.
        SearchDecryptionHelper.initialize(context);
        FTSIndexer indexer = new FTSIndexer();
        boolean createFTSIndex = indexer.createFTSIndexAtPath(contentPath, contentPath);

        Log.i("SearchIndexingTask", "createFTSIndexAtPath returned " + createFTSIndex + " for " + contentId);

        long elapsedTime = Benchmark.end(timerKey);
        Benchmark.logElapsedTime(timerKey, startTime, elapsedTime);

        return createFTSIndex;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // This runs on the main thread, and without a listener the result is dropped.
        if (listener != null) {
            if (success) {
                listener.indexingCompleted(this.contentId);
            } else {
                listener.indexingFailed(this.contentId);
            }
        }
    }
}
