/*
 * Checked exception that carries only a message, for store failures.
 */
package com.ixnonia.android.biblereaderplatform.store;

public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }
}
