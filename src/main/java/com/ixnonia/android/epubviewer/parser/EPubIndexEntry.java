package com.ixnonia.android.epubviewer.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single relationship (entry) in a ePub index.
 */
public class EPubIndexEntry {
    /**
     * A node in an index tree. Parent links point up, and the depth is the number of ancestors.
     */
    private Object mKey;
    private Object mValue;
    private String mPath;
    private String mTextHint;
    private int mDepth;
    private EPubIndexEntry mParent;
    private List<EPubIndexEntry> mChildEntries;

    /**
     * A new entry has placeholder Object key and value, an empty path and text hint, no parent,
     * and depth 0.
     */
    public EPubIndexEntry() {
        setKey(new Object());
        setValue(new Object());
        setPath("");
        setTextHint("");
        mParent = null;
        mChildEntries = new ArrayList<EPubIndexEntry>();
        setDepth(calculateDepth());
    }

    public EPubIndexEntry(Object key, Object value) {
        this();
        setKey(key);
        setValue(value);
    }

    /**
     * Counts the ancestors. For example, an entry under a chapter that sits under a root has depth
     * 2.
     */
    private int calculateDepth() {
        int depth = 0;
        EPubIndexEntry parent = mParent;

        while (parent != null) {
            parent = parent.getParent();
            depth++;
        }

        return depth;
    }

    /**
     * This does not set the child's parent or depth, so call setParent on the child as well.
     */
    public void addChildEntry(EPubIndexEntry entry) {
        mChildEntries.add(entry);
    }

    public List<EPubIndexEntry> getChildEntries() {
        return mChildEntries;
    }

    public void clearChildEntries() {
        mChildEntries.clear();
    }

    /**
     * Returns the key of this entry.
     *
     * @return the key of this entry.
     */
    public Object getKey() {
        return mKey;
    }

    /**
     * Sets the key of this entry.
     *
     * @param key The key of this entry.
     */
    public void setKey(Object key) {
        mKey = key;
    }

    /**
     * Returns the value of this entry.
     *
     * @return the value of this entry.
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * Sets the value of this entry.
     *
     * @param value The value of this entry.
     */
    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Returns the path property of this entry.
     *
     * @return the path property of this entry.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Sets the path property of this entry.
     *
     * @param path The path property of this entry.
     */
    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Returns the text hint property of this entry.
     *
     * @return the text hint property of this entry.
     */
    public String getTextHint() {
        return mTextHint;
    }

    /**
     * Sets the text hint property of this entry.
     *
     * @param textHint The text hint property of this entry.
     */
    public void setTextHint(String textHint) {
        mTextHint = textHint;
    }

    /**
     * Returns the depth property of this entry.
     *
     * @return the depth property of this entry.
     */
    public int getDepth() {
        return mDepth;
    }

    /**
     * Sets the depth property of this entry.
     *
     * @param depth The depth property of this entry.
     */
    public void setDepth(int depth) {
        mDepth = depth;
    }

    /**
     * Returns the parent entry of this entry.
     *
     * @return the parent entry of this entry.
     */
    public EPubIndexEntry getParent() {
        return mParent;
    }

    /**
     * Sets the parent of this entry.
     *
     * @param parent The parent of this entry.
     */
    public void setParent(EPubIndexEntry parent) {
        // Depth is fixed when the parent is set. If an ancestor's parent changes later, its
        // descendants keep their old depth.
        mParent = parent;
        
        // Depth is counted by walking up through the parents
        setDepth(calculateDepth());
    }
}
