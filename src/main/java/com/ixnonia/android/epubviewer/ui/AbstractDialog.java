/*
 * Base for dialog fragments that build a title-less Dialog from the subclass's layout, size its
 * window as fractions of the display and turn off background dimming. Results skip the activity:
 * they are delivered straight to the target fragment's onActivityResult, with each map entry added
 * as an Intent extra.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.ixnonia.android.epubviewer.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDialog extends DialogFragment implements Serializable {

	protected abstract int getContentView();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(getContentView());
		
		final Window window = dialog.getWindow();
		
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		
		Display display = (getActivity()).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		TypedValue typedValue = new TypedValue();
		// The dimension resources are read as raw floats holding fractions. For example, a
		// 1200-pixel-wide display with 0.8 gives a window width of 960.
		getResources().getValue(R.dimen.dialog_width_percent, typedValue, true);
		
		float percent = typedValue.getFloat();
		
		getResources().getValue(R.dimen.dialog_height_percent, typedValue, true);
		
		float heightPercent = typedValue.getFloat();
		layoutParams.width = (int) ((float)size.x * percent);
		layoutParams.height = (int) ((float)size.y * heightPercent);
		// Dimming is cleared here, so a subclass that wants it must set the flag again after
		// calling super.
		layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(layoutParams);
		
		return dialog;
	}
	
	/**
	 * Wraps a single key and value into a one-entry map for the map overload.
	 */
	protected void sendResult(int resultCode, String key, Serializable object) {
		Map<String, Serializable> map = new HashMap<String, Serializable>(1);
		map.put(key, object);
		sendResult(resultCode, map);
	}
	
	protected void sendResult(int resultCode, final Map<String, Serializable> map) {
		// Without a target fragment the result is dropped silently.
		if (getTargetFragment() == null) {
			return;
		}
		
		Intent i = new Intent();
		Set<String> set = map.keySet();
		for (String key : set) {
			i.putExtra(key, map.get(key));
		}
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
	}
	
}
