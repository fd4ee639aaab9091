/*
 * Two-method result listener: success with a value, or failure with a message.
 */
package com.ixnonia.android.biblereaderplatform;

public interface Callback<T> {

    void success(final T result);

    void failure(final String message);

}
