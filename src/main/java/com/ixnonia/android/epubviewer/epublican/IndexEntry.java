/*
 * Builds a generic tree of key/value nodes with a text hint, where each node links to its parent
 * and keeps a list of children. To attach a node, a caller adds it to the parent's getChildren
 * list and also calls setParent, because neither step does the other. Depth is computed when
 * setParent runs, from the ancestor chain as it stands at that moment.
 */
package com.ixnonia.android.epubviewer.epublican;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a node in an index tree.
 *
 */
public class IndexEntry<K, V> implements Serializable {
    private final K key;
    private final V value;
    private String hint = "";
    private int depth = 0;
    private IndexEntry<K, V> parent = null;
    private List<IndexEntry<K, V>> children = null;

    public IndexEntry(K key, V value, String hint) {
        this.key = key;
        this.value = value;
        this.hint = hint;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public IndexEntry<K, V> getParent() {
        return parent;
    }

    public void setParent(IndexEntry<K, V> parent) {
        this.parent = parent;
        // Worked example: with root R, child A and grandchild B, A's depth is 0 and B's is 1.
        depth = calculateDepth();
    }

    public List<IndexEntry<K, V>> getChildren() {
        // The list is created on first access and returned live, so adding to it changes this
        // node's children.
        lazyLoadChildren();
        return children;
    }

    public int getDepth() {
        return depth;
    }

    // Counts ancestors starting from the grandparent, so the root's direct children have depth 0.
    private int calculateDepth() {
        int depth = 0;
        if (parent != null) {
            IndexEntry<K, V> parent = this.parent.getParent();
            while (parent != null) {
                depth++;
                parent = parent.getParent();
            }
        }
        return depth;
    }

    public int size() {
        lazyLoadChildren();
        // Counts descendants only, not this node: two children, one of them holding three, gives 2
        // + 3 = 5.
        int size = children.size();
        for (IndexEntry<K, V> child : children) {
            size += child.size();
        }
        return size;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexEntry that = (IndexEntry) o;
        // Hint and parent are ignored, but depth is compared, so equal keys and values at
        // different depths differ.
        if (!key.equals(that.key) ||
                !value.equals(that.value) ||
                depth != that.depth) {
            return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////// Private Methods //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private void lazyLoadChildren() {
        if (children == null) {
            children = new ArrayList<IndexEntry<K, V>>();
        }
    }

}
