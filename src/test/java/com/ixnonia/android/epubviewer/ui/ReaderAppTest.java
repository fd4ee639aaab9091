/*
 * Base for the reader tests. It logs in, downloads and opens titles through the same taps a user
 * makes, then finds the reader's web views and plays their bridge calls. Every WebView is shadowed
 * by RecordingWebView, so a test can read all the scripts the app ran, in order. open() passes the
 * intent's properties through Java serialization and records each reader controller, and
 * closeReaders closes every one of them after each test. Helpers wait by polling with waitFor and
 * idle the main looper wherever work is posted; the configured screen is 800 by 2000 dp.
 */
package com.ixnonia.android.epubviewer.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.AccountLoginActivity;
import com.ixnonia.android.biblereaderplatform.AppTest;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.epubviewer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base of the reader's tests: opens a book from the library as a user does. Robolectric's WebView
 * loads nothing and runs no script, so a test plays the page's part through the bridge
 * (EPubJavascriptInterface) and reads the scripts the app asked the page to run.
 */
@Config(shadows = ReaderAppTest.RecordingWebView.class, qualifiers = "w800dp-h2000dp")
public abstract class ReaderAppTest extends AppTest {

    protected static final String READER = "reader@example.com";
    protected static final String READER_PASSWORD = "reader-pass1";

    /** Keeps every script the app asks a web view to run; Robolectric's own keeps the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Package-private so that tests in this package can read it through Shadow.extract; it
         * only grows for the life of the web view.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script before delegating, so the base shadow still keeps its last-script
            // value as well.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected LibraryActivity library;
    /** Drives the lifecycle of the reader that open() started last, as the system does. */
    protected ActivityController<EPubPaneContainer> readerController;
    /**
     * Every controller open() built, not just the latest, so that all of them are closed.
     */
    private final List<ActivityController<EPubPaneContainer>> readers = new ArrayList<>();

    /** Closes the readers open() started, so that none keeps its web server's port after the test. */
    @After
    public void closeReaders() {
        // Loops over every reader because a test may open several; readers built outside open()
        // are not in this list and must be closed by their test.
        for (ActivityController<EPubPaneContainer> reader : readers) {
            reader.close();
        }
    }

    /** Logs in through the library's menu and waits for the user and the title in the library. */
    protected void logIn(String username, String password, String title) {
        // Robolectric only records the started activity, so the login screen is built here by hand
        // from that intent.
        shadowOf(library).clickMenuItem(com.ixnonia.android.biblereaderplatform.R.id.ixnonia_id_login);
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(com.ixnonia.android.biblereaderplatform.R.id.login_field_username)).setText(username);
        ((EditText) login.findViewById(com.ixnonia.android.biblereaderplatform.R.id.login_field_password)).setText(password);
        login.findViewById(com.ixnonia.android.biblereaderplatform.R.id.account_button_submit).performClick();
        // Returns once LoginManager reports a user and, through tile(), once the title is in the
        // grid.
        waitFor("the login", () -> LoginManager.getInstance().getLoggedInUser() != null);
        tile(title);
    }

    /** Downloads the title through its details dialog (just once over the mobile network). */
    protected void download(String title, String contentId) {
        tile(title).findViewById(com.ixnonia.android.biblereaderplatform.R.id.volume_info).performClick();
        // The price button opens a confirmation, which the positive button accepts.
        ShadowDialog.getLatestDialog().findViewById(com.ixnonia.android.biblereaderplatform.R.id.product_details_price).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second alert appears only after the main looper runs, so idle comes before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits until the record for the content id reports COMPLETED.
        waitFor(title + " to download", () -> LocalEPubManager.getInstance().getRecordForContentId(contentId)
                .getDownloadState() == LocalEPubRecord.DownloadState.COMPLETED);
    }

    /** Taps the title's tile and starts the reader with the intent the library sends. */
    protected EPubPaneContainer open(String title) {
        tile(title).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        // Swaps the properties for a serialized copy, so the reader gets what a device would
        // deliver and a Context held by them fails the test.
        intent.putExtra(EPubPaneContainer.ACTIVITY_PROPERTIES, copy(intent.getSerializableExtra(EPubPaneContainer.ACTIVITY_PROPERTIES)));
        readerController = Robolectric.buildActivity(EPubPaneContainer.class, intent).setup();
        readers.add(readerController);
        return readerController.get();
    }

    /**
     * The system's part: an extra leaves the process serialized. On a device a Context is not
     * Serializable (Robolectric's are), so one reachable from the extra fails here as it would there.
     */
    private static Serializable copy(Serializable extra) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Anonymous stream whose initializer turns on replaceObject, so every object written
            // passes through the check below.
            new ObjectOutputStream(bytes) {
                {
                    enableReplaceObject(true);
                }

                @Override
                protected Object replaceObject(Object object) throws IOException {
                    // Every object in the extra's graph reaches this check before it is written,
                    // so a Context at any depth fails.
                    if (object instanceof Context) {
                        throw new NotSerializableException(object.getClass().getName());
                    }
                    return object;
                }
            }.writeObject(extra);
            // Reading the bytes back yields a copy that shares no objects with the original.
            return (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Any failure, the NotSerializableException for a Context included, becomes an
            // AssertionError so that the test fails at once.
            throw new AssertionError(e);
        }
    }

    /** The library tile of a title, once the grid shows it. */
    protected View tile(String title) {
        // One-element array so the polling lambda can hand back the view it found.
        View[] found = new View[1];
        waitFor(title + " in the library", () -> {
            // Idles 20 ms per poll, letting the grid lay out and bind new tiles between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A tile must carry a ProductView tag, have a click listener and show exactly this
            // title.
            found[0] = findView(library.findViewById(com.ixnonia.android.biblereaderplatform.R.id.library_grid),
                    view -> view.getTag() instanceof ProductView && view.hasOnClickListeners() && title.equals(((TextView)
                            view.findViewById(com.ixnonia.android.biblereaderplatform.R.id.volume_title)).getText().toString()));
            return found[0] != null;
        });
        return found[0];
    }

    /** A quick horizontal swipe: -1 to the left (next chapter), 1 to the right. */
    protected static void fling(View page, int direction) {
        // Three events 10 ms apart move 300 pixels in 20 ms, fast enough to be a fling; with -1
        // the finger goes from x 500 to 200.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + 150 * direction, 500, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + 300 * direction, 500, 0));
    }

    /** The reader's web view for a spine item, once the reader has asked it to load. */
    protected static EPubPaneWebView page(EPubPaneContainer reader, int spineIndex) {
        EPubPaneWebView[] found = new EPubPaneWebView[1];
        waitFor("spine item " + spineIndex + " to load", () -> {
            ViewGroup pages = reader.findViewById(R.id.epubWebViewsFrameLayout);
            // The frame may not exist yet, hence the null check; if several pages match, the last
            // one wins.
            for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
                EPubPaneWebView page = (EPubPaneWebView) pages.getChildAt(i);
                // A page counts only once something was loaded into it, by URL or as data.
                if (page.getSpineIndex() == spineIndex && (shadowOf(page).getLastLoadedUrl() != null
                        || shadowOf(page).getLastLoadDataWithBaseURL() != null)) {
                    found[0] = page;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Plays the page's part of loading: the WebView finishes, core.js starts, then applies the CSS. */
    protected static EPubJavascriptInterface loadPage(EPubPaneWebView page) {
        // Follows the page's order: onPageFinished, then onInitialized, then onCustomCSSChanged;
        // the one-second idle runs posted and delayed work.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        EPubJavascriptInterface bridge = bridge(page);
        bridge.onInitialized();
        bridge.onCustomCSSChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return bridge;
    }

    protected static EPubJavascriptInterface bridge(EPubPaneWebView page) {
        // The name must match the one the app registers the bridge under, or this returns null.
        return (EPubJavascriptInterface) shadowOf(page).getJavascriptInterface("EPubJavascriptInterface");
    }

    /** The scripts the app asked the page to run, in order. */
    protected static List<String> scripts(EPubPaneWebView page) {
        return ((RecordingWebView) Shadow.extract(page)).scripts;
    }

    protected static String last(EPubPaneWebView page) {
        // Throws when the page has run no script.
        return scripts(page).get(scripts(page).size() - 1);
    }
}
