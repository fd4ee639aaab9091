/*
 * Application subclass that sets up process-wide services at app start. It enables crash reporting
 * in release builds or StrictMode logging otherwise, then sets the book directory path, the API
 * manager, annotations, the environment, and per-API credentials read from build properties. It
 * keeps itself in a static field so getContext can return the application context from anywhere.
 * onCreate then starts an upgrade chain: AddOldContentFlagTask drops a marker file into each book
 * folder under user/epubs and hands that directory to TransferEpubFilesTask. That task moves the
 * folders into the book directory and, once it finishes without error, sets a preference flag so
 * later launches skip the chain.
 */
package com.ixnonia.android.biblereaderplatform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.ixnonia.android.biblereaderplatform.managers.BuildManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.CommonUtilsApplication;
import com.ixnonia.android.common.EnvironmentManager;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.services.annotation.AnnotationManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class BibleReaderPlatformApplication extends CommonUtilsApplication implements Serializable {

    /**
     * Assigned in onCreate. getContext dereferences it, so it is null until Application.onCreate
     * has run.
     */
    private static BibleReaderPlatformApplication mApp;

    private static String TAG = BibleReaderPlatformApplication.class.getSimpleName();
    /**
     * SharedPreferences key marking the folder move as done. Only TransferEpubFilesTask writes it.
     */
    private static final String OLD_CONTENT_FLAGGED = "old_files_flagged";
    /**
     * Public static so other code can check whether crash reporting was started. It becomes true
     * only in release builds.
     */
    public static boolean crashlyticsLoaded = false;
    /**
     * Absolute path of the book directory in external app storage. It is an empty string when
     * getExternalFilesDir throws or returns null, since the resulting exception is caught.
     */
    public static String EPUB_FILES_DIR;

    String upgradeProcess = "UpgradeTasks";
    /**
     * Shared across the two tasks: AddOldContentFlagTask records the upgrade start and
     * TransferEpubFilesTask records its end.
     */
    long upgradeStartTime;
    long upgradeEndTime;


    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // BuildConfig.BUILD_TYPE picks the branch. Release starts crash reporting; any other build
        // type logs every StrictMode thread and VM violation without crashing.
        if ("release".equals(BuildConfig.BUILD_TYPE)) {
            // Crash Reporting
            Fabric.with(this, new Crashlytics());
            crashlyticsLoaded = true;


        } else {

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        try {
            EPUB_FILES_DIR = getExternalFilesDir(getString(R.string.book_directory)).getAbsolutePath();
        } catch (Exception ex) {
            EPUB_FILES_DIR = "";
        }

        Log.setEnabled(false);
        mApp = this;

        // Init API
        APIManager.getInstance();

        // Start Annotations
        AnnotationManager.getInstance().initialize(getApplicationContext());

        final int sdkVersion = Build.VERSION.SDK_INT;

        // Load environment
        final Properties properties = BuildManager.getInstance().getBuildProperties();
        // The environment is set before the loop below assigns credentials to each API.
        final String environment = properties.getProperty("environment");
        EnvironmentManager.getInstance().setCurrentEnvironmentType(environment);

        // Every API type is visited, and those not named in the switch keep whatever credentials
        // APIManager already gave them.
        for (final API.APIType apiType : API.APIType.values()) {

            // Get API setup
            final API api = APIManager.getInstance().getAPI(apiType);

            switch (apiType) {
                case API_LW_CONTENT_PLATFORM_ANNOTATION:
                case API_LW_CONTENT_PLATFORM_EPUBLICAN:
                case API_LW_CONTENT_PLATFORM_PRODUCT:
                    // Add authentication
                    api.setUsername(properties.getProperty("content_platform_user"));
                    api.setPassword(properties.getProperty("content_platform_password"));
                    break;

                case API_LW_SOA_BASE:
                    api.setUsername(properties.getProperty("ixnonia_api_login_user"));
                    api.setPassword(properties.getProperty("ixnonia_api_login_password"));
                    break;

                case API_WS_USER:
                    api.setUsername(properties.getProperty("wordsearch_api_login_user"));
                    api.setPassword(properties.getProperty("wordsearch_api_login_password"));
                    break;

                default:
                    break;
            }
        }

        Benchmark.logDeviceStats(this);

        // Async task to check if the old file flag exists and apply to all EPUB directories if not found
        new AddOldContentFlagTask().execute();

    }

    // Add oldContentFlag (empty file) to all existing books as they are moved into the new directory
    // Once this has been applied to the source directory, it does not need to be applied again.
    private class AddOldContentFlagTask extends AsyncTask<Void, Void, File> {

        /**
         * Returns null to end the chain when the flag is already set. Otherwise it returns the
         * user/epubs File even when that directory does not exist, which still starts the transfer
         * task.
         */
        protected File doInBackground(Void ... voids) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BibleReaderPlatformApplication.this);
            boolean filesFlagged = settings.getBoolean(OLD_CONTENT_FLAGGED, false);

            if (filesFlagged) { return null; } // files already tagged, return null

            // The overall upgrade timer starts only when the work has not been marked done.
            upgradeStartTime = Benchmark.start(upgradeProcess);

            long startTime = Benchmark.start("AddOldContentFlag");

            File userEpubsDirectory = null;
            final File filesDir = getExternalFilesDir(null);
            if (filesDir != null) {
                userEpubsDirectory = new File(filesDir.getAbsolutePath() + "/user/epubs");

                if (userEpubsDirectory.exists()) {

                    //tag all folders in userEpubsDirectory
                    for (File f : userEpubsDirectory.listFiles()) {
                        // only create file if tagging a directory
                        if (f.isDirectory()) {
                            // Only subdirectories get the empty oldContentFlag file. An existing
                            // file is left as is, and a failed create is logged while the loop
                            // carries on.
                            File oldContentFile = new File(f, "oldContentFlag");
                            try {
                                oldContentFile.createNewFile();
                            } catch (IOException e) {
                                Log.e(TAG, "AddOldContentFlagTask failed: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            long endTime = Benchmark.end("AddOldContentFlag");
            Benchmark.logElapsedTime("AddOldContentFlag", startTime, endTime);
            return userEpubsDirectory;

        }

        /**
         * onPostExecute runs on the main thread, so the transfer task is started there, chained
         * after the tagging finishes.
         */
        protected void onPostExecute(File userEpubsDirectory) {
            // after tagging all old files, transfer them
            if (userEpubsDirectory != null) new TransferEpubFilesTask().execute(userEpubsDirectory);
        }

    }

    // AsyncTask to move file directories from "user/epubs" to the book directory
    private class TransferEpubFilesTask extends AsyncTask<File, Void, Void> {

        protected Void doInBackground(File...userEpubsDirectory) {
            long startTime = Benchmark.start("TransferFiles");
            // A missing source directory ends the task early, without setting the flag or closing
            // the upgrade timer, so the whole chain runs again on the next launch.
            if (!userEpubsDirectory[0].exists()) { return null; }
            try {
                //transfer all folders from "user/epubs" to the book directory
                for (File file : userEpubsDirectory[0].listFiles()) {

                    // A folder with this one fixed name is deleted rather than moved, and its
                    // record is not touched.
                    if (file.getName().equals("0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15")) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        //for each record transferred, complete download state
                        LocalEPubRecord record = LocalEPubManager.getInstance().getRecordForContentId(file.getName());
                        record.setDownloadState(LocalEPubRecord.DownloadState.COMPLETED);

                        //attempt to rename the directory, if that fails, move it
                        File moveTo = new File(getExternalFilesDir(getString(R.string.book_directory)), file.getName());
                        // renameTo is tried first. When it returns false, FileUtils.moveDirectory
                        // moves the folder another way, for example by copying and then deleting.
                        boolean success = file.renameTo(moveTo);

                        if (!success) {
                            FileUtils.moveDirectory(file, moveTo);
                        }

                        // record transfer complete
                        LocalEPubManager.getInstance().saveRecords(new LocalEPubRecord[]{record});

                    }
                }

                //delete original directory
                if (userEpubsDirectory[0].listFiles().length == 0) {
                    // Deletes the parent of user/epubs, which is the whole user folder, and only
                    // when epubs is left empty.
                    FileUtils.deleteDirectory(userEpubsDirectory[0].getParentFile());
                }

                //tell sharedPref the file transfer is complete
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BibleReaderPlatformApplication.this);
                // Reached only when every folder was handled without a caught exception. Any such
                // exception skips this, so the chain runs again on the next launch.
                settings.edit().putBoolean(OLD_CONTENT_FLAGGED, true).apply();

            } catch (NullPointerException e) {
                // Each caught failure is logged and the loop stops. Folders already moved stay
                // moved and keep their saved records.
                Log.e(TAG, "TransferEpubFilesTask failed: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "TransferEpubFilesTask failed: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "TransferEpubFilesTask failed: " + e.getMessage());
            }
            long endTime = Benchmark.end("TransferFiles");
            Benchmark.logElapsedTime("TransferFiles", startTime, endTime);
            // The overall upgrade timer is closed here even after a caught failure, using
            // upgradeStartTime set by the first task.
            upgradeEndTime = Benchmark.end(upgradeProcess);
            Benchmark.logElapsedTime(upgradeProcess, upgradeStartTime, upgradeEndTime);
            return null;
        }

    }

    /**
     * Returns the application context through the static instance, which is only valid after
     * onCreate has run.
     */
    public static Context getContext() {
        return mApp.getApplicationContext();
    }

}
