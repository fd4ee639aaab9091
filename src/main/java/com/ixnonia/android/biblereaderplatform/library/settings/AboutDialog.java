/*
 * Builds the about box as a plain untitled dialog in place of the fragment's default one. It sizes
 * the window to fractions of the screen width and height read from dimension resources, turns off
 * the dimming behind it, and shows the app's version name and code read from the package manager.
 * If that lookup fails, the error is logged and only the label is shown.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.R;

import java.io.Serializable;

public class AboutDialog extends DialogFragment implements Serializable {

  private static final String TAG = AboutDialog.class.getSimpleName();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    super.onCreateDialog(savedInstanceState);

    Dialog aboutDialog = new Dialog(getActivity());
    // setup the window
    aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // set the layout
    aboutDialog.setContentView(R.layout.about_dialog);

    final Window window = aboutDialog.getWindow();

    WindowManager.LayoutParams params = window.getAttributes();

    // get the width and height of the screen in pixels
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // get the proportions to set the dialog size
    TypedValue value = new TypedValue();

    // The dimension is read as a raw float fraction, so it must be stored as a float resource, not
    // as a size in dp or px.
    getResources().getValue(R.dimen.dialog_width_percent, value, true);
    float widthPercent = value.getFloat();

    getResources().getValue(R.dimen.dialog_height_percent, value, true);
    float heightPercent = value.getFloat();

    // set the dialog size
    params.width = (int) (size.x * widthPercent);
    // For example, a fraction of 0.8 on a screen 1080 pixels wide gives a width of 864; the cast
    // drops the fraction of a pixel.
    params.height = (int) (size.y * heightPercent);

    // remove the dim
    params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

    // The edited params take effect only once they are written back to the window.
    window.setAttributes(params);

    String version = "Version: ";
    try {
      PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      // The text reads as the label, the version name, and then the version code in parentheses.
      version += packageInfo.versionName + " (" + packageInfo.versionCode + ")";
    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
      Log.e(TAG, "", e);
    }

    // This lookup works only after setContentView, since the view comes from the about_dialog
    // layout.
    TextView versionText = (TextView) aboutDialog.findViewById(R.id.versionTextView);
    versionText.setText(version);

    return aboutDialog;
  }
}
