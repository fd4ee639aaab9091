/*
 * Shows the general preference screen from the preferences XML resource and passes the Bibles
 * given to newInstance on to DefaultBibleListPreference. newInstance puts the list in the
 * arguments bundle, and onCreate copies it into a static field that getDefaultBibles returns. The
 * field is shared by all instances and holds the list of the fragment created most recently.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.epubviewer.ui.EPubProduct;

import java.io.Serializable;
import java.util.List;

/**
 * The general preferences UI.
 */
public class DefaultPreferencesFragment extends PreferenceFragment {

  private static final String DEFAULT_BIBLES = "default_bibles";
  private static List<EPubProduct> defaultBibles;

  /**
   * Called when the fragment is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // This is an unchecked cast and needs the arguments that newInstance sets.
    defaultBibles = (List<EPubProduct>) getArguments().getSerializable(DEFAULT_BIBLES);

    addPreferencesFromResource(R.xml.preferences);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  public static List<EPubProduct> getDefaultBibles() {
    return defaultBibles;
  }

  public static DefaultPreferencesFragment newInstance(Serializable defaultBibles) {
    Bundle bundle = new Bundle();
    // The value must be a List of EPubProduct for the cast in onCreate to hold.
    bundle.putSerializable(DEFAULT_BIBLES, defaultBibles);

    DefaultPreferencesFragment fragment = new DefaultPreferencesFragment();
    fragment.setArguments(bundle);

    return fragment;
  }
}
