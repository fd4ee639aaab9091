/*
 * Models a table-of-contents node with a display hint, a target href, a parent link and a child
 * list. Unlike IndexEntry, depth counts every ancestor, so a root is 0 and its children are 1, and
 * the value is fixed when setParent runs. setChildren swaps in a list without updating the
 * children's parent links.
 */
package com.ixnonia.android.epubviewer.epublican;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an entry in a book's table of contents.
 */
public class TOCEntry implements Serializable {

    private final String hint;
    private final String href;
    private int depth = 0;
    private TOCEntry parent = null;
    /**
     * Starts empty, so getChildren returns null only if setChildren was given null.
     */
    private List<TOCEntry> children = new ArrayList<TOCEntry>();

    public TOCEntry(String hint, String href) {
        this.hint = hint;
        this.href = href;
    }

    public String getHint() {
        return hint;
    }

    public String getHref() {
        return href;
    }

    public TOCEntry getParent() {
        return parent;
    }

    public void setParent(TOCEntry parent) {
        this.parent = parent;
        depth = calculateDepth();
    }

    public List<TOCEntry> getChildren() {
        return children;
    }

    public void setChildren(List<TOCEntry> children) {
        this.children = children;
    }

    public int getDepth() {
        return depth;
    }

    private int calculateDepth() {
        int depth = 0;
        TOCEntry parent = this.parent;
        while (parent != null) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }

    @Override
    public int hashCode() {
        // Uses the same href and hint that equals compares, alongside depth, so equal entries
        // always hash alike.
        return href.hashCode() * 31 + hint.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof TOCEntry)) return false;

        TOCEntry that = (TOCEntry) o;
        if (!this.href.equals(that.href) ||
                !this.hint.equals(that.hint) ||
                this.depth != that.depth) {
            return false;
        }
        return true;
    }

}
