package com.ixnonia.android.epubviewer.epublican;

/**
 * Represents a CFI to CFI index node
 */
public class CFItoCFIIndexEntry extends IndexEntry<CFIString, CFIString> {
    /**
     * Key and value are both CFIs; the hint is passed through unchanged.
     */
    public CFItoCFIIndexEntry(CFIString key, CFIString value, String hint) {
        super(key, value, hint);
    }
}
