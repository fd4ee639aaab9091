/*
 * Pairs an input stream with a path name so a file's content and location travel together, as
 * Encryption's methods pass them; closing the model closes the stream.
 */
package com.ixnonia.android.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class FileModel implements Closeable {
    private final String TAG = FileModel.class.getSimpleName();

    private InputStream inputStream;

    private String fullPathName;

    public FileModel(InputStream inputStream, String fullPathName) {
        this.inputStream = inputStream;
        this.fullPathName = fullPathName;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setFullPathName(String fullPathName) {
        this.fullPathName = fullPathName;
    }

    public String getFullPathName() {
        return fullPathName;
    }

    /**
     * close
     * <p/>
     * This will close the inputStream.
     */
    @Override
    public void close() {
        // A null stream or a failing close is passed to Log.e and swallowed, so close never
        // throws.
        try {
            inputStream.close();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "", e);
        }
    }
}
