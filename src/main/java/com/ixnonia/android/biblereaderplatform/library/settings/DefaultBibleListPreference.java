/*
 * Shows a single-choice dialog of the Bibles that DefaultPreferencesFragment keeps in a static
 * field, and saves the chosen Bible's content id as the preference value. Each time the dialog
 * opens, onCreateDialogView rebuilds the entries (names) and entry values (content ids) from that
 * list, so both arrays and the adapter rows share indices. A row click only records its position.
 * The value is saved in onDialogClosed when OK is pressed and the change listener accepts it.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.epubviewer.ui.EPubProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a List Preference where the list values are available Bibles.
 */
public class DefaultBibleListPreference extends ListPreference implements AdapterView.OnItemClickListener {
  public static final String TAG = FontSizeListPreference.class.getSimpleName();
  private int mClickedDialogEntryIndex;

  public DefaultBibleListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DefaultBibleListPreference(Context context) {
    super(context);
  }

  @Override
  protected View onCreateDialogView() {

    // The saved choice, kept when it is among the Bibles offered.
    String defaultValue = getPersistedString("");

    // Set only by DefaultPreferencesFragment.onCreate. The list must be non-null and non-empty,
    // since its first entry may be checked.
    List<EPubProduct> bibles = DefaultPreferencesFragment.getDefaultBibles();

    // Both lists follow the order of bibles, so index i names and identifies the same Bible.
    List<CharSequence> entries = new ArrayList<>();
    List<CharSequence> entryValues = new ArrayList<>();

    for (EPubProduct bible : bibles) {
      entries.add(bible.getName());
      entryValues.add(bible.getParser().getContentId());
    }

    // These must be set before findIndexOfValue below, which searches the entry values.
    setEntries(entries.toArray(new CharSequence[entries.size()]));
    setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

    View v = View.inflate(getContext(), R.layout.list_preference_dialog, null);

    ListView lv = (ListView) v.findViewById(android.R.id.list);
    // The adapter gets the same list, so row positions match entry value indices.
    lv.setAdapter(new FontSettingsAdapter(getContext(), bibles));
    lv.setOnItemClickListener(this);
    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // When the saved choice is not offered the first Bible's row is checked, and OK saves it.
    if (entryValues.contains(defaultValue)) {
      // If the saved id is the second Bible's content id, findIndexOfValue returns 1 and row 1 is
      // checked.
      lv.setItemChecked(findIndexOfValue(defaultValue), true);
    } else {
      lv.setItemChecked(0, true);
    }

    return v;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

    // This falls back to ListPreference's own dialog when there are no entries; in
    // DialogPreference this runs after onCreateDialogView, which has set them.
    if (getEntries() == null || getEntryValues() == null) {
      super.onPrepareDialogBuilder(builder);
      return;
    }

    // The first Bible when the value is not among the entry values, as its row is checked.
    mClickedDialogEntryIndex = Math.max(findIndexOfValue(getValue()), 0);

    // With this preference as the listener, the DialogPreference click handling records OK, so
    // onDialogClosed receives true; the null negative button leaves no cancel button.
    builder.setPositiveButton("OK", this);
    builder.setNegativeButton(null, null);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Only the position is recorded here, so nothing is saved until OK closes the dialog.
    mClickedDialogEntryIndex = position;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult && mClickedDialogEntryIndex >= 0 &&
        getEntryValues() != null) {
      String value = getEntryValues()[mClickedDialogEntryIndex].toString();
      // If the change listener returns false, the value is not stored.
      if (callChangeListener(value)) {
        setValue(value);
      }
    }
  }

  /**
   * Fills each row with the Bible's name from the list passed in.
   */
  private class FontSettingsAdapter extends ArrayAdapter<EPubProduct> {
    private Context context;

    public FontSettingsAdapter(Context context, List<EPubProduct> bibles) {
      super(context, R.layout.list_preference_item, bibles);

      this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View rowView = convertView;

      if (rowView == null) {
        // The cast needs the preference's context to be an Activity.
        LayoutInflater inflator = ((Activity) context).getLayoutInflater();
        rowView = inflator.inflate(R.layout.list_preference_item, null);
      }

      EPubProduct bible = getItem(position);
      CheckedTextView textView = (CheckedTextView) rowView.findViewById(R.id.listPreferenceText);
      textView.setText(bible.getName());

      return rowView;
    }
  }
}
