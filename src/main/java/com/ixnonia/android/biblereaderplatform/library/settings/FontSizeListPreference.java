/*
 * Shows a single-choice dialog in which each font size label is drawn at a text size that matches
 * its stored value, and saves the value picked. The dialog has no OK button. A row click records
 * its position, acts as a positive click and dismisses the dialog, so onDialogClosed receives true
 * and stores the entry value at that position if the change listener allows it. Entries and entry
 * values are not set here and must line up by index.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;

/**
 * Creates a List Preference where the list values have their display font size adjusted.
 */
public class FontSizeListPreference extends ListPreference implements AdapterView.OnItemClickListener {
  public static final String TAG = FontSizeListPreference.class.getSimpleName();
  private int mClickedDialogEntryIndex;

  public FontSizeListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FontSizeListPreference(Context context) {
    super(context);
  }

  @Override
  protected View onCreateDialogView() {
    View v = View.inflate(getContext(), R.layout.list_preference_dialog, null);

    ListView lv = (ListView) v.findViewById(android.R.id.list);
    // Rows show the entry labels, while the stored values are used only to choose each row's size.
    lv.setAdapter(new FontSettingsAdapter(getContext(), getEntries()));
    lv.setOnItemClickListener(this);
    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // This checks the row of the current value, found by its index in the entry values.
    lv.setItemChecked(findIndexOfValue(getValue()), true);

    return v;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

    if (getEntries() == null || getEntryValues() == null) {
      super.onPrepareDialogBuilder(builder);
      return;
    }

    // This starts at the current value's index; a row click replaces it.
    mClickedDialogEntryIndex = findIndexOfValue(getValue());

    // Removing the positive button leaves a row click as the only way to save.
    builder.setPositiveButton(null, null);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    mClickedDialogEntryIndex = position;

    // The positive click is recorded before dismiss, so the dismissal reports a positive result to
    // onDialogClosed.
    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    getDialog().dismiss();
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult && mClickedDialogEntryIndex >= 0 &&
        getEntryValues() != null) {
      // For example, clicking row 2 stores entry value 2.
      String value = getEntryValues()[mClickedDialogEntryIndex].toString();
      if (callChangeListener(value)) {
        setValue(value);
      }
    }
  }

  private class FontSettingsAdapter extends ArrayAdapter<CharSequence> {
    private Context context;

    public FontSettingsAdapter(Context context, CharSequence[] objects) {
      super(context, R.layout.list_preference_item, objects);

      this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View rowView = convertView;

      if (rowView == null) {
        LayoutInflater inflator = ((Activity) context).getLayoutInflater();
        rowView = inflator.inflate(R.layout.list_preference_item, null);
      }

      CheckedTextView textView = (CheckedTextView) rowView.findViewById(R.id.listPreferenceText);
      textView.setText(getItem(position).toString());

      // The row's entry value sets its size; for example, "l" gives LARGE, drawn at 16 sp, since
      // setTextSize(float) uses scaled pixels.
      EPubSettingsManager.FontSize size = PreferenceUtilities.getFontSizeFromString(getEntryValues()[position].toString());
      switch (size) {
        case XXSMALL:
          textView.setTextSize(8);
          break;
        case XSMALL:
          textView.setTextSize(10);
          break;
        case SMALL:
          textView.setTextSize(12);
          break;
        case MEDIUM:
          textView.setTextSize(14);
          break;
        case LARGE:
          textView.setTextSize(16);
          break;
        case XLARGE:
          textView.setTextSize(18);
          break;
        case XXLARGE:
          textView.setTextSize(20);
          break;
        // Any other size is drawn at the MEDIUM size of 14.
        default:
          textView.setTextSize(14);
      }

      return rowView;
    }
  }
}
