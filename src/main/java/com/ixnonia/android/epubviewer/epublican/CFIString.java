/*
 * Wraps a CFI string as a serializable value object whose equality and hash follow the wrapped
 * text, so two instances built from the same string act as one key in hash-based collections.
 */
package com.ixnonia.android.epubviewer.epublican;

import java.io.Serializable;

/**
 * A String that represents a cfi.
 */
public class CFIString implements Serializable {

    private final String cfi;

    public CFIString(String cfi) {
        this.cfi = cfi;
    }

    public String toString() {
        return cfi;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CFIString) {
            CFIString other = (CFIString) o;
            if (this.cfi.equals(other.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return cfi == null ? 0 : cfi.hashCode();
    }
}
