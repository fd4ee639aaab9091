/*
 * Runs book downloads on a shared cached thread pool. Each task fetches a zip over HTTPS with
 * Basic credentials, writes it to a private directory, then unzips and encrypts it through
 * UnZipper and, if full-text search is enabled, indexes it. Progress and status text go back
 * through the ResultReceiver carried in the Intent, using the UPDATE_PROGRESS, DOWNLOAD_STATUS and
 * FINISHED codes. The LocalEPubRecord's download state is saved at each stage (IN_PROCESS,
 * ENCRYPTING, then COMPLETED or ERROR). While tasks remain, a ListViewNotifier thread refreshes
 * the library adapter every half second; the static executor, notifier and singleton are shared by
 * all callers, and shutdown clears them so the next getInstance builds a fresh pool.
 */
package com.ixnonia.android.biblereaderplatform.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.managers.FeatureManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.CommonUtilsApplication;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.search.manager.SearchIndexManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Download service for downloading books.
 * Uses a {@link Executors#newCachedThreadPool()} to allow multiple download requests at a time.
 */
public class DownloadService {
    private static final String TAG = "DownloadService";

    /**
     * HTTP 307 Temporary Redirect, the one redirect status followed by hand, since automatic
     * following is turned off on each connection.
     */
    private static final int HTTP_TEMP_REDIRECT = 307;

    /**
     * Result codes passed to ResultReceiver.send, so the receiver can tell progress updates,
     * status text and the end of a task apart.
     */
    public static final int UPDATE_PROGRESS = 89374;
    public static final int DOWNLOAD_STATUS = 44891;
    public static final int FINISHED = 564817;
    /**
     * Keys for the Intent extras read by onHandleIntent and for the Bundle values sent back to the
     * receiver.
     */
    public static final String CONTENT_ID = "contentId";
    public static final String RESULT_RECEIVER = "receiver";
    public static final String TARGET_URL = "url";
    public static final String PROGRESS = "progress";
    public static final String DOWNLOAD_STATUS_STRING = "download_status";
    /**
     * Built by the private constructor and set to null by shutdown, so it exists only after
     * getInstance has run.
     */
    private static ThreadPoolExecutor executor;
    /**
     * The single running ListViewNotifier, or null; the notifier sets it back to null when its
     * loop ends.
     */
    private static Runnable notifierRunnable;

    /**
     * Each new instance replaces the static pool, so the pool is rebuilt only when getInstance
     * finds no instance.
     */
    private DownloadService() {
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    private static DownloadService downloadServiceInstance = null;

    /**
     * Per ThreadPoolExecutor.shutdown, no new tasks are accepted but queued and running ones still
     * finish. The notifier is asked to end after its current sleep, and dropping the singleton
     * makes the next getInstance build a new pool.
     */
    public static void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (notifierRunnable != null) {
            ((ListViewNotifier) notifierRunnable).stop();
        }

        downloadServiceInstance = null;
    }

    /**
     * Creates the instance, and with it the executor, on first use or after shutdown.
     */
    public static DownloadService getInstance() {
        if (downloadServiceInstance == null) {
            downloadServiceInstance = new DownloadService();
        }
        return downloadServiceInstance;
    }

    /**
     * Waiting plus running tasks: 2 queued and 3 active gives 5. Calling getInstance first ensures
     * the executor exists; getActiveCount is an approximation.
     */
    public static long getRemainingTaskCount() {
        getInstance();
        return executor.getQueue().size() + executor.getActiveCount();
    }

    /**
     * Starts a download on the {@link Executors#newCachedThreadPool()} ThreadExecutor.
     *
     * @param intent contains ContentID, URL, ResultReceiver
     */
    public static void startDownload(final Intent intent, LibraryVolumeAdapter adapter) {
        // Ensures the executor exists before the task is queued.
        getInstance();

        Runnable runnable = new Runnable() {
            public void run() {
                onHandleIntent(intent);
            }
        };

        executor.execute(runnable);

        // Only one notifier runs at a time; it clears this field itself when no tasks remain, so
        // the next download starts a new one. It starts after the task is queued, so that it
        // finds the task.
        if (notifierRunnable == null) {
            notifierRunnable = new ListViewNotifier(adapter);
            new Thread(notifierRunnable).start();
        }
    }

    /**
     * Runs on a pool thread, one book per call. The receiver and the record for the content id are
     * used without null checks, so both must exist.
     */
    protected static void onHandleIntent(Intent intent) {

        String urlString = intent.getStringExtra(TARGET_URL);
        ResultReceiver receiver = intent.getParcelableExtra(RESULT_RECEIVER);
        String contentId = intent.getStringExtra(CONTENT_ID);

        // Label for timing the download; the same variables are reused later to time the unzip
        // phase.
        String benchMark = "Download " + contentId;
        long startBenchMark = Benchmark.start(benchMark);

        LocalEPubManager manager = LocalEPubManager.getInstance();
        LocalEPubRecord record = manager.getRecordForContentId(contentId);
        // Saved before any network work, so the record reads as in progress while the file is
        // fetched.
        record.setDownloadState(LocalEPubRecord.DownloadState.IN_PROCESS);
        manager.saveRecords(new LocalEPubRecord[]{record});

        String zipFilename = contentId + ".zip";

        Context context = CommonUtilsApplication.getContext();

        //Send starting status
        Bundle downloadingBundle = new Bundle();
        downloadingBundle.putString(
                DOWNLOAD_STATUS_STRING,
                context.getResources().getString(R.string.status_downloading));
        receiver.send(DOWNLOAD_STATUS, downloadingBundle);

        String downloadDirectory = context.getResources().getString(R.string.download_directory);
        // getDir creates the app-private directory if needed; naming the zip after the content id
        // keeps concurrent downloads of different books apart.
        File outputDir = context.getDir(downloadDirectory, Context.MODE_PRIVATE);
        File tmpFile = new File(outputDir, zipFilename);

        HttpsURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        java.net.URL url = null;

        // try up to 5 times to get the file, log the error if the retries fail
        for (int trys = 1; ; trys++) {

            try {
                url = new java.net.URL(urlString);
                // Opening the stream truncates whatever an earlier attempt left in the file.
                os = new FileOutputStream(tmpFile);

                connection = (HttpsURLConnection) url.openConnection();

                APIManager apiManager = APIManager.getInstance();
                // The content platform's username and password are sent as HTTP Basic auth:
                // "user:pass" in Base64, with NO_WRAP so no line break ends up inside the header.
                String username = apiManager.getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN)
                        .getUsername();
                apiManager = APIManager.getInstance();
                String password = apiManager.getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN)
                        .getPassword();

                String base64EncodedCredentials = Base64.encodeToString(
                        (username + ":" + password).getBytes(), Base64.NO_WRAP);

                connection.setRequestProperty("Authorization",
                        "Basic " + base64EncodedCredentials);
                // Redirects are handled below, so the first response code can be checked for 307.
                connection.setInstanceFollowRedirects(false);

                int responseCode = connection.getResponseCode();

                // check HTTP response code for redirect

                if (responseCode == HTTP_TEMP_REDIRECT) {
                    // Only one hop is followed, and no Authorization header is set on this second
                    // connection.
                    String location = connection.getHeaderField("Location");
                    url = new java.net.URL(location);
                    connection = (HttpsURLConnection) url.openConnection();
                }

                // Is -1 when the server gives no length; progress is then not reported during the
                // copy.
                int lengthOfFile = connection.getContentLength();

                is = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                long fileTotal = 0;
                int lastPercentUpdate = 0;

                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    // Stops at end of stream, when read returns -1.
                    while ((bufferLength = is.read(buffer)) > 0) {
                        fileTotal += bufferLength;
                        if (lengthOfFile > 0) {
                            // fileTotal is a long, so fileTotal * 100 cannot overflow: 350,000 of
                            // 1,000,000 bytes gives 35. A message goes out only when the
                            // percentage changes, so at most about 100 per download.
                            int progress = (int) ((fileTotal * 100) / lengthOfFile);
                            if (progress != lastPercentUpdate) {
                                Bundle progBundle = new Bundle();
                                progBundle.putInt(PROGRESS, progress);
                                receiver.send(UPDATE_PROGRESS, progBundle);
                                lastPercentUpdate = progress;
                            }
                        }

                        os.write(buffer, 0, bufferLength);
                    }

                    // Closed before unzipping so every byte is flushed to the file; the finally
                    // block closes them again, which closeQuietly tolerates.
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(is);

                    Benchmark.logElapsedTime(benchMark, startBenchMark, Benchmark.end(benchMark));

                    // ENCRYPTING covers the whole unzip-and-encrypt phase.
                    record.setDownloadState(LocalEPubRecord.DownloadState.ENCRYPTING);
                    manager.saveRecords(new LocalEPubRecord[]{record});

                    UnZipper.UnZipperListener unzipperListener = new UnZipper.UnZipperListener() {
                        // Starts at 0, so a first callback of 0% sends nothing.
                        private int unzipProgress;

                        @Override
                        public void onFileUnzippedAndEncrypted(int percentComplete) {
                            if (percentComplete != unzipProgress) {
                                unzipProgress = percentComplete;
                                Bundle bundle = new Bundle();
                                bundle.putInt(PROGRESS, unzipProgress);
                                receiver.send(UPDATE_PROGRESS, bundle);
                            }
                        }
                    };

                    // UnZipper is handed the content id and this listener, so it calls back with
                    // the percentage of entries unzipped and encrypted.
                    UnZipper copyZip = new UnZipper(contentId, unzipperListener, null);
                    //Send installing status
                    Bundle installBundle = new Bundle();
                    installBundle.putString(
                            DOWNLOAD_STATUS_STRING,
                            context.getResources().getString(R.string.status_installing));
                    receiver.send(DOWNLOAD_STATUS, installBundle);

                    benchMark = "Unzip/Encrypt " + contentId;
                    startBenchMark = Benchmark.start(benchMark);
                    // A false result becomes an IOException, so the catch treats it like a failed
                    // download, and the next attempt downloads the zip again.
                    if (!copyZip.unZipAndEncrypt(tmpFile)) {
                        throw new IOException("Unzip failed for " + contentId);
                    }

                    // COMPLETED is set before the record is saved, and the empty status below is
                    // sent before that save.
                    record.setDownloadState(LocalEPubRecord.DownloadState.COMPLETED);
                    //Send finish status
                    Bundle finishedBundle = new Bundle();
                    finishedBundle.putString(
                            DOWNLOAD_STATUS_STRING,
                            "");
                    receiver.send(DOWNLOAD_STATUS, finishedBundle);

                    // Any exception from this save reaches the catch below and counts as a failed
                    // attempt.
                    manager.saveRecordsThrowable(new LocalEPubRecord[]{record});

                    Benchmark.logElapsedTime(benchMark, startBenchMark, Benchmark.end(benchMark));

                    //Index EPUB if the feature is enabled
                    boolean enabled = FeatureManager.getInstance()
                            .isFeatureSupported(FeatureManager.Feature.FEATURE_FULL_TEXT_SEARCH);
                    // Indexing errors are only logged and do not fail the task, since the record
                    // is already saved as completed.
                    if(enabled) {
                        try {
                            SearchIndexManager.getInstance().indexBookWithContentId(contentId, context);
                        } catch (Exception iioe) {
                            Log.e(TAG, iioe.getMessage());
                        }
                    }
                } else {
                    // Any other answer, such as a permanent redirect, is a failed attempt.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + contentId);
                }

                // FINISHED is sent once per task: here on success, or in the catch after the last
                // failure.
                receiver.send(FINISHED, new Bundle());
                break;

            } catch (Exception e) {
                // some kind of error happened.  Delete the current download, and retry
                // the download again four more times and then give up

                Log.e(TAG, "", e);

                // ENOSPC is the errno for a full device; retrying cannot help, so it gives up at
                // once instead of waiting for five attempts.
                boolean noSpace = e.getMessage() != null
                        && e.getMessage().toUpperCase().contains("ENOSPC");

                // trys is 5 on the fifth failure, so there are at most five attempts.
                if (trys >= 5 || noSpace) {
                    //Send error status
                    if (noSpace) {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString(
                                DOWNLOAD_STATUS_STRING,
                                context.getResources().getString(R.string.space_error));
                        receiver.send(DOWNLOAD_STATUS, errorBundle);
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString(
                                DOWNLOAD_STATUS_STRING,
                                context.getResources().getString(R.string.status_error));
                        receiver.send(DOWNLOAD_STATUS, errorBundle);
                    }

                    // On failure the progress is set to 100 as well as the error status being
                    // sent.
                    Bundle progBundle = new Bundle();
                    progBundle.putInt(PROGRESS, 100);
                    receiver.send(UPDATE_PROGRESS, progBundle);

                    record.setDownloadState(LocalEPubRecord.DownloadState.ERROR);
                    manager.saveRecords(new LocalEPubRecord[]{record});

                    // Reported only when the application has loaded Crashlytics.
                    if (BibleReaderPlatformApplication.crashlyticsLoaded && Crashlytics.getInstance() != null) {
                        Crashlytics.logException(e);
                    }

                    receiver.send(FINISHED, new Bundle());

                    break;
                }

                // Fixed two-second pause before the next attempt; an interruption is only logged
                // and the retry goes ahead.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Log.e(TAG, ie.getMessage());
                }

            } finally {

                // Runs after every attempt, success included: after a successful unzip the zip is
                // deleted, and after a failure the partial file is removed before the next try.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
                if (tmpFile != null) {
                    tmpFile.delete();
                }

                // connection is still null if the attempt failed before openConnection; the try
                // keeps that case to a log entry.
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    /**
     * Polls on its own thread and posts adapter refreshes to the Handler's thread, so rows pick up
     * download progress.
     */
    public static class ListViewNotifier implements Runnable {
        private static final String TAG = "ProgressBarUpdateRunnableThread";

        private LibraryVolumeAdapter adapter;
        private Handler handler;
        /**
         * Set by stop() from another thread and read once per loop pass.
         */
        private boolean stop;

        public ListViewNotifier(LibraryVolumeAdapter adapter) {
            this.adapter = adapter;
            // Handler() binds to the looper of the calling thread, so startDownload must be called
            // on a thread with a Looper, usually the main thread, where adapter calls belong.
            handler = new Handler();
            stop = false;
        }

        public void run() {
            // Ends once no queued or running downloads remain, or after stop(). The count is
            // first read after a sleep: the pool counts a task only once its worker runs it.
            do {
                try {
                    // update every half second
                    Thread.sleep(500);
                    // Only the refresh is posted; the adapter is touched on the Handler's thread,
                    // never on this one.
                    handler.post(new Runnable() {

                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                } catch (InterruptedException ie) {
                    Log.d(TAG, "", ie);
                }
            } while (DownloadService.getRemainingTaskCount() > 0 && !stop);
            // Clearing the field lets the next startDownload start a new notifier.
            notifierRunnable = null;
        }

        public void stop() {
            stop = true;
        }
    }
}
