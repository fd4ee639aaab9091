/*
 * Maps text keys, wrapped as SpatialString, to CFI values; Index.forURL builds this type when the
 * first anchor with both attributes has a value starting with the CFI prefix and a key starting
 * with neither prefix.
 */
package com.ixnonia.android.epublican.tree.index;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epublican.epub.index.SpatialString;

import java.io.InputStream;
import java.net.URL;
import java.util.TreeSet;

/**
 * An index from text to CFIs
 */
public class TEXTtoCFIIndex extends Index<SpatialString, CFI> {

    public TEXTtoCFIIndex(TreeSet<Entry<SpatialString, CFI>> code) {
        super(code);
    }

    public TEXTtoCFIIndex(URL url) throws EpublicanException {
        super(url, SpatialString.factory(), CFI.factory());
    }

    public TEXTtoCFIIndex(InputStream stream) throws EpublicanException {
        super(stream, SpatialString.factory(), CFI.factory());
    }
}
