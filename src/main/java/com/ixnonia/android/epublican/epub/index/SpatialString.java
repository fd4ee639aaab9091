/*
 * Adapts a plain string to the Spatial contract, so code written against Spatial can also index by
 * string. Every instance is a point whose depth is its length and whose ancestors are its proper
 * prefixes. Containment means substring, and ordering is plain lexicographic reduced to -1, 0 or
 * 1. The nested subclass supplies the padded end point that sorts after every string it prefixes.
 */
package com.ixnonia.android.epublican.epub.index;

import com.ixnonia.android.epublican.epub.cfi.CFIException;

import java.util.Set;
import java.util.TreeSet;

/**
 * Isomorphism for Strings to Spatial
 */
public class SpatialString extends Spatial<SpatialString> {
    protected String string;
    
    /**
     * Construct a spatial string based on a normal one.
     * @param s The string location
     */
    public SpatialString(String s) {
        this.string = s;
    }
    
    @Override
    public boolean contains(SpatialString s) {
        // Containment here is a substring search, not an endpoint test, so "abcd" contains "bc".
        return string.contains(s.string);
    }
    
    @Override
    public boolean intersects(SpatialString end) {
        // equals checks the exact class, so a padded end point never matches a plain string with
        // the same text.
        if (this.equals(end)) {
            return true;
        }
        if (this.contains(end)) {
            return true;
        }
        if (end.contains(this)) {
            return true;
        }
        
        // Any suffix of this string that end begins with counts as overlap, e.g. "abc" and "cde"
        // share "c".
        for (int i = 0; i < string.length(); i++) {
            String substring = string.substring(i);
            if (end.string.startsWith(substring)) {
                return true;
            }
        }
        // A prefix of this string that ends end also counts, e.g. "cde" and "abc" share "c".
        for (int i = string.length() - 1; i >= 0; i--) {
            String substring = string.substring(0, i + 1);
            if (end.string.endsWith(substring)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int depth() {
        return string.length();
    }

    @Override
    public SpatialString toDepth(int depth) {
        // depth must lie between 0 and the length or substring throws; 0 gives the empty string.
        return new SpatialString(string.substring(0, depth));
    }
    
    @Override
    public SpatialString asInfinitelyDeepEndPoint() {
        return new InfinitelyDeepSpatialString(string);
    }

    @Override
    public Set<SpatialString> ancestorsOfStartingPoint() {
        Set<SpatialString> s = new TreeSet<SpatialString>();
        // Runs from 0 to length minus 1, so for "abc" the set is "", "a" and "ab", never the
        // string itself.
        for (int i = 0; i < depth(); i++) {
            s.add(toDepth(i));
        }
        return s;
    }
    
    @Override
    public int compareTo(SpatialString s2) {
        int s1Compared = string.compareTo(s2.string);
        if (s1Compared == 0) {
            return s1Compared;
        }
        // normalizing away result values as we're just interested in direction of comparison.
        // This is necessary because of lexicographic results (numeric differences)
        return s1Compared > 0 ? 1 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SpatialString that = (SpatialString) o;

        if (!string.equals(that.string)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }
    
    @Override
    public String toString() {
        return string;
    }
    
    /**
     * Factory.
     * @return SpatialFactory for SpatialStrings
     */
    public static SpatialFactory<SpatialString> factory() {
        return new SpatialFactory<SpatialString>() {
            @Override
            public SpatialString create(String in) throws CFIException {
                return new SpatialString(in);
            }
        };
    }
    
    @Override
    public String toSpec() {
        return this.toString();
    }

    @Override
    public SpatialString asEndingPoint() {
        return this;
    }

    @Override
    public SpatialString asStartingPoint() {
        return this;
    }

    @Override
    public boolean isPoint() {
        // A string has no extent, so every instance reports itself as a point whatever its text.
        return true;
    }

    /**
     * Infinitely deep end point: sorts after every string that it is a prefix of.
     */
    static class InfinitelyDeepSpatialString extends SpatialString {
        public InfinitelyDeepSpatialString(String s) {
            super(s);
        }

        @Override
        public int compareTo(SpatialString s2) {
            // Strings no longer than this one compare normally, so padded "ab" still sorts before
            // "ac".
            if (s2.depth() <= this.depth()) {
                return super.compareTo(s2);
            }
            // A longer string that starts with this one sorts before the padded point, e.g. padded
            // "ab" is after "abz".
            if (s2.string.substring(0, this.depth()).equals(this.string)) {
                return 1;
            } else {
                // Otherwise the other string is cut to this length and compared again, landing in
                // the normal branch: padded "ab" against "acd" compares with "ac" and returns -1.
                return compareTo(s2.toDepth(this.depth()));
            }
        }
        

    }
    
}
