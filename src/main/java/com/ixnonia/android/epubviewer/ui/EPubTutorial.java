/*
 * Shows a one-time gesture tutorial over the viewer's layout. onCreate checks a flag in the
 * default shared preferences, marks it as seen, hides every tutorial view and reveals the first
 * step. Each later call to nextStage reveals one more group of views, leaving the earlier ones
 * visible, until the call after the last group closes the activity. When the tutorial was already
 * seen, the stage is set past the end, so the first nextStage call finishes at once.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixnonia.android.epubviewer.R;

/**
 * Activity to show the basics of the EPub Viewer. This shows interactions on an epub page that are possible such as the long touch or swipe,
 * walking the user through the process step by step.
 */
public class EPubTutorial extends Activity {

    // Flag to go through the course of the tutorial
    private int stage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_tutorial);

        // Setup the preferences to see if we need to show the tutorial
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Show the tutorial if it is the first time the user has opened the tutorial
        if (prefs.getBoolean("first tutorial", true)) {
            // Record that the tutorial was shown
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is written before any step is shown, so leaving the tutorial halfway still
            // counts as seen; apply() saves in the background.
            editor.putBoolean("first tutorial", false);
            editor.apply();

            // Prep the tutorial
            hideAllParts();
            stage = 0;

            // Begin at the first step
            nextStage(null);
        }

        // Don't show the tutorial because it has already been seen before
        else {
            // Hide the tutorial hint
            findViewById(R.id.tutorial_hint).setVisibility(View.INVISIBLE);
            // Any stage above 3 reaches the default branch, so the next nextStage call finishes
            // the activity without showing a step.
            stage = 5;
        }
    }


    /**
     * This simulates the walkthrough of the pieces of the tutorial
     * @param view The view that triggered the next stage; may be null
     */
    public void nextStage(View view) {
        // Trace: onCreate calls this at stage 0, revealing the double-tap views and the hint, and
        // stage becomes 1. Calls at 1, 2 and 3 add the long-press help, then the swipe-left views,
        // then the swipe-right views, and the call at 4 finishes. The view argument is ignored, so
        // null works as well as a clicked view.
        switch (stage) {

            case 0:
                findViewById(R.id.double_tap_text).setVisibility(View.VISIBLE);
                findViewById(R.id.double_tap_image).setVisibility(View.VISIBLE);
                findViewById(R.id.tutorial_hint).setVisibility(View.VISIBLE);
                break;

            case 1:
                findViewById(R.id.long_press_help).setVisibility(View.VISIBLE);
                break;

            case 2:
                findViewById(R.id.swipe_left_text).setVisibility(View.VISIBLE);
                findViewById(R.id.swipe_left_image).setVisibility(View.VISIBLE);
                break;

            case 3:
                findViewById(R.id.swipe_right_text).setVisibility(View.VISIBLE);
                findViewById(R.id.swipe_right_image).setVisibility(View.VISIBLE);
                break;

            default:
                finish();
                break;
        }

        // Also runs after finish(), when the stage value no longer matters.
        stage++;
    }

    /**
     * Hides all required views
     */
    public void hideAllParts() {
        // Clears all eight views, including the hint, so that from the first step on only
        // nextStage decides what is visible.
        findViewById(R.id.double_tap_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.double_tap_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.long_press_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.swipe_left_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.swipe_left_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.swipe_right_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.swipe_right_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.tutorial_hint).setVisibility(View.INVISIBLE);
    }
}
