/*
 * Shows a single preferences fragment, built from the extra that the starting intent carries, and
 * finishes when the action bar's home button is pressed. Every other menu item goes to the
 * superclass.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import android.app.Fragment;
import android.view.MenuItem;

import com.ixnonia.android.biblereaderplatform.SingleFragmentActivity;

/**
 * Hosts the preferences screen. The Bibles offered as default come in the "default_bibles" extra.
 */
public class DefaultPreferencesActivity extends SingleFragmentActivity {

    private static final String DEFAULT_BIBLES = "default_bibles";

    @Override
    protected Fragment getDefaultFragment() {
        // getSerializableExtra returns null when the extra is missing, and that null goes to the
        // fragment unchanged.
        return DefaultPreferencesFragment.newInstance(getIntent().getSerializableExtra(DEFAULT_BIBLES));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:        // Respond to the Action Bar's Up/Home button
                // finish closes this screen instead of going up to a parent activity.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
