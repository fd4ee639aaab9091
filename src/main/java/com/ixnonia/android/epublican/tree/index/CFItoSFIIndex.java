package com.ixnonia.android.epublican.tree.index;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epublican.epub.sfi.SFI;

import java.io.InputStream;
import java.net.URL;
import java.util.TreeSet;

/**
 * An index from a CFI (which can represent anchors) into an SFI
 */
public class CFItoSFIIndex extends Index<CFI, SFI> {

    /**
     * Builds from entries already made, without reading a document.
     */
    public CFItoSFIIndex(TreeSet<Entry<CFI, SFI>> code) {
        super(code);
    }

    /**
     * Generate a new index from a URL.
     * @param url URL at which the index html document can be found.
     * @throws EpublicanException
     */
    public CFItoSFIIndex(URL url) throws EpublicanException {
        // Keys are parsed as CFIs and values as SFIs. Index.forURL never returns this type, so
        // callers must construct it directly.
        super(url, CFI.factory(), SFI.factory());
    }

    /**
     * The stream is closed after reading, whether or not parsing succeeds.
     */
    public CFItoSFIIndex(InputStream stream) throws EpublicanException {
        super(stream, CFI.factory(), SFI.factory());
    }
}
