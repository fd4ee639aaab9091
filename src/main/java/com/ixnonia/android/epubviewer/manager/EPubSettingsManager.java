/*
 * Holds the reader's font size and scripture mode in one lazily created, process-wide instance,
 * starting at MEDIUM and PUBLISHER. Callers fetch it with getInstance and read or change the
 * settings through its getters and setters.
 */
package com.ixnonia.android.epubviewer.manager;

public class EPubSettingsManager {

    private static volatile EPubSettingsManager sInstance;
    private FontSize fontSize = FontSize.MEDIUM;
    private ScriptureMode scriptureMode = ScriptureMode.PUBLISHER;

    private EPubSettingsManager() {
        // Seal constructor
    }

    /**
     * The volatile field and the second null check inside the lock make threads that race here all
     * get the same single instance.
     */
    public static EPubSettingsManager getInstance() {
        if (sInstance == null) {
            synchronized (EPubSettingsManager.class) {
                if (sInstance == null) {
                    sInstance = new EPubSettingsManager();
                }
            }
        }
        return sInstance;
    }

    public FontSize getFontSize() {
        return fontSize;
    }

    public void setFontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    public ScriptureMode getScriptureMode() {
        return scriptureMode;
    }

    public void setScriptureMode(ScriptureMode scriptureMode) {
        this.scriptureMode = scriptureMode;
    }

    public enum FontSize {
        XXSMALL,
        XSMALL,
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        XXLARGE
    }

    public enum ScriptureMode {
        VERSE,
        PARAGRAPH,
        PUBLISHER
    }
}
