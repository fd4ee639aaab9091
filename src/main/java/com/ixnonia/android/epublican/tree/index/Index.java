package com.ixnonia.android.epublican.tree.index;

import com.google.common.collect.TreeMultimap;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epublican.epub.index.Spatial;
import com.ixnonia.android.epublican.epub.index.SpatialFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parent class for all indices. The structure makes it easy to move between different index types.
 * <p/>
 * A bit about construction:
 * <p/>
 * This class builds an index from an XHTML document. Readers should expect to see 'a' elements with 'data-key' and 'data-value' attributes,
 * which are turned into the key and value of each entry; the text of the element becomes the entry's hint.
 */
public abstract class Index<K extends Spatial<K>, V extends Spatial<V>> implements Serializable {
    private static final String TAG = "Index";
    private static final long serialVersionUID = 4419986872774831900L;

    public static final String DATA_KEY_NAME = "data-key";
    public static final String DATA_VALUE_NAME = "data-value";
    public static final String A_TAG_NAME = "a";
    /**
     * The forURL method uses these prefixes on the first anchor's attributes to choose the index
     * type.
     */
    public static final String SFI_PREFIX = "sfi(";
    public static final String CFI_PREFIX = "epubcfi(";

    // Map of items starting at key
    protected TreeMultimap<K, Entry<K, V>> map = TreeMultimap.create();

    // Root of a tree structured
    protected Entry<K, V> root = new Entry<K, V>(null, null, null);

    /**
     * Build an index from an input stream
     *
     * @param stream The stream from which to read the index document
     * @throws EpublicanException
     */
    protected Index(InputStream stream, SpatialFactory<K> kF, SpatialFactory<V> vF) throws EpublicanException {
        // entriesForXHTML closes the stream, so the caller must not reuse it.
        fill(entriesForXHTML(stream, kF, vF));
    }

    protected Index(URL url, SpatialFactory<K> kF, SpatialFactory<V> vF) throws EpublicanException {
        TreeSet<Entry<K, V>> code = entriesForXHTML(url, kF, vF);

        fill(code);
    }

    /**
     * Generate this index
     *
     * @param code Set of constructed items
     */
    protected Index(TreeSet<Entry<K, V>> code) {
        fill(code);
    }

    /**
     * Generates map and hierarchy
     *
     * @param code Set of new entries for the index.
     */
    private void fill(TreeSet<Entry<K, V>> code) {
        // Add all of the entries to this index's tree and map.
        for (Entry<K, V> newEntry : code) {
            K key = newEntry.getKey();
            // The map keeps every entry under its key, and several values may share one key. The
            // tree is built from the same entries.
            map.put(key, newEntry);
            root.add(newEntry);
        }
        Log.i(TAG, "Completed filling map");
    }

    public int size() {
        return root.size();
    }

    /**
     * Returns a set of entries from an anchor xhtml file
     *
     * @param url
     * @return
     * @throws EpublicanException
     *
     */
    public TreeSet<Entry<K, V>> entriesForXHTML(URL url, SpatialFactory<K> kF, SpatialFactory<V> vF) throws EpublicanException {
        try {
            // An IOException from opening the URL is rethrown as EpublicanException.
            return entriesForXHTML(url.openStream(), kF, vF);
        } catch (IOException e) {
            throw new EpublicanException(e);
        }
    }

    public TreeSet<Entry<K, V>> entriesForXHTML(InputStream stream, SpatialFactory<K> kF, SpatialFactory<V> vF) throws EpublicanException {
        TreeSet<Entry<K, V>> result = new TreeSet<Entry<K, V>>();
        try {
            XmlPullParser xpp;
            xpp = getPullParser(stream);
            for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // If this node is an anchor, use it.
                        if (A_TAG_NAME.equals(xpp.getName())) {
                            // Attributes are looked up in the anchor's own namespace. An anchor
                            // missing either one, such as an ordinary link, is no entry.
                            String rawKey = xpp.getAttributeValue(xpp.getNamespace(), DATA_KEY_NAME);
                            String rawVal = xpp.getAttributeValue(xpp.getNamespace(), DATA_VALUE_NAME);
                            if (rawKey == null || rawVal == null) {
                                break;
                            }
                            // This moves the parser to the anchor's end tag. An empty anchor gives
                            // an empty hint, and an anchor with a child element makes the parser
                            // throw.
                            String hint = xpp.nextText();
                            Entry<K, V> e = new Entry<K, V>(kF.create(rawKey), vF.create(rawVal), hint);
                            // An anchor that repeats an earlier key and value is dropped here,
                            // since the set already holds an equal entry.
                            result.add(e);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            throw new EpublicanException(e);
        } catch (XmlPullParserException e) {
            throw new EpublicanException(e);
        } finally {
            try {
                // The stream is closed on success and on failure. A failure to close is only
                // logged.
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing input stream", e);
            }
        }

        return result;
    }

    /**
     * Create a sorted set of entries from arrays.
     *
     * @param keys
     * @param vals
     */
    public static <A extends Spatial<A>, B extends Spatial<B>> TreeSet<Entry<A, B>> entriesForArrays(A[] keys, B[] vals) {
        // Keys and values are paired by position, so keys[2] goes with vals[2].
        if (keys.length != vals.length) {
            throw new IllegalArgumentException("Keys and vals must be the same length.");
        }

        TreeSet<Entry<A, B>> result = new TreeSet<Entry<A, B>>();
        for (int i = 0; i < keys.length; i++) {
            // Entries built from arrays have an empty hint.
            Entry<A, B> next = new Entry<A, B>(keys[i], vals[i], "");
            result.add(next);
        }
        return result;
    }

    /**
     * Gets the appropriate index for the URL (or document).
     *
     * @param url the URL of the document for which to make an index.
     * @return the index for that document.
     * @throws EpublicanException
     */
    @SuppressWarnings("rawtypes")
    public static Index forURL(URL url) throws EpublicanException {
        // The result stays null when the first anchor with a key and a value fits none of the
        // known key and value patterns.
        Index result = null;
        InputStream stream = null;
        try {
            XmlPullParser xpp;
            stream = url.openStream();
            xpp = getPullParser(stream);
            boolean resolved = false;
            // Only the first anchor with a key and a value decides the type, because resolved stops
            // the scan after it.
            for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT && !resolved; eventType = xpp.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // If this node is an anchor, use it.
                        String name = xpp.getName();
                        if (A_TAG_NAME.equals(name)) {
                            String rawKey = xpp.getAttributeValue(xpp.getNamespace(), DATA_KEY_NAME);
                            String rawVal = xpp.getAttributeValue(xpp.getNamespace(), DATA_VALUE_NAME);
                            // An anchor missing either attribute, such as an ordinary link, is
                            // skipped.
                            if (rawKey == null || rawVal == null) {
                                break;
                            }
                            // The order of these checks matters. An sfi( key is checked first,
                            // then an epubcfi( key. Any other key with an epubcfi( value is
                            // treated as text.
                            if (rawKey.startsWith(SFI_PREFIX) && rawVal.startsWith(CFI_PREFIX)) {
                                // This stream is used only to detect the type. The chosen
                                // constructor opens the URL again and reads the whole document.
                                result = new SFItoCFIIndex(url);
                            } else if (rawKey.startsWith(CFI_PREFIX) && rawVal.startsWith(CFI_PREFIX)) {
                                result = new CFItoCFIIndex(url);
                            } else if (rawVal.startsWith(CFI_PREFIX)) {
                                result = new TEXTtoCFIIndex(url);
                            }
                            resolved = true;
                        }
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            throw new EpublicanException(e);
        } catch (IOException e) {
            throw new EpublicanException(e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing input stream", e);
            }
        }

        return result;
    }

    /**
     * Finds the entries whose keys intersect the candidate, including entries keyed by the ancestors of its starting point.
     *
     * @param candidate the key to test against
     * @return the intersecting entries
     */
    @SuppressWarnings("unchecked")
    public TreeSet<Entry<K, V>> intersects(K candidate) throws EpublicanException {
        TreeSet<Entry<K, V>> result = new TreeSet<Entry<K, V>>();

        // Keys are scanned upward from the candidate's starting point, so keys that sort before it
        // are reached only through the ancestor lookup below.
        K queryCaret = candidate.asStartingPoint();

        // Get tail set of keys.
        NavigableSet<K> keys = map.keySet().tailSet(queryCaret, true);
        // Entries whose keys are exactly the ancestors of the starting point are added even though
        // they sort before the tail set.
        for (Spatial key : candidate.ancestorsOfStartingPoint()) {
            TreeSet<Entry<K, V>> ancestorResults = this.find((K) key);
            if (ancestorResults != null) {
                result.addAll(ancestorResults);
            }
        }
        for (K key : keys) {
            // If the next key does not intersect the candidate,
            // we can stop looking for it.
            if (!key.intersects(candidate)) {
                // Stopping at the first key that does not intersect assumes intersecting keys sit
                // next to each other in sort order from the starting point.
                break;
            }

            // The next key must intersect, so add to the result set.
            Set<Entry<K, V>> descendants = map.get(key);
            for (Entry<K, V> descendant : descendants) {
                result.add(descendant);
            }
        }

        // Return the collection.
        return result;
    }

    public TreeSet<Entry<K, V>> find(K key) {
        TreeSet<Entry<K, V>> result = new TreeSet<Entry<K, V>>();
        // TreeMultimap.get returns an empty collection for an absent key, so an unknown key gives
        // an empty set, not null.
        Set<Entry<K, V>> c = map.get(key);
        result.addAll(c);
        return result;
    }

    // Getters ********************************************************************************************************

    public Entry<K, V> getRoot() {
        // This returns the index's live tree, so changes made through it change the index.
        return root;
    }

    // Helpers ********************************************************************************************************

    // Creates a pull parser for the stream; callers rethrow its XmlPullParserException as an EpublicanException.
    private static XmlPullParser getPullParser(InputStream in) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser p = factory.newPullParser();
        // A null encoding lets the parser work out the document's encoding itself.
        p.setInput(in, null);
        return p;

    }
}
