package com.ixnonia.android.epubviewer.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.ixnonia.android.epubviewer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The navigation object manages the stack of elements to be navigated
 * including the ViewAnimator running the the navigation animations
 *
 * @param <T>	the type of the object to manage navigation.
 */
public class NavigationAnimator<T extends Serializable> {

	private static final int SLIDE_IN_LEFT = R.anim.slide_in_left;
	private static final int SLIDE_OUT_LEFT = R.anim.slide_out_left;
	private static final int SLIDE_IN_RIGHT = R.anim.slide_in_right;
	private static final int SLIDE_OUT_RIGHT = R.anim.slide_out_right;
	private ViewAnimator mAnimator;
	private Context mContext;
	/**
	 * Parallel to the animator's children: push adds the entry's layout as a child, and pop
	 * removes the current child. The last entry matches the view on screen.
	 */
	private List<NavigationEntry> mNavigationHistory = new ArrayList<NavigationEntry>();

	/**
	 * Private no-args constructor
	 */
	@SuppressWarnings("unused")
	private NavigationAnimator() {}

	/**
	 * Creates an instance of a NavigationAnimator.
	 *
	 * The context is required to create the default Android animations
	 * The ViewAnimator is required since the XML declared animations
	 * need to be set on it before animating in or out elements.
	 * @param context Context
	 * @param animator ViewAnimator the animator that is inflating the nav stack of views
	 */
	public NavigationAnimator(Context context, ViewAnimator animator) {
		this();
		mContext = context;
		mAnimator = animator;
	}

	/**
	 * Pops the current item from the navigation history and animates the
	 * previous one in if the history has more entries than the one that
	 * will be popped.
	 */
	@SuppressWarnings("rawtypes")
	public void pop() {

		// The root entry is never popped. With one or zero entries this does nothing.
		if (mNavigationHistory.size() > 1) {
			popEntryFromHistory();
			animatePop();
		}
	}

	/**
	 * Pushes an entry onto the navigation history and animates it into view.
	 * @param entry NavigationEntry the entry to push onto the stack.
	 */
	public void push(NavigationEntry entry) {
		mNavigationHistory.add(entry);
		animatePush(entry);
	}

	/**
	 * @return the number of entries in the navigation history
	 */
	public int getNavigationHistorySize() {
		return mNavigationHistory.size();
	}

	/**
	 * Gets the entry that is currently last on the stack and is showing to the user.
	 * @return the entry that was pushed onto the stack.
	 */
	@SuppressWarnings("unchecked")
	public T getCurrentEntryItem() {
		// Returns null when the history is empty.
		return (mNavigationHistory.size() > 0 ? (T) mNavigationHistory.get(mNavigationHistory.size() - 1).getEntry() : null);
	}

	/**
	 * pop the item from the history before animating it off screen.
	 * @return the popped entry, or null if the history is empty
	 */
	private NavigationEntry popEntryFromHistory() {

		NavigationEntry navigationEntry = null;

		if (mNavigationHistory.size() > 0) {
			navigationEntry = mNavigationHistory.get(mNavigationHistory.size() - 1);
			mNavigationHistory.remove(mNavigationHistory.size() - 1);
		}

		return navigationEntry;
	}

	/**
	 * sets the appropriate animations for popping.
	 */
	private void animatePop() {
		// This is the reverse of push: the previous view slides in from the left and the current
		// one leaves to the right.
		mAnimator.setInAnimation(AnimationUtils.loadAnimation(mContext, SLIDE_IN_LEFT));
		mAnimator.setOutAnimation(AnimationUtils.loadAnimation(mContext, SLIDE_OUT_RIGHT));
		// The current view is captured before showPrevious, so it can be removed afterwards. This
		// keeps the child count equal to the history size.
		final View child = mAnimator.getCurrentView();
		mAnimator.showPrevious();
		mAnimator.removeView(child);
	}

	/**
	 * sets the appropriate animations for pushing.
	 * @param entry NavigationEntry
	 */
	private void animatePush(NavigationEntry entry) {
		mAnimator.setInAnimation(AnimationUtils.loadAnimation(mContext, SLIDE_IN_RIGHT));
		mAnimator.setOutAnimation(AnimationUtils.loadAnimation(mContext, SLIDE_OUT_LEFT));
		// addView appends at the end, so showNext reaches the new child only while the current
		// view is the last child.
		mAnimator.addView(entry.getLayout());
		mAnimator.showNext();

	}
}
