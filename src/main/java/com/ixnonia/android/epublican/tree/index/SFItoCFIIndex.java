/*
 * Maps SFI keys to CFI values; the URL and stream constructors hand Index the SFI and CFI
 * factories that turn each anchor's data-key and data-value into an entry.
 */
package com.ixnonia.android.epublican.tree.index;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epublican.epub.sfi.SFI;

import java.io.InputStream;
import java.net.URL;
import java.util.TreeSet;

/**
 * An index from an SFI into a CFI
 */
public class SFItoCFIIndex extends Index<SFI, CFI> {
    public SFItoCFIIndex(URL url) throws EpublicanException {
        super(url, SFI.factory(), CFI.factory());
    }

    public SFItoCFIIndex(InputStream stream) throws EpublicanException {
        super(stream, SFI.factory(), CFI.factory());
    }

    /**
     * Takes entries already built, such as those from Index.entriesForArrays.
     */
    public SFItoCFIIndex(TreeSet<Entry<SFI, CFI>> code) {
        super(code);
    }
}
