// Plain stand-in for the Fabric SDK (io.fabric.sdk.android), written from the project's callers:
// the minimal kit type that Fabric.with takes. No network, nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

/** A feature that Fabric.with starts. */
public abstract class Kit {

    /** Called by Fabric.with with the context given to it. */
    protected void onStart(Context context) {
    }
}
