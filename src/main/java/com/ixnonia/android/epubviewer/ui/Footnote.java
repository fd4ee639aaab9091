/*
 * A serializable holder for one footnote: a CFI and an optional SFI locating it, plus its text,
 * title, a fetch flag and a list of scripture urls. Identity is the CFI alone: equals and hashCode
 * delegate to it, so footnotes at the same location compare equal whatever their text. Serializing
 * a Footnote also writes its CFI and SFI, so those types need to be Serializable too.
 */
package com.ixnonia.android.epubviewer.ui;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a footnote within an epub book. Contains all of the footnote link info
 */
public class Footnote implements Serializable {

    /**
     * The CFI locating the footnote
     */
    private CFI mCFI;

    /**
     * The SFI locating the footnote, if set
     */
    private SFI mSFI;

    /**
     * The actual texts that are stored in the fragment
     */
    private String mFootnoteText = "";

    /**
     * Set only through setFootnoteTitle; starts as an empty string rather than null.
     */
    private String mFootnoteTitle = "";

    /**
     * Whether the footnote should be fetched
     */
    private boolean mShouldFetch = true;

    /**
     * Only ever appended to through addScriptureURL, so duplicates are kept in insertion order.
     */
    private List<String> mScriptureURLs = new ArrayList<>();

    /**
     * Leaves mCFI null; equals and hashCode dereference it, so a CFI is needed before a footnote
     * is compared or hashed.
     */
    public Footnote(){}

    public Footnote(CFI cfi) {
        this();
        mCFI = cfi;
    }

    public Footnote(CFI cfi, boolean shouldFetch) {
        this(cfi);
        // Replaces the default of true that the field initializer set.
        mShouldFetch = shouldFetch;
    }

    public void setSFI(SFI sfi) {
        mSFI = sfi;
    }

    public SFI getSFI() {
        return mSFI;
    }

    public CFI getCFI() {
        return mCFI;
    }

    /**
     * Returns the footnote text
     * @return A string representation of the footnote
     */
    public String getFragmentText() {
        return mFootnoteText;
    }

    /**
     * Sets the footnote text
     * @param footnoteText The footnote text to set
     */
    public void setFragmentText(String footnoteText) {
        mFootnoteText = footnoteText;
    }

    public void setFootnoteTitle(String fragmentTitle) {
        mFootnoteTitle = fragmentTitle;
    }

    public String getFootnoteTitle() {
        return mFootnoteTitle;
    }

    /**
     * Defines if the footnote should be fetched
     *
     * @return Whether the fragment should be fetched
     */
    public boolean shouldFetch() {
        return mShouldFetch;
    }

    public void addScriptureURL(String scriptureURL) {
        mScriptureURLs.add(scriptureURL);
    }

    @Override
    public boolean equals(Object o) {
        // Footnotes are equal when their CFIs are equal
        if(o instanceof Footnote) {
            CFI cfi = ((Footnote) o).getCFI();
            // Consistent with hashCode below, so a HashSet or HashMap keeps one footnote per CFI;
            // the other footnote's CFI may be null, but this one's may not.
            return mCFI.equals(cfi);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mCFI.hashCode();
    }

}
