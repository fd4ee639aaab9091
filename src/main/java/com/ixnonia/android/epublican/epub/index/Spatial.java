package com.ixnonia.android.epublican.epub.index;

import java.util.Set;
import java.util.TreeSet;

/**
 * Spatial object.
 * A range that also allows for the concept of containment, which is extended by
 * this item into things that are not simply hierarchical.
 * Spatials' endpoints are of the same type as the spatial, and so no abstraction into a locator type is done.
 * @param <T> Concrete subclass
 */
public abstract class Spatial<T extends Spatial<T>> implements Comparable<T> {

    /**
     * Is this spatial a point (zero length spatial)?
     * @return True if yes
     */
    public boolean isPoint() {
        // A point is any spatial whose start and end are equal.
        return asStartingPoint().equals(asEndingPoint());
    }

    /**
     * Is this spatial a range (non-zero length spatial)?
     * NB: this will always give the same answer as !isPoint() - but draws attention to the difference in flavor between isPoint and isRange.
     * @return True if yes
     */
    public boolean isRange() {
        return !isPoint();
    }

    /**
     * Does this spatial contain the spatial s?
     * @param s The spatial
     * @return True if yes, false if no
     */
    public boolean contains(T s) {
        // reduce the process of compare / test containment to a single level
        if (isPoint() && s.isPoint() && compareTo(s) > 0) {
            // The point s sorts before this point, so it cannot be inside it.
            return false;
        }
        // Both sides are cut to the shallower depth, so a chapter contains its verses: /Matthew/1
        // against /Matthew/1/3 compares /Matthew/1 with /Matthew/1.
        int minimumDepth = minimumDepth(s);
        
        T positionToTest = s.toDepth(minimumDepth);
        
        T start = this.asStartingPoint().toDepth(minimumDepth);
        T end =  this.asEndingPoint().toDepth(minimumDepth); 
        
        // Both bounds are inclusive.
        return (positionToTest.asStartingPoint().compareTo(start) >= 0 && positionToTest.asEndingPoint().compareTo(end) <= 0);
    }
    
    /**
     * What is the smallest depth that must be considered in a comparison operation between this and s?
     * @param s The spatial to consider
     * @return Minimum depth
     */
    public int minimumDepth(Spatial<T> s) {        
        return Math.min(depth(), s.depth());
    }
    
    
    /**
     * Do the ranges defined by this spatial and end intersect?
     * @param end The location to consider
     * @return True if yes, false if no
     */
    public boolean intersects(T end) {
        
        // Checking both directions catches one range lying wholly inside the other, where neither
        // endpoint of the outer one is contained.
        return (contains(end.asStartingPoint())
                || contains(end.asEndingPoint())
                || end.contains(asStartingPoint())
                || end.contains(asEndingPoint()));
    }

    /**
     * The end point of this spatial, padded so that it sorts after everything it contains.
     * @return Padded end point
     */
    public abstract T asInfinitelyDeepEndPoint();

    /**
     * The point representing the start of the range.
     * @return Starting point
     */
    public abstract T asStartingPoint();
    
    /**
     * The point representing the end of the range.
     * @return Ending point
     */
    public abstract T asEndingPoint();

    /**
     * Get this location at depth
     * @param depth The depth to make the result
     * @return The location created from this one at that depth
     */
    public abstract T toDepth(int depth);
        
    /**
     * Get the depth of this location.
     * @return How many deep are we?
     */
    public abstract int depth();

    /**
     * Return a sorted set of the ancestors of the starting point
     * @return Ancestors
     */
    public Set<T> ancestorsOfStartingPoint() {
        T leaf = asStartingPoint();
        Set<T> s = new TreeSet<T>();
        // Depths 0 to depth-1, so the leaf itself is excluded; the TreeSet orders by compareTo and
        // drops duplicates.
        for (int i = 0; i < leaf.depth(); i++) {
            s.add(leaf.toDepth(i));
        }
        return s;
    }
    
    /**
     * Return the spec (CFI style)
     * @return The spec
     */
    public abstract String toSpec();
}
