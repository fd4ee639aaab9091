/*
 * Runs search-index builds for books one at a time through a FIFO queue of content ids. A request
 * is skipped if the book's index folder already has files or the id is already queued. Only the
 * head of the queue runs. It stays queued while its SearchIndexingTask works, and the completed or
 * failed callback removes it and starts the next one. The Context from the latest request is used
 * for every task that starts after it.
 */
package com.ixnonia.search.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.search.utils.SearchIndexingTask;
import com.ixnonia.search.utils.SearchIndexingTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchIndexManager implements
        SearchIndexingTaskListener {
    private static SearchIndexManager instance;
    /**
     * The first entry is the running task. It is removed only when its task reports back.
     */
    private List<IndexingOperation> operationQueue = new ArrayList<IndexingOperation>();
    /**
     * Overwritten on each request, so queued tasks get the most recent caller's Context.
     */
    private Context context;

    protected SearchIndexManager() {
    }

    public static SearchIndexManager getInstance() {
        if (instance == null) {
            instance = new SearchIndexManager();
        }
        return instance;
    }

    public void indexBookWithContentId(String contentId, Context context) {
        this.context = context;
        if (!isContentIndexed(contentId) && !isTaskInQueue(contentId)) {
            addToOperationQueue(contentId);
            // A size of 1 means nothing else was running. Otherwise the running task's callback
            // starts this one later.
            if (operationQueue.size() == 1) {
                executeOperation();
            }
        }
    }

    private boolean isContentIndexed(String contentId) {
        File index = new File(
                BibleReaderPlatformApplication.EPUB_FILES_DIR
                        + File.separator + contentId + File.separator
                        + "lucene_index_dir");
        // The book counts as indexed if its lucene_index_dir exists and lists at least one entry.
        return index.exists() && index.list().length > 0;
    }

    private boolean isTaskInQueue(String contentId) {
        for (IndexingOperation operation : operationQueue) {
            if (operation.getContentId() != null && contentId != null && operation.getContentId().equals(contentId)) {
                return true;
            }
        }
        return false;
    }

    private void addToOperationQueue(String contentId) {
        IndexingOperation operation = new IndexingOperation();
        operation.setContentId(contentId);
        operationQueue.add(operation);
    }

    /**
     * Starts the head entry without removing it, so isTaskInQueue also treats the running book as
     * queued.
     */
    private void executeOperation() {
        if (operationQueue.size() > 0) {
            IndexingOperation operation = operationQueue.get(0);
            if (operation != null) {
                SearchIndexingTask indexingTask = new SearchIndexingTask(operation.getContentId(), context);
                indexingTask.setListener(this);
                indexingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void removeFromOperationQueue(String contentId) {
        for (IndexingOperation operation : operationQueue) {
            if (operation.getContentId() != null && contentId != null && operation.getContentId().equals(contentId)) {
                operationQueue.remove(operation);
                // Returns right after removing, so the loop never continues over the changed list,
                // which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    private void removeFromQueueAndExecuteNext(String contentId) {
        removeFromOperationQueue(contentId);
        executeOperation();
    }

    @Override
    public void indexingCompleted(String contentId) {
        removeFromQueueAndExecuteNext(contentId);
    }

    /**
     * Failure is handled like completion, so one failed book does not stop the rest of the queue.
     */
    @Override
    public void indexingFailed(String contentId) {
        removeFromQueueAndExecuteNext(contentId);
    }

    private class IndexingOperation {
        private String contentId;

        public String getContentId() {
            return contentId;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }
    }
}
