/*
 * Logs a user in before each test, opens DefaultPreferencesActivity from the library's settings
 * menu, and changes preferences through tap and pick. These helpers click rows of the
 * PreferenceFragment's list and then its dialogs, and idle the main looper after each click so the
 * queued callbacks have run before anything is asserted. The tests then read the stored values
 * from the shared prefs field. They also check how the reader settings manager, the mobile
 * download prompt and the tutorial flag respond to those values. In both the preferences screen
 * and the empty-list case, row 0 of the default Bible list maps to PLAIN_ENGLISH_BIBLE and row 1
 * maps to SAMPLE_STUDY_BIBLE.
 */
package com.ixnonia.android.biblereaderplatform.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnonia.android.biblereaderplatform.AppTest;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.library.LibraryVolumeAdapter;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.user.model.User;
import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;
import com.ixnonia.android.epubviewer.ui.ActivityProperties;
import com.ixnonia.android.epubviewer.ui.EPubFragmentProperties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The settings job of the library menu: the preferences screen, and the values it stores as the
 * reader, downloads and the tutorial read them.
 */
public class SettingsTest extends AppTest {

    private static final String SAMPLE_STUDY_BIBLE = "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15";
    private static final String PLAIN_ENGLISH_BIBLE = "4D9342AC-CB3F-41F7-B8D0-40489156F653";

    /**
     * The app's default SharedPreferences. It is set again before each test and is where every
     * preference below is checked.
     */
    private SharedPreferences prefs;

    /** A reader who owns both Bibles, logged in earlier. */
    @Before
    public void logIn() {
        // Saving a user record before any activity starts puts the library in its logged-in state.
        User user = new User();
        user.setId("U-1001");
        LoginManager.getInstance().saveUserRecord(user);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void preferencesScreen() {
        LibraryActivity library = startLibrary();
        Activity settings = openSettings(library);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragmentContainer);

        // From the asserts below: row 4 of font size stores "l", row 0 of Bible mode stores
        // "verse", and row 1 of the default Bible stores SAMPLE_STUDY_BIBLE.
        pick(screen, R.string.font_size_preference, 4);
        pick(screen, R.string.bible_mode_preference, 0);
        pick(screen, R.string.default_bible_preference, 1);
        // Each tap flips a checkbox preference: mobile downloads goes from off to on, and the
        // tutorial flag goes from on to off.
        tap(screen, R.string.allow_mobile_downloads);
        tap(screen, R.string.tutorial_state);

        // Each read uses a fallback opposite to the expected value, so a key that was never
        // written fails the assert.
        assertEquals("l", prefs.getString(app.getString(R.string.font_size_preference), null));
        assertEquals("verse", prefs.getString(app.getString(R.string.bible_mode_preference), null));
        assertEquals(SAMPLE_STUDY_BIBLE, prefs.getString(app.getString(R.string.default_bible_preference), null));
        assertTrue(prefs.getBoolean(app.getString(R.string.allow_mobile_downloads), false));
        assertFalse(prefs.getBoolean(app.getString(R.string.tutorial_state), true));

        // Opening the Bible list again shows the saved choice and keeps it when backed out of.
        tap(screen, R.string.default_bible_preference);
        AlertDialog bibles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is checked because that is the row the pick above saved.
        assertEquals(1, ((ListView) bibles.findViewById(android.R.id.list)).getCheckedItemPosition());
        bibles.cancel();
        // Idling runs the cancel callbacks, so a save made on cancel would already show in the
        // assert below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SAMPLE_STUDY_BIBLE, prefs.getString(app.getString(R.string.default_bible_preference), null));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsReachTheReaderDownloadsAndTutorial() {
        LibraryActivity library = startLibrary();
        // A connected mobile network as the active one makes a download ask for confirmation
        // first.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        download(library, "200003");
        AlertDialog mobile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download over mobile network?", shadowOf(mobile).getTitle().toString());
        // Declining leaves the title undownloaded, so the later download must start fresh.
        mobile.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Activity settings = openSettings(library);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        pick(screen, R.string.font_size_preference, 4);
        pick(screen, R.string.bible_mode_preference, 0);
        // Row 0 stores PLAIN_ENGLISH_BIBLE, which the reader's default Bible must then carry.
        pick(screen, R.string.default_bible_preference, 0);
        tap(screen, R.string.allow_mobile_downloads);
        tap(screen, R.string.tutorial_state);

        // Robolectric only records the reader intent, and its activity_properties extra holds the
        // fragment properties that are checked here.
        library.onProductClick(tile(library, "200003"));
        Intent reader = shadowOf(library).getNextStartedActivity();
        EPubFragmentProperties book = ((ActivityProperties) reader.getSerializableExtra("activity_properties"))
                .getFragmentProperties().get(0);
        assertEquals(PLAIN_ENGLISH_BIBLE, book.getDefaultBibleProduct().getParser().getContentId());
        // Font size row 4 gives LARGE and Bible mode row 0 gives VERSE, which shows the settings
        // manager reads the saved values.
        assertEquals(EPubSettingsManager.FontSize.LARGE, EPubSettingsManager.getInstance().getFontSize());
        assertEquals(EPubSettingsManager.ScriptureMode.VERSE, EPubSettingsManager.getInstance().getScriptureMode());

        // With mobile downloads now on, the latest dialog must not be the mobile prompt.
        download(library, "200003");
        assertNotEquals("Download over mobile network?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        waitFor("the download", () -> LocalEPubManager.getInstance().getRecordForContentId(book.getMainProduct().getParser()
                .getContentId()).getDownloadState() == LocalEPubRecord.DownloadState.COMPLETED);

        // EPubPaneFragment.hideLoadingView shows the tutorial only while this reads true.
        assertFalse(prefs.getBoolean(app.getString(R.string.tutorial_state), true));
    }

    /**
     * The menu click only records an intent, so the activity is built from that intent and idled
     * until its fragment is attached.
     */
    private static Activity openSettings(LibraryActivity library) {
        shadowOf(library).clickMenuItem(R.id.library_menu_settings);
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(DefaultPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(DefaultPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the preference with this key in the settings list. */
    private static void tap(PreferenceFragment screen, int key) {
        // The row is matched by identity against the exact Preference object, with the row
        // position also used as the item id. A key with no row ends in an AssertionError.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        Object preference = screen.findPreference(screen.getString(key));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + screen.getString(key));
    }

    /** Opens a list preference and picks a row; the default Bible list needs its OK button too. */
    private static void pick(PreferenceFragment screen, int key, int row) {
        tap(screen, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List preferences show their rows through getListView. The default Bible dialog has none,
        // so its list is found by android.R.id.list instead.
        ListView rows = dialog.getListView() != null ? dialog.getListView() : (ListView) dialog.findViewById(android.R.id.list);
        rows.performItemClick(null, row, row);
        // The other lists save on the row click itself. The default Bible list saves only on OK,
        // as the last test shows.
        if (key == R.string.default_bible_preference) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library tile of a title, as the grid gets it from its adapter. */
    private static View tile(LibraryActivity library, String lin) {
        LibraryVolumeAdapter adapter = LibraryManager.getInstance().getLibraryAdapter();
        // Tiles are built fresh from the adapter with the grid as their parent, and each tile's
        // tag holds its ProductView.
        ViewGroup grid = (ViewGroup) library.findViewById(R.id.library_grid);
        // The loop ends only on a match, so the title must already be in the library.
        for (int i = 0; ; i++) {
            View tile = adapter.getView(i, null, grid);
            if (lin.equals(((ProductView) tile.getTag()).product.getLin())) {
                return tile;
            }
        }
    }

    /** Opens the title's details from its tile, taps Download and confirms. */
    private static void download(LibraryActivity library, String lin) {
        library.onInfoClick(tile(library, lin).findViewById(R.id.volume_info));
        // In the details dialog, the price view starts the download and the positive button
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.product_details_price).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bibleListSavesNothingUntilItsOkButton() {
        PreferenceFragment screen = (PreferenceFragment) openSettings(startLibrary()).getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        String key = app.getString(R.string.default_bible_preference);

        tap(screen, R.string.default_bible_preference);
        AlertDialog bibles = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing saved yet, the dialog shows row 0 as checked.
        assertEquals(0, ((ListView) bibles.findViewById(android.R.id.list)).getCheckedItemPosition());
        bibles.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(key));

        tap(screen, R.string.default_bible_preference);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLAIN_ENGLISH_BIBLE, prefs.getString(key, null));
    }
}
