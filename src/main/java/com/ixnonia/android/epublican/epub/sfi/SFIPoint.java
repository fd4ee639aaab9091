package com.ixnonia.android.epublican.epub.sfi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An SFI point: a book, chapter and verse location.
 */
public class SFIPoint extends SFI implements Serializable {
    public static final String EMPTY_SFI_POINT_STRING = "sfi()";
    private List<Integer> steps;
    private List<String> bookNames;

    /**
     * Blank constructor initializes the steps
     */
    public SFIPoint() {
        // The steps start empty and the book names are the default list.
        steps = new ArrayList<Integer>(3);
        bookNames = DEFAULT_BOOKS_OF_BIBLE;
    }

    /**
     * Construct with a list of steps
     * @param steps The steps
     */
    public SFIPoint(List<Integer> steps) {
        this(steps, DEFAULT_BOOKS_OF_BIBLE);
    }

    /**
     * Construct with a list of steps
     * @param steps The steps
     * @param bookNames Book names
     */
    public SFIPoint(List<Integer> steps, List<String> bookNames) {
        if (steps == null) {
            throw new IllegalArgumentException("steps can't be null.");
        }
        // At most three levels: book, chapter, verse.
        if (steps.size() > 3) {
            throw new IllegalArgumentException("steps size can be 3 at most.");
        }
        if (bookNames == null) {
            throw new IllegalArgumentException("book names can't be null.");
        }
        // Both lists are stored by reference, so pad and setStep change the caller's list too.
        this.steps = steps;
        this.bookNames = bookNames;
    }

    /**
     * Parse a sfi
     * @param sfiString The sfi()
     * @param books List of books in the ePublican book
     * @return SFIPoint
     */
    public static SFIPoint parse(String sfiString, List<String> books) {
        SFIPoint point = new SFIPoint(new ArrayList<Integer>(3), books);
        point.bookNames = books;

        String parseable = SFI.parsePath(sfiString);
        // The leading slash yields an empty first element, so the loop starts at 1: "/Matthew/1/3"
        // splits to ["", "Matthew", "1", "3"]. "sfi()" gives a depth-0 point.
        String[] steps = parseable.split(SLASH);

        for (int i = 1; i < steps.length; i++) {
            if (i == 1) {
                String bookSpec = steps[i];
                int bookIdx = books.indexOf(bookSpec);
                
                if (bookIdx == -1) {
                    throw new IllegalArgumentException("Book name '" + bookSpec + "'does not exist.");
                }
                
                // books are stored as 1-based indexes
                point.steps.add(bookIdx + 1);
            } else {
                // A non-numeric chapter or verse throws NumberFormatException.
                int step = Integer.parseInt(steps[i]);                
                point.steps.add(step);
            }
        }
        return point;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The steps list is new, but the book list is shared.
        return copy();
    }
    
    /**
     * Copies this 
     * @return The new SFIPoint
     */
    public SFIPoint copy() {
        List<Integer> newSteps = new ArrayList<Integer>(this.steps);
        return new SFIPoint(newSteps, bookNames);
    }
    
    /**
     * Pad this point 0xFF bytes until it's 3 levels.
     * @return padded point
     */
    public SFIPoint pad() {
        // Mutates and returns this, filling missing levels with 255 up to three: steps [5, 1]
        // become [5, 1, 255].
        if (depth() < 3) {
            steps.add(255);
            pad();
        }
        return this;
    }    
    
    private int compareTo(SFIPoint another) {
        long w1 = weight();
        long w2 = another.weight();
        // Subtracting in long avoids overflow; the result is reduced to -1, 0 or 1.
        long d = w1 - w2;
        if (d == 0) {
            return 0;
        }
        return d < 0 ? -1 : 1;
    }

    private int compareTo(SFIRange another) {
        // A point's order against a range is the negation of the range's order against the point.
        return -another.compareTo(this);
    }

    private boolean contains(SFIPoint p) {
        int minimumSteps = Math.min(steps.size(), p.steps.size());
        // This contains p when it is no deeper and both agree on its levels: /Matthew/1 contains
        // /Matthew/1/3 but not the reverse.
        return steps.size() <= p.steps.size() && weight(minimumSteps) == p.weight(minimumSteps);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SFIPoint sfiPoint = (SFIPoint) o;

        // The book list is part of equality and of the hash, so equal steps under different lists
        // differ.
        if (!bookNames.equals(sfiPoint.bookNames)) return false;
        if (!steps.equals(sfiPoint.steps)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = steps.hashCode();
        result = 31 * result + bookNames.hashCode();
        return result;
    }

    @Override
    public int compareTo(SFI another) {
        // Any SFI that is not a point is cast to SFIRange.
        return another instanceof SFIPoint ? compareTo((SFIPoint) another) : compareTo((SFIRange) another);
    }

    @Override
    public String toString() {
        String output;
        
        if (depth() > 0) {
            output = SFI_PREFIX + SLASH + bookNames.get(steps.get(0) - 1);
            for (int i = 1; i < steps.size(); i++) {
                output += SLASH + String.valueOf(steps.get(i));
            }
            output += SFI_SUFFIX;
        } else {
            output = EMPTY_SFI_POINT_STRING;
        }
        return output;
    }

    @Override
    public int depth() {
        return steps.size();
    }

    @Override
    public SFIPoint toDepth(int depth) {
        // Returns this, not a copy, when not shallower; otherwise the new point shares a subList
        // view of these steps.
        if (depth >= depth()) {
            return this;
        }
        return new SFIPoint(steps.subList(0, depth), bookNames);
    }

    /**
     * Weight calculation. Always treats this as 3 levels.
     * @return The weight - e.g. step 0 is the highest order (most significant), step 2 is the least significant
     */
    public long weight() {
        return weight(3);
    }

    private long weight(int maxSteps) {
        long weight = 0;

        for (int i = 1; i <= maxSteps; i++) {
            if (i <= steps.size()) {
                int step = steps.get(i - 1);
                // Each step takes 8 bits, step 0 highest: [2, 3, 4] gives 2<<16 + 3<<8 + 4 =
                // 131844. Levels stay distinct only while each step is at most 255, the pad value.
                weight += (long) (step << ((maxSteps - i) * 8));
            }
        }

        return weight;
    }

    @Override
    public SFIPoint asEndingPoint() {
        // Copies so callers such as pad may mutate the result.
        return copy();
    }

    @Override
    public SFIPoint asStartingPoint() {
        return copy();
    }

    /**
     * Get step at position.
     * @param i Step
     * @return Step at the ith position. (0 is highest, 2 lowest).
     */
    public int getStep(int i) {
        return steps.get(i);
    }

    /**
     * Set the step.
     * @param index Position of the step (0 is highest, 2 lowest).
     * @param value The step value
     */
    public void setStep(int index, int value) {
        steps.set(index, value);
    }
    
    public List<String> getBookNames() {
        return bookNames;
    }

}
