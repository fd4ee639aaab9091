/*
 * Common base for book, chapter and verse locations written as sfi(...) strings, holding the
 * shared constants, the default book list and the parsing entry points. parse sends any string
 * with a comma to SFIRange.parse and the rest to SFIPoint.parse; both strip the wrapper through
 * parsePath, and SFIPoint.parse maps the first path step to a 1-based index in the book list. The
 * mutable static default list is shared by every point built without an explicit list, so changes
 * to it affect all of them. toCanonicalizedString and its helper turn a point, or the two ends of
 * a range, back into readable text.
 */
package com.ixnonia.android.epublican.epub.sfi;

import com.ixnonia.android.epublican.epub.cfi.CFIException;
import com.ixnonia.android.epublican.epub.index.Spatial;
import com.ixnonia.android.epublican.epub.index.SpatialFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SFI superclass.
 * This provides a common API for SFIPoint and SFIRange.
 * 
 * SFIS are normally strings - you can use a comma separated string to create a range.
 * 
 * sfi(/Matthew/1,/2,/3)
 * sfi(/Matthew/1,/2/6,/3/6)
 * sfi(/Matthew/1/3,/2,/3)
 * 
 */
public abstract class SFI extends Spatial<SFI> implements Serializable {
    public static final String SFI_PREFIX = "sfi(";
    public static final String SFI_SUFFIX = ")";
    public static final String SLASH = "/";
    public static final String A_COMMA = ",";
    public static final String EMPTY = "";
    
    /**
     * Group 1 captures everything between "sfi(" and the last ")" because .* is greedy; parsePath
     * reads that group.
     */
    public static final String SFI_PATTERN = "sfi\\((.*)\\)";
    public static final Pattern PATTERN = Pattern.compile(SFI_PATTERN);
    
    /**
     * Order matters: a book's position plus one is the number stored as a point's first step, so
     * reordering or inserting entries changes what existing numeric steps mean.
     */
    public static final List<String> DEFAULT_BOOKS_OF_BIBLE = new ArrayList<String>();
    static {
        DEFAULT_BOOKS_OF_BIBLE.add("Genesis");
        DEFAULT_BOOKS_OF_BIBLE.add("Exodus");
        DEFAULT_BOOKS_OF_BIBLE.add("Leviticus");
        DEFAULT_BOOKS_OF_BIBLE.add("Numbers");
        DEFAULT_BOOKS_OF_BIBLE.add("Deuteronomy");
        DEFAULT_BOOKS_OF_BIBLE.add("Joshua");
        DEFAULT_BOOKS_OF_BIBLE.add("Judges");
        DEFAULT_BOOKS_OF_BIBLE.add("Ruth");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Samuel");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Samuel");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Kings");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Kings");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Chronicles");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Chronicles");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Esdras");
        DEFAULT_BOOKS_OF_BIBLE.add("Ezra");
        DEFAULT_BOOKS_OF_BIBLE.add("Nehemiah");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Esdras");
        DEFAULT_BOOKS_OF_BIBLE.add("3 Esdras");
        DEFAULT_BOOKS_OF_BIBLE.add("4 Esdras");
        DEFAULT_BOOKS_OF_BIBLE.add("Tobit");
        DEFAULT_BOOKS_OF_BIBLE.add("Judith");
        DEFAULT_BOOKS_OF_BIBLE.add("Esther");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Maccabees");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Maccabees");
        DEFAULT_BOOKS_OF_BIBLE.add("3 Maccabees");
        DEFAULT_BOOKS_OF_BIBLE.add("4 Maccabees");
        DEFAULT_BOOKS_OF_BIBLE.add("Job");
        DEFAULT_BOOKS_OF_BIBLE.add("Psalm");
        DEFAULT_BOOKS_OF_BIBLE.add("Psalm 151");
        DEFAULT_BOOKS_OF_BIBLE.add("Prayer of Manasseh");
        DEFAULT_BOOKS_OF_BIBLE.add("Proverbs");
        DEFAULT_BOOKS_OF_BIBLE.add("Ecclesiastes");
        DEFAULT_BOOKS_OF_BIBLE.add("Song of Songs");
        DEFAULT_BOOKS_OF_BIBLE.add("Wisdom of Solomon");
        DEFAULT_BOOKS_OF_BIBLE.add("Sirach");
        DEFAULT_BOOKS_OF_BIBLE.add("Isaiah");
        DEFAULT_BOOKS_OF_BIBLE.add("Jeremiah");
        DEFAULT_BOOKS_OF_BIBLE.add("Lamentations");
        DEFAULT_BOOKS_OF_BIBLE.add("Baruch");
        DEFAULT_BOOKS_OF_BIBLE.add("Letter of Jeremiah");
        DEFAULT_BOOKS_OF_BIBLE.add("Ezekiel");
        DEFAULT_BOOKS_OF_BIBLE.add("Daniel");
        DEFAULT_BOOKS_OF_BIBLE.add("Hosea");
        DEFAULT_BOOKS_OF_BIBLE.add("Joel");
        DEFAULT_BOOKS_OF_BIBLE.add("Amos");
        DEFAULT_BOOKS_OF_BIBLE.add("Obadiah");
        DEFAULT_BOOKS_OF_BIBLE.add("Jonah");
        DEFAULT_BOOKS_OF_BIBLE.add("Micah");
        DEFAULT_BOOKS_OF_BIBLE.add("Nahum");
        DEFAULT_BOOKS_OF_BIBLE.add("Habakkuk");
        DEFAULT_BOOKS_OF_BIBLE.add("Zephaniah");
        DEFAULT_BOOKS_OF_BIBLE.add("Haggai");
        DEFAULT_BOOKS_OF_BIBLE.add("Zechariah");
        DEFAULT_BOOKS_OF_BIBLE.add("Malachi");
        DEFAULT_BOOKS_OF_BIBLE.add("Matthew");
        DEFAULT_BOOKS_OF_BIBLE.add("Mark");
        DEFAULT_BOOKS_OF_BIBLE.add("Luke");
        DEFAULT_BOOKS_OF_BIBLE.add("John");
        DEFAULT_BOOKS_OF_BIBLE.add("Acts");
        DEFAULT_BOOKS_OF_BIBLE.add("Romans");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Corinthians");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Corinthians");
        DEFAULT_BOOKS_OF_BIBLE.add("Galatians");
        DEFAULT_BOOKS_OF_BIBLE.add("Ephesians");
        DEFAULT_BOOKS_OF_BIBLE.add("Philippians");
        DEFAULT_BOOKS_OF_BIBLE.add("Colossians");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Thessalonians");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Thessalonians");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Timothy");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Timothy");
        DEFAULT_BOOKS_OF_BIBLE.add("Titus");
        DEFAULT_BOOKS_OF_BIBLE.add("Philemon");
        DEFAULT_BOOKS_OF_BIBLE.add("Hebrews");
        DEFAULT_BOOKS_OF_BIBLE.add("James");
        DEFAULT_BOOKS_OF_BIBLE.add("1 Peter");
        DEFAULT_BOOKS_OF_BIBLE.add("2 Peter");
        DEFAULT_BOOKS_OF_BIBLE.add("1 John");
        DEFAULT_BOOKS_OF_BIBLE.add("2 John");
        DEFAULT_BOOKS_OF_BIBLE.add("3 John");
        DEFAULT_BOOKS_OF_BIBLE.add("Jude");
        DEFAULT_BOOKS_OF_BIBLE.add("Revelation");
    }

    /**
     * Create an SFI, which may be a point or a range, from a sfi spec()
     * 
     * @param sfiString The SFI path
     * @param books The list of books
     * @return SFI
     */
    public static SFI parse(String sfiString, List<String> books) {
        // A comma anywhere selects the range form, e.g. sfi(/Matthew/1,/2,/3).
        if (sfiString.contains(",")) {
            return SFIRange.parse(sfiString, books);
        } else {
            return SFIPoint.parse(sfiString, books);
        }
    }
    
    /**
     * Parse an SFI.
     * @param sfiString The string of an SFI
     * @return SFI The SFI
     */
    public static SFI parse(String sfiString) {
        // Book names are matched with indexOf, so they must equal an entry exactly, including case
        // and spacing such as "1 Samuel".
        return SFI.parse(sfiString, DEFAULT_BOOKS_OF_BIBLE);
    }

    /**
     * Parses the path portion of an SFI (e.g. from `sfi(/place/depths)`, it will return `/place/depths`.
     * @param sfiFullPath The string to be parsed
     * @return The path portion of the SFI
     */
    public static String parsePath(String sfiFullPath) {
        String sfiString = sfiFullPath;
        
        Matcher m = PATTERN.matcher(sfiString);
        // find searches anywhere in the input; with no match the string is returned unchanged, so
        // a bare path like "/Matthew/1" is accepted too.
        if (m.find()) {
            sfiString = m.group(1);
        }
        return sfiString;
    }

    @Override
    public SFI asInfinitelyDeepEndPoint() {
        // Both subclasses return a copy from asEndingPoint, so the padding below changes only that
        // copy.
        SFIPoint p = (SFIPoint) asEndingPoint();
        // pad appends 255 until there are three steps, e.g. /Matthew/5 becomes book, 5, 255, which
        // outweighs every verse of chapter 5 below 255.
        return p.pad();
    }

    /**
     * Return a factory for SFIs
     * @return The factory
     */
    public static SpatialFactory<SFI> factory() {
        return new SpatialFactory<SFI>() {
            @Override
            public SFI create(String in) throws CFIException {
                // Bad input surfaces from the parse methods as IllegalArgumentException, or
                // NumberFormatException for a non-numeric step, rather than as the declared
                // exception.
                return SFI.parse(in);
            }
        };        
    }
    
    /**
     * Return a factory for SFIs
     * @param booknames The list of books
     * @return The factory
     */
    public static SpatialFactory<SFI> factory(final List<String> booknames) {
        return new SpatialFactory<SFI>() {
            @Override
            public SFI create(String in) throws CFIException {
                // The list is captured by reference, so later changes to it affect every parse
                // made through this factory.
                return SFI.parse(in, booknames);
            }
        };        
    }
    
    @Override
    public String toSpec() {
        String oToString = toString();
        
        // A range keeps the exact text it was parsed from, which lacks the wrapper when it was
        // given as a bare path; point strings always carry the prefix.
        if (oToString.startsWith(SFI_PREFIX)) {
            return oToString;
        }
        return SFI_PREFIX + oToString + SFI_SUFFIX;        
    }
    
    /**
     * Produce a canonical presentation of the SFI, e.g. "Book 1:2" or "Book 1:2-3".
     * 
     * @return String
     */
    public String toCanonicalizedString() {
        // right stays null for a point, so its components are all empty and nothing follows a
        // dash.
        SFIPoint left = null, right = null;
        if (this instanceof SFIPoint) {
            left = (SFIPoint) this;
        } else if (this instanceof SFIRange) {
            SFIRange r = (SFIRange) this;
            left = r.getStart();
            right = r.getEnd();
        }
        
        List<String> leftComponents = getComponents(left);
        List<String> rightComponents = getComponents(right);
        
        StringBuilder sb = new StringBuilder();
        StringBuilder rightSb = new StringBuilder();
        String representation = EMPTY;
        boolean seenDifference = false;
        // Walks book, chapter and verse in turn; getComponents pads both lists to three entries so
        // each index exists.
        for (int i = 0; i < 3; i++) {
            String leftComponent = leftComponents.get(i);
            String rightComponent = rightComponents.get(i);
            
            if (leftComponent.length() > 0) {
                sb.append(leftComponent);
                
                // A separator is added only when the next component exists, so "Matthew" alone
                // gets no trailing space and "Matthew 5" no colon.
                if (i == 0 && leftComponents.get(1).length() > 0) { 
                    sb.append(" "); 
                } else if (i == 1 && leftComponents.get(2).length() > 0) {
                    sb.append(":");
                }
            }
            // Once a component differs, every later right component is printed too: /Matthew/1/5
            // to /Matthew/2/3 gives "Matthew 1:5-2:3", while /Matthew/1/2 to /Matthew/1/3 gives
            // "Matthew 1:2-3".
            if (!seenDifference) {
                seenDifference = !leftComponent.equals(rightComponent);
            }
            
            if (rightComponent.length() > 0 && seenDifference) {
                rightSb.append(rightComponent);
                
                if (i == 0 && rightComponents.get(1).length() > 0) {
                    rightSb.append(" ");
                } else if (i == 1 && rightComponents.get(2).length() > 0) {
                    rightSb.append(":");
                }
            }
            
            // Rebuilt on every pass; the value after the third component is the result.
            if (rightSb.length() == 0) {
                representation = sb.toString();
            } else {
                representation = sb.toString() + "-" + rightSb.toString();
            }
        }
        
        return representation;
    }
    
    private List<String> getComponents(SFIPoint location) {
        List<String> components = new ArrayList<String>(3);
        
        // A null location, as for the right side of a point, or a point with no steps adds nothing
        // before padding.
        if (location != null && location.depth() > 0) {
            // Step 0 is a 1-based book index, hence the minus one, looked up in the point's own
            // book list rather than the default one.
            components.add(location.getBookNames().get(location.getStep(0) - 1));
            
            for (int i = 1; i < location.depth(); i++) {
                components.add(String.valueOf(location.getStep(i)));
            }
        }
        
        // pad missing components with empty strings
        for (int i = components.size(); i < 3; i++) {
            components.add(EMPTY);
        }
        
        return components;
    }
}
