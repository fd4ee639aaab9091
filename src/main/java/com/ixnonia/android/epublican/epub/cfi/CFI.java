package com.ixnonia.android.epublican.epub.cfi;

import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epublican.epub.index.Spatial;
import com.ixnonia.android.epublican.epub.index.SpatialFactory;

import java.io.Serializable;

/**
 * An abstract base class for {@link CFIPoint} and {@link CFIRange} classes
 * providing the common interface to both. A {@link CFI} is a Canonical
 * Fragment Identifier that points to an ePub specification document
 * position, or range of positions. A {@link CFI} can be parsed from the
 * various string forms that it may come in by the {@link CFIParser#parse(String)}
 * method.
 */
public abstract class CFI extends Spatial<CFI> implements Serializable
{
    private static final long serialVersionUID = 6355722347630404576L;

    /**
     * Returns true if the parsed cfi is contained by  the other cfi
     * @param other -- is the container
     * @param cfi -- maybe contained by other
     * @return true if contains relationship holds
     * @throws CFIException if a parse exception occurs
     */
    public static boolean contains(String other, String cfi) throws CFIException
    {
        // Both strings go through CFIParser.parse, so each may be bare or wrapped in epubcfi(...).
        // A parse failure in either one throws before any comparison runs.
        CFI base = CFIParser.parse(other);
        CFI that = CFIParser.parse(cfi);
        return base.contains(that);
    }
    
    
    /**
     * Returns true if the parsed cfi intersects the other cfi
     * @param a -- the base cfi
     * @param b -- the cfi tested against the base
     * @return true if intersects relationship holds
     * @throws CFIException if a parse exception occurs
     */
    public static boolean intersects(String a, String b) throws CFIException
    {
        // b is parsed before a, so when both strings are malformed the exception reports b.
        CFI that = CFIParser.parse(b);
        CFI base = CFIParser.parse(a);
        return base.intersects(that);
    }
    
        
    
    @Override
    public boolean equals(Object obj)
    {
        // Equality is by serialized form. A point never equals a range, and assertions count:
        // /4/2[x] differs from /4/2.
        boolean equals = false;
        if (obj instanceof CFI)
        {
            String cfi = ((CFI)obj).toString();
            equals = toString().equals(cfi);
        }
        return equals;
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same string equals compares, which keeps the two consistent.
        return toString().hashCode();
    }
    

    @Override
    public String toSpec()
    {
        return String.format("epubcfi(%s)", toString());
    }
    

    /**
     * Returns true if none of the CFI resolves to an  external package.  In other
     * words if during resolution we would never cross into an external document
     * returns true.
     * @return true if the {@link CFI} is confined only to the package document
     */
    public boolean inPackage()
    {
        // Subclasses override this. Here only the starting point's steps are checked for an
        // indirection.
        CFIPoint start = asStartingPoint();
        Steps steps = start.getSteps();
        for (Step step : steps)
        {
            if (step instanceof Indirection)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the CFIPoint that follows the first indirection
     * step in the CFIPoint.  Goes until the end no matter what.
     * @param point -- the point to take the steps from
     * @return the {@link CFIPoint} following the indirection step
     * @throws CFIException if a parse error occurs
     */
    public CFIPoint pointAfterFirstIndirection(CFIPoint point) throws CFIException
    {
        String text = point.toString();
        // indexOf gives -1 when there is no '!', so location becomes 0 and the whole text is
        // reparsed. For /6/4!/4/2 the remainder is /4/2.
        int location = text.indexOf('!') +1;
        CFI cfi = CFIParser.parse(text.substring(location));
        return (CFIPoint)cfi;
    }

    
    @Override
    public CFI asInfinitelyDeepEndPoint()
    {
        // Wraps the ending point so that anything descending from it sorts before it.
        CFI infinitePoint = new InfinitelyDeepCFIPoint(asEndingPoint());
        return infinitePoint;
    }
    
    
    public abstract CFIPoint asEndingPoint();

    public abstract CFIPoint asStartingPoint();

    public static SpatialFactory<CFI> factory()
    {
        // Each call builds a new factory. Its create method parses with assertions accepted.
        return new SpatialFactory<CFI>()
            {

            @Override
            public CFI create(String source) throws EpublicanException
            {
                return CFIParser.parse(source);
            }
        };
    }
    
    
    /**
     * Attempts to get the zero based index into the 
     * spine href collection of the first or starting
     * point of a range.
     * @return the zero based index or -1 if not spine rooted
     */
    public int spineIndex()
    {
        CFIPoint start = null;

        if (this instanceof CFIPoint)
        {
            start = (CFIPoint)this;
        }
        else if (this instanceof CFIRange)
        {
            start = asStartingPoint();
        }
        
        // The second step's value is an even spine child index. /6/2!... gives 2/2-1 = 0 and
        // /6/8!... gives 3. The result is -1 unless the third step is an indirection under /6.
        return start != null && start.isDecendedFromSpine() && start.isIndirect() ?
               (start.getSteps().get(1).getValue()/2)-1 : -1;
    }



    /**
     * A point that compares as if it were infinitely deep: deeper points
     * that descend from it are ordered before it.
     */
    public static class InfinitelyDeepCFIPoint extends CFIPoint
    {
        /**
         * Shares the step list of point rather than copying it.
         */
        public InfinitelyDeepCFIPoint(CFIPoint point)
        {
            super(point.getSteps());
        }
    
        @Override
        public int compareTo(CFI other)
        {
            int relation = 0;
            
            // When the other CFI is no deeper than this one, ordinary point ordering applies.
            if (other.depth() <= depth())
            {
                relation = super.compareTo(other);
            }
            else
            {
                // a deeper descendant of this point always sorts before it
                CFI parent = other.toDepth(depth());
                boolean isParent = parent.equals(this);
                // Otherwise this is compared with the other's ancestor at this depth. That
                // ancestor has equal depth, so the recursive call takes the first branch.
                relation = isParent ?
                           1 : compareTo(other.toDepth(depth()));
            }
            
            return relation;
        }

        
    }
}
