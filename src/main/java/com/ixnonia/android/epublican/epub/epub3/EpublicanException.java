/*
 * A checked exception for this library's errors; each constructor passes its message and cause,
 * when given, straight to Exception.
 */
package com.ixnonia.android.epublican.epub.epub3;

/**
 * Exception thrown by the ePublican library.
 */
public class EpublicanException extends Exception {
    private static final long serialVersionUID = 2837820226731330757L;

    public EpublicanException() {
    }

    public EpublicanException(String detailMessage) {
        super(detailMessage);
    }

    public EpublicanException(Throwable throwable) {
        super(throwable);
    }

    public EpublicanException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
