/*
 * Hosts a single fragment. onCreate inflates getLayoutResId, then adds the fragment from
 * createFragment to fragmentContainer only when none is there, so a fragment restored after
 * recreation is kept rather than added twice.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.ixnonia.android.epubviewer.R;

public abstract class SingleFragmentActivity extends Activity {

	protected abstract Fragment createFragment();

	/**
	 * An override must return a layout that contains a view with id fragmentContainer.
	 */
	protected int getLayoutResId() { return R.layout.activity_fragment; }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());

		final FragmentManager fm = getFragmentManager();
		final Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

		if (fragment == null) {
			final Fragment newFragment = createFragment();
			fm.beginTransaction().add(R.id.fragmentContainer, newFragment).commit();
		}

	}

}
