/*
 * Value object listing which features a hosted EPub view may enable, plus optional classes to
 * target for search and for up navigation. It is built once through one of the public constructors
 * and afterwards only read through getters. Serializing it also writes the option set and the two
 * Class references.
 */
package com.ixnonia.android.epubviewer.ui;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the support options for the current EPub view. These options are used when hosting the EPubView. When this object is passed to the
 * view certain functionality is enabled or disabled.
 */
public class EPubViewSupportOptions implements Serializable {

    /**
     * The list of the support options for the current EPub view. Be sure to add the support option to this list
     * if it is created.
     */
    private Set<SupportOption> mSupportOptions = new HashSet<>();

    /**
     * The search action designed to let the main app know when a search has occurred
     */
    private String mSearchAction = "";

    /**
     * The target class that is to receive the search intent
     */
    private Class<?> mSearchTarget;

    /**
     * Destination class for up navigation; stays null when the options-only constructor is used.
     */
    private Class<?> mUpNavigationTarget;

    /**
     * Don't instantiate this default constructor. Instead use the constructors with the parameters
     */
    private EPubViewSupportOptions() {}

    /**
     * This sets all of the support options for the current EPub view. No search target is provided so don't support search
     * @param options The support options based on the SupportOption enum
     */
    public EPubViewSupportOptions(SupportOption... options) {
        // The private constructor only runs the field initializers, so the set starts empty and
        // the search action as an empty string.
        this();
        // The set drops duplicates, so passing the same option twice stores it once, and passing
        // no options leaves the set empty.
        mSupportOptions.addAll(Arrays.asList(options));
    }

    /**
     * Sets the search target and up navigation target alongside each support option.
     * @param searchTarget The search target to receive search intents
     * @param upNavigationTarget The target of up navigation
     * @param options The support options based on the SupportOption enum
     */
    public EPubViewSupportOptions(Class<?> searchTarget, Class<?> upNavigationTarget, SupportOption... options) {
        // Chains through the options constructor first, so the set is filled before the targets
        // are assigned; either target may be null.
        this(options);
        this.mSearchTarget = searchTarget;
        this.mUpNavigationTarget = upNavigationTarget;
    }

    /**
     * Gets the current search action assigned to the EPub view
     * @return The search action
     */
    public String getSearchAction() {
        return mSearchAction;
    }

    /**
     * Get all of the support options for this EPub view
     * @return A set of support options
     */
    public Set<SupportOption> getSupportOptions() {
        // Returns the stored set itself, not a copy, so changes a caller makes to it change these
        // options.
        return mSupportOptions;
    }

    /**
     * Gets the search target. If null then no search target was assigned or search was disabled
     * @return The search target class
     */
    public Class<?> getSearchTarget() {
        return mSearchTarget;
    }

    /**
     * Get the target to which up navigation should be directed
     *
     * @return The up navigation target. This may be null
     */
    public Class<?> getUpNavigationTarget(){
        return mUpNavigationTarget;
    }

    /**
     * The support options for the current EPub view.
     */
    public enum SupportOption {
        /**
         * Java serializes enum constants by name, so renaming a constant breaks reading options
         * that were serialized with the old name.
         */
        HAS_FULL_TEXT_SEARCH_SUPPORT, HAS_ANNOTATION_SUPPORT, HAS_ANNOTATION_NAVIGATION_SUPPORT, HAS_UP_NAVIGATION_SUPPORT
    }

}
