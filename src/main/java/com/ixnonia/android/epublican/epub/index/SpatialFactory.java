package com.ixnonia.android.epublican.epub.index;

import com.ixnonia.android.epublican.epub.epub3.EpublicanException;

/**
 * The factory for Spatial objects.
 * @param <T> The type of Spatial
 */
public interface SpatialFactory<T extends Spatial> {
    /**
     * Builds a spatial from its string form and throws when the string cannot be parsed.
     */
    T create(String in) throws EpublicanException;
}
