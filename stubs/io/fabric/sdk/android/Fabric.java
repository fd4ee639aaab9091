// Plain stand-in for the Fabric SDK (io.fabric.sdk.android), written from the project's callers
// (BibleReaderPlatformApplication). No network, nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Starts each kit. */
    public static void with(Context context, Kit... kits) {
        // Each kit starts at once on this thread, on every call, and nothing is returned; the real
        // Fabric.with returns the Fabric singleton, sets it up only on the first call and
        // initializes its kits in the background.
        for (Kit kit : kits) {
            kit.onStart(context);
        }
    }
}
