package com.ixnonia.android.epubviewer.ui;

import android.widget.LinearLayout;

import java.io.Serializable;

/**
 * A container for an entry in the NavigatoinHistory
 */
public class NavigationEntry<T extends Serializable> {
	private LinearLayout mLayout;
	private T mEntry;


	/**
	 * Creates an instance of a NavigationEntry
	 * @param layout the layout to be shown
	 * @param entry the entry representing the layout
	 */
	public NavigationEntry(final LinearLayout layout, final T entry) {
		mEntry = entry;
		mLayout = layout;
	}

	/**
	 * Returns the entry associated with this object
	 * @return the entry that this represents.
	 */
	public T getEntry() {
		return mEntry;
	}

	/**
	 * Gets the layout to be shown.
	 * @return the layout to be shown
	 */
	public LinearLayout getLayout() {
		return mLayout;
	}
}
