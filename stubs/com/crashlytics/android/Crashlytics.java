// Plain stand-in for the Crashlytics crash reporting kit (com.crashlytics.android), written from
// the project's callers (BibleReaderPlatformApplication, DownloadService). It reports nothing over
// the network; logged exceptions go to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics instance;

    public Crashlytics() {
    }

    @Override
    protected void onStart(Context context) {
        instance = this;
    }

    /** The kit started by Fabric.with, or null before that. */
    public static Crashlytics getInstance() {
        return instance;
    }

    /** Records a caught exception (here: writes it to the log). */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Logged exception", throwable);
    }
}
