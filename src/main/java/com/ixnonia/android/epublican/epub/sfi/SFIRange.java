package com.ixnonia.android.epublican.epub.sfi;

import java.io.Serializable;
import java.util.List;

/**
 * An SFI range between two SFI points.
 */
public class SFIRange extends SFI implements Serializable {

    private SFIPoint start;
    private SFIPoint end;
    private String spec;

    /**
     * Start must not sort after end; the given spec is kept verbatim for toString, equals and
     * hashCode.
     */
    private SFIRange(SFIPoint start, SFIPoint end, String spec) {
        if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException("Bad range - start is after end");
        }

        this.start = start;
        this.end = end;
        this.spec = spec;
    }

    /**
     * Parse a range.
     * @param range The range sfi()
     * @param books The list of books in the ePublican book
     * @return SFIRange built from spec
     */    
    public static SFIRange parse(String range, List<String> books) {
        String parseable = SFI.parsePath(range);
        // Shared prefix, start suffix, end suffix: "sfi(/Matthew/1,/2,/3)" gives /Matthew/1/2 and
        // /Matthew/1/3.
        String[] parts = parseable.split(A_COMMA);
        if (parts.length != 3) {
            throw new IllegalArgumentException("A range must have 3 parts.");
        }

        String prefix = parts[0];
        // A bare "/" prefix means nothing is shared.
        if (prefix.equals(SFI.SLASH)) {
            prefix = SFI.EMPTY;
        }

        String suffixStart = prefix + parts[1];
        String suffixEnd = prefix + parts[2];
        return new SFIRange(SFIPoint.parse(suffixStart, books),
                SFIPoint.parse(suffixEnd, books),
                range);
    }

    /**
     * Get the start location.
     * @return SFIPoint start
     */
    public SFIPoint getStart() {
        return start;
    }

    /**
     * Get the end location
     * @return SFIPoint end
     */
    public SFIPoint getEnd() {
        return end;
    }

    private int compareTo(SFIPoint another) {
        long ws = start.weight();
        long we = end.weight();
        long wa = another.weight();

        int c;

        // Equal only when both endpoints weigh the same as the point; a point at or before the
        // start sorts before the range, and any later point, including one inside it, sorts after.
        if (wa == ws && wa == we) {
            c = 0;
        } else if (wa <= ws) {
            c = 1;
        } else {
            c = -1;
        }

        return c;
    }

    private int compareTo(SFIRange another) {
        int c = start.compareTo(another.start);
        if (c == 0) {
            c = end.compareTo(another.end);
        }
        return c;
    }

    @Override
    public int compareTo(SFI another) {
        // Same spec text means equal, before any weight comparison.
        if (this.equals(another)) {
            return 0;
        }
        return another instanceof SFIPoint ? compareTo((SFIPoint) another) : compareTo((SFIRange) another);
    }

    @Override
    public String toString() {
        return spec;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by spec text, so two spellings of the same span are not equal.
        if (!(o instanceof SFIRange)) {
            return false;
        }
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean intersects(SFI end) {
        if (end instanceof SFIPoint) {
            return ((SFIPoint) end).intersects(this);
        } else {
            SFIRange endRange = (SFIRange) end;
            // The endpoints of the other range are tested against this one, and this start
            // against the other range, which catches a range that encloses this one.
            return endRange.start.intersects(this) || endRange.end.intersects(this) || start.intersects(endRange);
        }
    }

    @Override
    public int depth() {
        // The shallower endpoint sets the depth.
        return Math.min(start.depth(), end.depth());
    }

    @Override
    public SFI toDepth(int depth) {
        if (depth == 0) {
            // Depth 0 yields null rather than an empty range.
            return null;
        }
        SFIPoint start = this.start.toDepth(depth);
        SFIPoint end = this.end.toDepth(depth);
        
        // A bare "/" prefix shares nothing, so each point's full path follows it.
        return new SFIRange(start, end, "sfi(" + SFI.SLASH + SFI.A_COMMA + SFI.parsePath(start.toString())
                + SFI.A_COMMA + SFI.parsePath(end.toString()) + ")");
    }

    @Override
    public SFIPoint asEndingPoint() {
        return end.copy();
    }

    @Override
    public SFIPoint asStartingPoint() {
        return start.copy();
    }
    
}
