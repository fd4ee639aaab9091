/*
 * Base checked exception for CFI parsing and range errors; extending EpublicanException lets it
 * pass through the spatial factory's create, and its constructors only forward message and cause.
 */
package com.ixnonia.android.epublican.epub.cfi;

import com.ixnonia.android.epublican.epub.epub3.EpublicanException;

/**
 * Exception subclass for {@link CFI} and {@link CFIParser}
 * exceptional handling.
 */
public class CFIException extends EpublicanException
{
    public CFIException()
    {
        super();
    }

    public CFIException(String message)
    {
        super(message);
    }

    public CFIException(Throwable cause)
    {
        super(cause);
    }

    public CFIException(String message, Throwable cause)
    {
        super(message, cause);
    }

    private static final long serialVersionUID = -3652628274246514315L;
}
