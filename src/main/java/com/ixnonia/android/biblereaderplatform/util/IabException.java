package com.ixnonia.android.biblereaderplatform.util;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated IabResult (an error). To get the IAB result that
 * caused this exception to be thrown, call {@link #getResult()}.
 */

public class IabException extends Exception {

    IabResult mResult;

    public IabException(IabResult r) {

        this(r, null);

    }

    public IabException(int response, String message) {

        this(new IabResult(response, message));

    }

    public IabException(IabResult r, Exception cause) {

        // The message comes from the result, so r must not be null; the int and String forms build
        // the result first and then delegate here.
        super(r.getMessage(), cause);
        mResult = r;

    }

    public IabException(int response, String message, Exception cause) {

        this(new IabResult(response, message), cause);

    }

    public IabResult getResult() {

        return mResult;

    }

}
