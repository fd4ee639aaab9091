/*
 * Maps SFI keys to CFI strings in a tree and finds a CFI by descending it.
 */
package com.ixnonia.android.epubviewer.epublican;

import com.ixnonia.android.epublican.epub.sfi.SFI;

import java.util.List;

/**
 * Represents a SFI to CFI index node
 *
 */
public class SFItoCFIIndexEntry extends IndexEntry<SFI, CFIString> {

    public SFItoCFIIndexEntry(SFI key, CFIString value, String hint) {
        super(key, value, hint);
    }

    /**
     * Takes the first entry whose key intersects sfi. An equal key yields its value; otherwise the
     * search recurses into that entry's children, and later siblings are not tried even if that
     * returns null. An empty list yields null.
     */
    public static CFIString findCFIString(SFI sfi, List<? extends IndexEntry<SFI, CFIString>> list) {
        CFIString cfi = null;
        for (IndexEntry<SFI, CFIString> entry : list) {
            SFItoCFIIndexEntry sfiEntry = (SFItoCFIIndexEntry) entry;
            if (sfi.intersects(sfiEntry.getKey())) {
                if (sfi.equals(sfiEntry.getKey())) {
                    cfi = sfiEntry.getValue();
                } else {
                    cfi = findCFIString(sfi, entry.getChildren());
                }
                break;
            }
        }
        return cfi;
    }
}
