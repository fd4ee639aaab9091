/*
 * A CFIException subtype for malformed step assertions, thrown when a character offset's assertion
 * has more than two parts or leading text longer than its offset.
 */
package com.ixnonia.android.epublican.epub.cfi;

/**
 * An exception for CFI assertion processing
 */
public class AssertionException extends CFIException
{
    public AssertionException()
    {
        super();
    }

    public AssertionException(String message)
    {
        super(message);
    }

    public AssertionException(Throwable cause)
    {
        super(cause);
    }

    public AssertionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = -1108760110488971543L;
}
