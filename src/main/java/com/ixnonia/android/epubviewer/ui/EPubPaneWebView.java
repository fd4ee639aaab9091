/*
 * WebView for a reader pane: it keeps the spine index and initial location, moves to a location by
 * its wrapped type through page JavaScript or a computed scroll offset, and turns double taps and
 * horizontal flings into listener calls. A GestureDetector sees each touch before the WebView
 * does. After the base class loads its required scripts, the spine index is sent to the page, so
 * setSpineIndex has to be called before content loads.
 */
package com.ixnonia.android.epubviewer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;

import java.io.Serializable;

public class EPubPaneWebView extends EPubWebView {

	private static final String TAG = EPubPaneWebView.class.getSimpleName();

	private Location initialLocation;
	private int spineIndex;
	private GestureDetector mGestureDetector;
	private EPubPaneWebViewListener mEPubPaneWebViewListener;

	enum Direction {
		NONE, UP, DOWN, LEFT, RIGHT,
	}

	enum PageLocation {
		TOP, BOTTOM
	}

	/**
	 * Serializable wrapper around one location of any kind (PageLocation, CFI, SFI or a passage id
	 * string), so a target can be carried inside fragment properties; serializing fails at runtime
	 * if the held value is not Serializable.
	 */
	public static class Location<T extends Object> implements
			Serializable {

		private T t;

		public Location() {
		}

		public Location(T t) {
			set(t);
		}

		public void set(T t) {
			this.t = t;
		}

		public T get() {
			return t;
		}
	}

	public static interface EPubPaneWebViewListener extends
			EPubWebView.EPubWebViewListener {
		public void changePages(Direction direction);

		public void showHideToolbars();
	}

	@SuppressLint("AddJavascriptInterface")
	public EPubPaneWebView(Context context, AttributeSet attrs,
			EPubPaneWebViewListener l) {
		super(context, attrs, l);

		// Kept as the pane listener type for the gesture callbacks; the base class also receives
		// it.
		mEPubPaneWebViewListener = l;

		mGestureDetector = new GestureDetector(context,
				new EPubWebViewGestureListener());
	}

	public int getSpineIndex() {
		return spineIndex;
	}

	public void setSpineIndex(int spineIndex) {
		this.spineIndex = spineIndex;
	}

	public Location getInitialLocation() {
		return initialLocation;
	}

	public void setInitialLocation(Location initialLocation) {
		this.initialLocation = initialLocation;
	}

	public void goTo(CFI cfi) {
		// The CFI text is escaped for a single-quoted JavaScript literal before it is passed to
		// the page's scrollToCFI.
		String script = "scrollToCFI('" + EPubJavascriptHelper.forSingleQuotedLiteral(cfi.toString()) + "');";
		loadJavascript(script);
	}

	public void goTo(SFI sfi) {
		return;
	}

	public void goTo(String passageId) {
		if (Utils.isNullOrEmpty(passageId))
			return;

		// The passage id becomes an element-id selector, and scrollIntoView(true) aligns that
		// element with the top of the view.
		String script = "$('#" + passageId + "')[0].scrollIntoView(true);";
		loadJavascript(script);
	}

	public void goTo(PageLocation location) {
		if (location == PageLocation.TOP) {
			scrollTo(0, 0);
		} else if (location == PageLocation.BOTTOM) {
			// Scaled content height minus view height gives the last scroll position; for example
			// scale 1.5, content 2000 and height 1200 give 3000 - 1200 = 1800, while content
			// shorter than the view gives a negative offset that is clamped to 0.
			int offset = (int) Math.floor(getCurrentScale()
					* getContentHeight()) - getHeight();
			if (offset < 0) {
				offset = 0;
			}

			scrollTo(0, offset);
		}
	}

	public void goTo(Location location) {
		// If null, default to top
		if (location == null || location.get() == null) {
			// A null wrapper or an empty one scrolls to the top.
			goTo(PageLocation.TOP);
			return;
		}

		// Dispatches on the runtime type of the held value; any other type does nothing.
		if (location.get() instanceof PageLocation) {
			goTo((PageLocation) location.get());
		} else if (location.get() instanceof CFI) {
			goTo((CFI) location.get());
		} else if (location.get() instanceof SFI) {
			goTo((SFI) location.get());
		} else if (location.get() instanceof String) {
			goTo((String) location.get());
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Double taps and qualifying flings are consumed here and never reach the WebView; all
		// other touches fall through to super for scrolling and selection.
		return mGestureDetector.onTouchEvent(event) ||
			super.onTouchEvent(event);
	}

	private class EPubWebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

		private final String TAG = EPubWebViewGestureListener.class
				.getSimpleName();

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "Double tap on WebView");
			if (mEPubPaneWebViewListener != null) {
				mEPubPaneWebViewListener.showHideToolbars();
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Mostly horizontal flings change the page
			final float xThreshold = 10;
			final float yThreshold = 15;

			float maxVelocityX = ViewConfiguration.get(getContext())
					.getScaledMaximumFlingVelocity();
			// Both velocities are expressed as a percentage of the platform maximum fling
			// velocity; with a maximum of 8000 px/s, velocityX -1200 gives -15 (above 10) and
			// velocityY 400 gives 5 (below 15), so the fling counts as horizontal and turns the
			// page LEFT.
			float relativeVelocityX = velocityX / maxVelocityX * 100;
			float relativeVelocityY = velocityY / maxVelocityX * 100;

			if (Math.abs(relativeVelocityX) > xThreshold
					&& Math.abs(relativeVelocityY) < yThreshold) {
				// Negative X velocity means the finger moved leftward.
				if (velocityX < 0) {
					mEPubPaneWebViewListener.changePages(Direction.LEFT);
				} else {
					mEPubPaneWebViewListener.changePages(Direction.RIGHT);
				}

				return true;
			}

			return false;
		}
	}

	@Override
	public void loadRequiredJavascript() {
		super.loadRequiredJavascript();
		// The page's CFIs carry its spine step, and it learns it here, before the CSS is sent.
		loadJavascript("setSpineIndex(" + spineIndex + ");");
	}
}
