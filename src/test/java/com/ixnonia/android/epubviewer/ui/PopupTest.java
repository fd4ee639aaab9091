/*
 * Drives the reader's footnote and scripture popups end to end. Each test starts the library, logs
 * in, opens a title and plays the page's bridge call so that the app opens a dialog. It then plays
 * the popup page's own bridge calls through loadPopup and checks what the dialog shows and where
 * its forward button leads. popup() waits for the newest dialog that holds the popup's web view.
 * loadPopup must run only after the popup has loaded something, because it hands the last loaded
 * URL back to the web client. RealBack replaces Robolectric's Back with the activity's own, so
 * fragment back stacks are popped.
 */
package com.ixnonia.android.epubviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnonia.android.epubviewer.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Issue 11: the reader's footnote and scripture reference popups, against the content API.
 */
public class PopupTest extends ReaderAppTest {

    private static final String STUDY = "Walking Through John";
    private static final String BIBLE = "Sample Study Bible";
    private static final String OTHER_BIBLE = "Plain English Bible";
    /**
     * Content ids of the two Bibles; the tests tell which translation the popup loaded by finding
     * one of these in the loaded scripture URL.
     */
    private static final String BIBLE_ID = "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15";
    private static final String OTHER_BIBLE_ID = "4D9342AC-CB3F-41F7-B8D0-40489156F653";

    @Test
    public void footnoteShowsItsTextAndScriptureAndContinuesInDefaultBible() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        EPubPaneContainer reader = open(STUDY);
        // The footnote's CFI here is a plain path, unlike the comma range used in the
        // unreadable-CFI test, so a popup is expected.
        loadPage(page(reader, 0)).onFootnoteClicked("epubcfi(/6/2!/4/20)", "1");

        Dialog dialog = popup();
        EPubWebView view = dialog.findViewById(R.id.dialog_webView);
        // A footnote arrives as data with a base URL rather than as a URL, so the wait polls the
        // last loadDataWithBaseURL call.
        waitFor("the footnote", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL footnote = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(footnote.data.contains("data-cfi=\"epubcfi(/6/2!/4/20)\"") && footnote.data.contains("logos"));
        assertEquals("Footnote 1", text(dialog.findViewById(R.id.dialogText)));
        // Reports this CFI as the popup page's place and returns the popup's bridge, which the
        // next steps use to click inside the footnote.
        EPubJavascriptInterface note = loadPopup(view, "epubcfi(/6/2!/4/20)");
        assertEquals(View.GONE, dialog.findViewById(R.id.loadingFrameLayoutDialogView).getVisibility());

        // A scripture link in the footnote shows the passage from the default Bible; Back returns.
        note.onScriptureReferenceClicked("sfi(/John/1/3)");
        shadowOf(Looper.getMainLooper()).idle();
        // The reference is URL-encoded in the path, so each slash of sfi(/John/1/3) appears as
        // %2F, and the default Bible's id picks the translation.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith(BIBLE_ID + "/scripture/sfi(%2FJohn%2F1%2F3)?versecount=0"));
        assertEquals("Continue reading in SSB", text(dialog.findViewById(R.id.forwardLocationText)));
        // Back goes to the dialog, which is expected to load the footnote again as a new call with
        // the same data; that is why identity and content are checked separately.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotSame(footnote, shadowOf(view).getLastLoadDataWithBaseURL());
        assertEquals(footnote.data, shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, dialog.findViewById(R.id.forwardLocation).getVisibility());

        // The passage is opened again so that a CFI can be reported before going forward; the
        // forward button then closes the dialog and opens the Bible there.
        note.onScriptureReferenceClicked("sfi(/John/1/3)");
        shadowOf(Looper.getMainLooper()).idle();
        loadPopup(view, "epubcfi(/6/2!/4/8)");
        dialog.findViewById(R.id.forwardLocation).performClick();
        assertFalse(dialog.isShowing());
        waitFor("the Bible's pane", () -> BIBLE.equals(text(reader.findViewById(R.id.titleTextView))));
        EPubPaneWebView bible = page(reader, 0);
        loadPage(bible);
        // The scroll call carries the reported CFI without its epubcfi( wrapper:
        // epubcfi(/6/2!/4/8) becomes '/6/2!/4/8'.
        assertTrue(scripts(bible).contains("javascript:scrollToCFI('/6/2!/4/8');"));
    }

    @Test
    public void footnoteWithUnreadableCfiOpensNoPopup() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        EPubPaneContainer reader = open(STUDY);
        // A CFI with commas is a range form; idling lets any dialog the click would open show up
        // before the check.
        loadPage(page(reader, 0)).onFootnoteClicked("epubcfi(/6/2!/4,/20,/2)", "1");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The system's Back: the activity's own code pops its fragments first; Robolectric's only finishes. */
    @Implements(Activity.class)
    public static class RealBack extends ShadowActivity {
        /**
         * The activity this shadow stands for, injected by Robolectric.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // Calls Activity.onBackPressed past this shadow, so the framework's own Back, which
            // pops fragments first, runs instead of Robolectric's finish.
            reflector(ActivityReflector.class, activity).onBackPressed();
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onBackPressed();
        }
    }

    /**
     * Needs RealBack so that reader.onBackPressed below returns to the study pane instead of
     * finishing the reader.
     */
    @Test
    @Config(shadows = RealBack.class)
    public void scriptureReferenceShowsPassageInOwnedBiblesAndContinuesInNewPane() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        EPubPaneContainer reader = open(STUDY);
        EPubPaneWebView study = page(reader, 0);
        loadPage(study).onScriptureReferenceClicked("sfi(/John/1/1)");

        Dialog dialog = popup();
        EPubWebView view = dialog.findViewById(R.id.dialog_webView);
        Spinner bibles = dialog.findViewById(R.id.dialog_dropdown);
        // Two owned Bibles are offered and the spinner starts on the default one, so selecting
        // position 0 switches to the other translation.
        assertEquals(2, bibles.getCount());
        assertEquals(BIBLE, ((EPubProduct) bibles.getSelectedItem()).getName());
        // String.valueOf turns a null URL from before the first load into "null", so the check
        // does not throw while waiting.
        waitFor("the passage", () -> String.valueOf(shadowOf(view).getLastLoadedUrl())
                .endsWith(BIBLE_ID + "/scripture/sfi(%2FJohn%2F1%2F1)?versecount=0"));
        bibles.setSelection(0);
        waitFor("the other translation", () -> shadowOf(view).getLastLoadedUrl().contains(OTHER_BIBLE_ID + "/scripture/"));
        loadPopup(view, "epubcfi(/6/2!/4/2/4)");
        // The forward label follows the translation now chosen, not the default Bible.
        assertEquals("Continue reading in PEB", text(dialog.findViewById(R.id.forwardLocationText)));
        dialog.findViewById(R.id.forwardLocation).performClick();

        waitFor("the other Bible's pane", () -> OTHER_BIBLE.equals(text(reader.findViewById(R.id.titleTextView))));
        EPubPaneWebView other = page(reader, 0);
        loadPage(other);
        assertTrue(scripts(other).contains("javascript:scrollToCFI('/6/2!/4/2/4');"));
        // The selection actions go to the pane in sight.
        reader.onAnnotationMenuItemClicked(new RoboMenuItem(R.id.annotation_menu_copy));
        assertEquals("javascript:getSelectedTextInfo('copy')", last(other));

        reader.onBackPressed();
        waitFor("the first book", () -> STUDY.equals(text(reader.findViewById(R.id.titleTextView))));
        assertEquals(View.VISIBLE, study.getVisibility());
        reader.onAnnotationMenuItemClicked(new RoboMenuItem(R.id.annotation_menu_copy));
        assertEquals("javascript:getSelectedTextInfo('copy')", last(study));
    }

    @Test
    public void passageInTheBibleReadStaysAfterResume() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, BIBLE);
        EPubPaneContainer reader = open(BIBLE);
        // When the reader already shows this Bible, going forward is expected to stay in it and
        // load spine index 1 rather than open another pane.
        loadPage(page(reader, 0)).onScriptureReferenceClicked("sfi(/John/3/16)");
        Dialog dialog = popup();
        EPubWebView view = dialog.findViewById(R.id.dialog_webView);
        waitFor("the passage", () -> shadowOf(view).getLastLoadedUrl() != null);
        loadPopup(view, "epubcfi(/6/4!/4/10)");
        dialog.findViewById(R.id.forwardLocation).performClick();

        EPubPaneWebView third = page(reader, 1);
        loadPage(third);
        assertTrue(scripts(third).contains("javascript:scrollToCFI('/6/4!/4/10');"));
        // A pause and resume must not bring the first page back into view in place of the passage.
        readerController.pause().resume();
        assertEquals(View.VISIBLE, third.getVisibility());
    }

    @Test
    public void continuingBeforeThePassageIsKnownStillOpensTheBible() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        EPubPaneContainer reader = open(STUDY);
        loadPage(page(reader, 0)).onScriptureReferenceClicked("sfi(/John/1/1)");
        // Forward is pressed before any CFI has been reported, so the Bible must open without a
        // place to scroll to and still hide its loading overlay.
        popup().findViewById(R.id.forwardLocation).performClick();

        waitFor("the Bible's pane", () -> BIBLE.equals(text(reader.findViewById(R.id.titleTextView))));
        loadPage(page(reader, 0));
        assertEquals(View.GONE, reader.findViewById(R.id.loadingFrameLayoutDialogView).getVisibility());
    }

    /** The popup the reader opened last, once it is showing. */
    private static Dialog popup() {
        // A dialog counts only once it carries the popup's web view; a plain getLatestDialog check
        // could return some other dialog.
        waitFor("the popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webView) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Plays the popup page's part: it loads, core.js starts and reports the CFI of what it shows. */
    private static EPubJavascriptInterface loadPopup(EPubWebView view, String shownCfi) {
        // Hands the client whatever URL was loaded last; for a footnote loaded as data this may be
        // null.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        EPubJavascriptInterface page = (EPubJavascriptInterface) shadowOf(view).getJavascriptInterface("EPubJavascriptInterface");
        page.onInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        // The app is expected to ask for the last CFI only after onInitialized; the CSS change and
        // the answer are played after that request.
        assertTrue(((RecordingWebView) Shadow.extract(view)).scripts.contains("javascript:fireGetLastCFIOnPageNotification();"));
        page.onCustomCSSChanged();
        // Reports shownCfi as the last CFI on the page, which the forward button later scrolls to.
        page.getLastCFIOnPage(shownCfi);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void popupContentKeepsItsMarkupAndImages() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        EPubPaneContainer reader = open(STUDY);
        loadPage(page(reader, 0)).onFootnoteClicked("epubcfi(/6/2!/4/20)", "1");
        EPubWebView view = popup().findViewById(R.id.dialog_webView);
        waitFor("the footnote", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);

        // Bold markup, a percent sign, a fragment link and an image are combined so that any
        // escaping or stripping of the content would make the loaded data differ.
        String html = "<p>Verse <b>1</b> of 100% <a href=\"#v1\">#1</a><img src=\"map.png\"/></p>";
        ((EPubPopUp) reader.getFragmentManager().findFragmentByTag("dialogviewfragment")).loadContent(html);
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }
}
