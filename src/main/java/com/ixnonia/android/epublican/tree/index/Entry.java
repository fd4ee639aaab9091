package com.ixnonia.android.epublican.tree.index;

import com.ixnonia.android.epublican.epub.index.Spatial;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * An entry in a spatial index (multitree). The multitree is represented by a parent and a sorted set of children. Entries with no parents (or null parents)
 * are roots.
 */
public class Entry<K extends Spatial<K>, V extends Spatial<V>> implements Comparable<Entry<K, V>> {
    // The parent entry (if there is one)
    private Entry<K, V> parent = null;
    // The children (if any)
    private final TreeSet<Entry<K, V>> children = new TreeSet<Entry<K, V>>();
    // Human-readable hint
    private String hint = "";

    // The relationship key/value of this entry.
    private final K key;
    private final V value;

    /**
     * The root is built with a null key, value and hint. Other entries need a non-null key and
     * value for ordering and equality.
     */
    public Entry(K key, V value, String hint) {
        this.key = key;
        this.value = value;
        this.hint = hint;
    }

    public Set<Entry<K, V>> children() {
        return Collections.unmodifiableSet(this.children);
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

    public Boolean isLeaf() {
        return this.children.isEmpty();
    }

    /**
     * The TreeSet matches by compareTo, so any entry with an equal key and value is removed, not
     * only this instance.
     */
    public void removeChild(Entry<K, V> child) {
        this.children.remove(child);
    }

    /**
     * Add an entry into this tree. The entry is inserted at the bottom of the tree.
     *
     * @param other
     *            the new entry.
     */
    public void add(Entry<K, V> other) {
        // If an existing child contains the new entry, delegate the insertion to that child.
        Iterator<Entry<K, V>> potentialChildren = children.headSet(other, true).descendingIterator();
        // Only children that sort at or before the new entry are tried, nearest first. The first
        // whose key contains it takes the insertion.
        while (potentialChildren.hasNext()) {
            Entry<K, V> next = potentialChildren.next();
            if (next.getKey().contains(other.key)) {
                next.add(other);
                return;
            }
        }

        // Check whether this entry has a parent (not root) and
        // put the other entry above this entry if it contains it
        if (key != null && !this.contains(other)) {
            // The new entry encloses this one, so this moves under it, and the new entry takes
            // this one's place in the original parent.
            if (other.contains(this)) {
                Entry<K, V> originalParent = this.parent;
                this.setParent(other);
                other.add(this);
                originalParent.removeChild(this);
                originalParent.add(other);
            }

        } else {
            // Reached for the root, whose key is null, or when this entry's key contains the new
            // entry's key.
            other.setParent(this);
            children.add(other);
        }
    }

    /**
     * This needs a non-null key, which is why add checks key before calling it on itself.
     */
    public boolean contains(Entry<K, V> candidateChild) {
        return key.contains(candidateChild.key);
    }

    public void setParent(Entry<K, V> parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entry entry = (Entry) o;

        // The hint is ignored, so two anchors with the same key and value but different text count
        // as one entry in a TreeSet.
        if (!key.equals(entry.key)) return false;
        if (!value.equals(entry.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public int compareTo(Entry<K, V> another) {
        // Entries are ordered by key, then by value, matching equals.
        int keyResult = key.compareTo(another.key);
        if (keyResult == 0) {
            return value.compareTo(another.value);
        } else {
            return keyResult;
        }
    }

    @Override
    public String toString() {
        return "Entry{" +
                "key=" + key +
                ", value=" + value +
                '}';
    }

    /**
     * Pretty-print this entry (and its children) according to the offset (for children, which are indented).
     *
     * @param offset the offset to the text to write (used for indenting children)
     * @return the pretty-printed string.
     */
    public String stringify(String offset) {
        String result = offset + this.toString() + "\n";
        for (Entry<K, V> child : children) {
            result += child.stringify(offset + "  ");
        }
        return result;
    }

    /**
     * @return the number of nodes in this subtree, excluding self.
     */
    public int size() {
        // The count covers all descendants. On the root it gives the number of entries placed in
        // the tree.
        int result = children.size();

        for (Entry<K, V> child : children) {
            result += child.size();
        }

        return result;
    }


}
