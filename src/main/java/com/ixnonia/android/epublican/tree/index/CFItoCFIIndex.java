package com.ixnonia.android.epublican.tree.index;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;

import java.io.InputStream;
import java.net.URL;
import java.util.TreeSet;

/**
 * An index from a CFI (which can represent anchors) into another CFI (typically used for gotos)
 */
public class CFItoCFIIndex extends Index<CFI, CFI> {

    /**
     * Builds from entries already made, for example by Index.entriesForArrays, without reading any
     * document.
     */
    public CFItoCFIIndex(TreeSet<Entry<CFI, CFI>> code) {
        super(code);
    }

    public CFItoCFIIndex(InputStream stream) throws EpublicanException {
        // Both keys and values are parsed as CFIs. The stream is closed once its anchors are read.
        super(stream, CFI.factory(), CFI.factory());
    }

    /**
     * Generate a new index from a URL.
     * @param url URL at which the index html document can be found.
     * @throws EpublicanException
     */
    public CFItoCFIIndex(URL url) throws EpublicanException {
        super(url, CFI.factory(), CFI.factory());
    }
}
