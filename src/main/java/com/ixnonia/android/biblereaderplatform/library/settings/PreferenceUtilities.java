package com.ixnonia.android.biblereaderplatform.library.settings;

import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;

/**
 * Utility class for transforming preference strings into their actual values.
 */
public class PreferenceUtilities {
  /**
   * Gets the actual Bible display mode from a stored preference string.
   *
   * @param prefString the stored preference string
   * @return The Bible display mode
   */
  public static EPubSettingsManager.ScriptureMode getBibleModeFromString(String prefString) {
    // Constant-first equals accepts null. Null or any unrecognised string gives PUBLISHER, the
    // same as "publisher".
    if ("verse".equals(prefString)) {
      return EPubSettingsManager.ScriptureMode.VERSE;
    } else if ("paragraph".equals(prefString)) {
      return EPubSettingsManager.ScriptureMode.PARAGRAPH;
    } else if ("publisher".equals(prefString)) {
      return EPubSettingsManager.ScriptureMode.PUBLISHER;
    } else {
      return EPubSettingsManager.ScriptureMode.PUBLISHER;
    }
  }

  /**
   * Gets the actual Bible font size from a stored preference string.
   *
   * @param prefString the stored preference string
   * @return The Bible font size
   */
  public static EPubSettingsManager.FontSize getFontSizeFromString(String prefString) {
    // MEDIUM is returned for null or any code other than the seven below. Matching is
    // case-sensitive, so "M" also gives MEDIUM.
    EPubSettingsManager.FontSize fontSize = EPubSettingsManager.FontSize.MEDIUM;
    if ("xxs".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.XXSMALL;
    } else if ("xs".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.XSMALL;
    } else if ("s".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.SMALL;
    } else if ("m".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.MEDIUM;
    } else if ("l".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.LARGE;
    } else if ("xl".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.XLARGE;
    } else if ("xxl".equals(prefString)) {
      fontSize = EPubSettingsManager.FontSize.XXLARGE;
    }

    return fontSize;
  }
}
