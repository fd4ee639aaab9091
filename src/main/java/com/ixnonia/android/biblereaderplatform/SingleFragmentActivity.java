/*
 * Hosts one fragment in a container view, adding a subclass-supplied fragment only when the
 * container is still empty.
 */
package com.ixnonia.android.biblereaderplatform;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public abstract class SingleFragmentActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar is null when the theme provides none.
		if (null != getActionBar())
		{
			getActionBar().setHomeButtonEnabled(true);
		}

        setContentView(getLayoutResId());

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        // After recreation the fragment manager restores the old fragment, so adding another would
        // duplicate it.
        if (fragment == null) {
        	fragment = getDefaultFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
	}
	
	protected abstract Fragment getDefaultFragment();
	
	/**
	 * An overriding layout must still contain the fragmentContainer view.
	 */
	protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }
}
