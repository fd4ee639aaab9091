/*
 * Tests opening and moving through books: loading from the library or from a downloaded copy,
 * swipes, double taps, the contents and verse dialogs, saved places, links, up navigation,
 * settings, the tutorial, and the reader's network and local-file handling. Most tests open a
 * title with the base class, play loadPage, and then check the scripts RecordingWebView kept or
 * the visibility of views. Others build a part directly: a LocalEPubParser for a downloaded book,
 * an HTTPS host for the content API, or SSL and auth handlers for the web client. Tests that read
 * local files first call logIn and then download().
 */
package com.ixnonia.android.epubviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.android.epubviewer.R;
import com.ixnonia.android.epubviewer.epublican.TOCEntry;
import com.ixnonia.android.epubviewer.parser.EPubParser;
import com.ixnonia.android.epubviewer.parser.HttpsConnectionModel;
import com.ixnonia.android.epubviewer.parser.LocalEPubParser;
import com.ixnonia.android.epubviewer.parser.ResultWrapper;
import com.ixnonia.search.model.SearchBookModel;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 9: open a book from the library and move through it.
 */
public class ReaderTest extends ReaderAppTest {

    private static final String DEVOTIONAL = "Morning Light Devotional";
    private static final String STUDY = "Walking Through John";
    /**
     * Content id of the study title; the download tests use it to find its files and parser.
     */
    private static final String STUDY_ID = "7B1D2E44-5A6C-4F1E-9D3B-2C8E6A4F1B90";
    private static final String BIBLE = "Sample Study Bible";

    @Test
    public void opensBookFromLibrary() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        EPubPaneWebView first = page(reader, 0);

        // A library title is loaded by URL from the decorated library path of its content id.
        assertTrue(shadowOf(first).getLastLoadedUrl().endsWith("/library_decorated/C2A8E5F1-3B7D-4E29-8A6C-1D4F9B2E7A35/day1.xhtml"));
        waitFor("the title", () -> DEVOTIONAL.equals(text(reader, R.id.titleTextView)));
        // A maximum of 2 matches the two chapters that the swipe test moves between.
        assertEquals(2, ((ProgressBar) reader.findViewById(R.id.bookProgressBar)).getMax());
        View loading = reader.findViewById(R.id.loadingFrameLayoutDialogView);
        // The loading overlay stays until the page has played its load.
        assertEquals(View.VISIBLE, loading.getVisibility());
        loadPage(first);
        assertEquals(View.GONE, loading.getVisibility());
        List<String> scripts = scripts(first);
        // Counted from the end: setSpineIndex is third to last and changeCustomCSS second to last;
        // the last script is not checked.
        assertEquals("javascript:setSpineIndex(0);", scripts.get(scripts.size() - 3));
        assertTrue(scripts.get(scripts.size() - 2).startsWith("javascript:changeCustomCSS('"));
    }

    @Test
    public void opensDownloadedBookFromItsOwnFiles() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);

        // The reader's properties, parser included, leave the library serialized.
        EPubPaneWebView first = page(open(STUDY), 0);
        // A downloaded chapter is loaded as data, so its location is read from the base URL.
        String base = shadowOf(first).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(shadowOf(first).getLastLoadDataWithBaseURL().data.contains("The Word Among Us"));
        // A file in a folder of the book gets its media type from the manifest.
        WebResourceResponse index = shadowOf(first).getWebViewClient().shouldInterceptRequest(first,
                base.substring(0, base.lastIndexOf('/') + 1) + "cp_index/workbook-index.xhtml");
        assertEquals("application/xhtml+xml", index.getMimeType());
    }

    @Test
    public void swipesToNextAndPreviousChapter() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        loadPage(page(reader, 0));

        fling(page(reader, 0), -1);
        assertEquals(View.VISIBLE, page(reader, 1).getVisibility());
        assertEquals(View.GONE, page(reader, 0).getVisibility());
        fling(page(reader, 1), -1);
        // The devotional has two spine items, so a second left fling from the last one reaches the
        // end.
        assertEquals("You have reached the end of the book", ShadowToast.getTextOfLatestToast());
        fling(page(reader, 1), 1);
        assertEquals(View.VISIBLE, page(reader, 0).getVisibility());
        fling(page(reader, 0), 1);
        assertEquals("You have reached the beginning of the book", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapShowsAndHidesToolbars() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);

        // The first double tap hides the top toolbar and disables the progress bar; the second
        // shows the bottom toolbar again.
        doubleTap(first);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.genericToolbar).getVisibility());
        assertFalse(reader.findViewById(R.id.bookProgressBar).isEnabled());
        doubleTap(first);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.genericToolbarBottom).getVisibility());
    }

    @Test
    public void contentsDialogDrillsIntoSectionsAndGoesToEntry() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);
        EPubPaneContainer reader = open(STUDY);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);
        View menu = reader.findViewById(R.id.menuButton);
        // The menu button shows only once the contents have arrived.
        waitFor("the contents", () -> menu.getVisibility() == View.VISIBLE);

        Dialog dialog = openMenu(reader);
        // Item 0 at the top level is a section, so clicking it drills into its entries instead of
        // closing the dialog.
        clickItem(dialog, R.id.tocViewAnimator, R.id.contentList, 0);
        AdapterView<?> section = list(dialog, R.id.tocViewAnimator, R.id.contentList);
        assertEquals("Workbook", ((TOCEntry) section.getItemAtPosition(0)).getHint());
        // The section's first entry has an anchor, q1, so the dialog closes and the current page
        // scrolls to it.
        clickItem(dialog, R.id.tocViewAnimator, R.id.contentList, 0);

        assertFalse(dialog.isShowing());
        assertTrue(scripts(first).contains("javascript:$('#q1')[0].scrollIntoView(true);"));

        // An entry without an anchor opens its chapter at the top, where no scroll reports the place.
        clickItem(openMenu(reader), R.id.tocViewAnimator, R.id.contentList, 1);
        EPubPaneWebView second = page(reader, 1);
        loadPage(second);
        // With no anchor the reader asks the page for its place, since no scroll will report it.
        assertTrue(scripts(second).contains("javascript:fireCurrentCFILocationNotification();"));
    }

    @Test
    public void verseDialogGoesToVerse() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, BIBLE);
        EPubPaneContainer reader = open(BIBLE);
        EPubJavascriptInterface bridge = loadPage(page(reader, 0));
        // The location is sent again on every poll, because the label changes only once the
        // scripture index has arrived.
        waitFor("the scripture index", () -> {
            bridge.onCFILocationChanged("epubcfi(/6/2!/4/4)");
            return "John 1".equals(text(reader, R.id.bcvTextView));
        });

        Dialog dialog = openMenu(reader);
        // Position 0 picks the book, then position 1 and position 3 on the following grids; the
        // result is expected on spine 1 at /6/4!/4/10.
        clickItem(dialog, R.id.bcvViewAnimator, R.id.bcvGridView, 0);
        assertEquals("John", ((TextView) dialog.findViewById(R.id.bookText)).getText().toString());
        clickItem(dialog, R.id.bcvViewAnimator, R.id.bcvGridView, 1);
        clickItem(dialog, R.id.bcvViewAnimator, R.id.bcvGridView, 3);

        assertFalse(dialog.isShowing());
        EPubPaneWebView third = page(reader, 1);
        assertEquals(View.VISIBLE, third.getVisibility());
        loadPage(third);
        assertTrue(scripts(third).contains("javascript:scrollToCFI('/6/4!/4/10');"));
    }

    @Test
    public void chapterLabelNamesThePageChapterOnceTheScriptureIndexArrives() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, BIBLE);
        EPubPaneContainer reader = open(BIBLE);
        EPubPaneWebView first = page(reader, 0);
        EPubJavascriptInterface bridge = bridge(first);

        // The page answers when it is asked for its place.
        waitFor("the Book Chapter label", () -> {
            // The page answers only after the reader has asked for its place.
            if (scripts(first).contains("javascript:fireCurrentCFILocationNotification();")) {
                bridge.onCFILocationChanged("epubcfi(/6/2!/4/4)");
            }
            return "John 1".equals(text(reader, R.id.bcvTextView));
        });
    }

    @Test
    public void readingPositionIsSavedAndReopened() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, BIBLE);
        EPubPaneContainer reader = open(BIBLE);
        EPubJavascriptInterface first = loadPage(page(reader, 0));
        fling(page(reader, 0), -1);
        EPubJavascriptInterface second = loadPage(page(reader, 1));
        waitFor("the Book Chapter label", () -> {
            second.onCFILocationChanged("epubcfi(/6/4!/4/10)");
            return "John 3".equals(text(reader, R.id.bcvTextView));
        });
        // A page out of sight moves nothing.
        first.onCFILocationChanged("epubcfi(/6/2!/4/4)");
        assertEquals("John 3", text(reader, R.id.bcvTextView));
        // Back closes the reader, and the place it had is expected when the Bible is opened again.
        reader.onBackPressed();

        EPubPaneWebView reopened = page(open(BIBLE), 1);
        loadPage(reopened);
        assertTrue(scripts(reopened).contains("javascript:scrollToCFI('/6/4!/4/10');"));

        // A requested place (a search hit) comes before the saved one.
        SearchBookModel hit = new SearchBookModel();
        // The content id of the study Bible, the same title opened above.
        hit.contentId = "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15";
        library.navigateToCFIForContentId("epubcfi(/6/2!/4/8)", hit);
        // This reader is built from the intent the library starts and is not added to the list
        // that closeReaders walks.
        EPubPaneWebView requested = page(Robolectric.buildActivity(EPubPaneContainer.class,
                shadowOf(library).getNextStartedActivity()).setup().get(), 0);
        loadPage(requested);
        assertTrue(scripts(requested).contains("javascript:scrollToCFI('/6/2!/4/8');"));
    }

    @Test
    public void linkGoesToItsChapterAndAnchor() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, BIBLE);
        EPubPaneContainer reader = open(BIBLE);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);

        String url = shadowOf(first).getLastLoadedUrl();
        // Returning true means the reader handled the link itself: it should move to john3.xhtml
        // and scroll to #v16.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first,
                url.replace("john1.xhtml", "john3.xhtml#v16")));
        EPubPaneWebView third = page(reader, 1);
        assertEquals(View.VISIBLE, third.getVisibility());
        loadPage(third);
        assertTrue(scripts(third).contains("javascript:$('#v16')[0].scrollIntoView(true);"));
    }

    /** The system's part of up navigation, which Robolectric leaves out: the library comes back on top. */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Clears the activities above the library and finishes the reader, so the test can
            // check both the started intent and isFinishing.
            activity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
            return true;
        }
    }

    @Test
    @Config(shadows = UpNavigation.class)
    public void upButtonReturnsToLibrary() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        loadPage(page(reader, 0));

        // Drops an activity started earlier, which the tutorial test shows is the tutorial, so the
        // next one read is the up intent.
        shadowOf(reader).getNextStartedActivity();
        reader.findViewById(R.id.upNavigationButton).performClick();
        Intent up = shadowOf(reader).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void fontSizeAndBibleModeFromSettingsReachThePage() {
        library = startLibrary();
        // Font size xl and verse mode are expected to reach the page as fontSize 205 and
        // scriptureMode versemode in the JSON passed to changeCustomCSS.
        PreferenceManager.getDefaultSharedPreferences(library).edit()
                .putString(library.getString(com.ixnonia.android.biblereaderplatform.R.string.font_size_preference), "xl")
                .putString(library.getString(com.ixnonia.android.biblereaderplatform.R.string.bible_mode_preference), "verse").apply();
        EPubPaneWebView first = page(open(DEVOTIONAL), 0);
        loadPage(first);

        assertTrue(scripts(first).contains("javascript:changeCustomCSS('{\"fontSize\":205,\"scriptureMode\":\"versemode\"}');"));
    }

    @Test
    public void tutorialStepsThroughOnTapsOncePerOpening() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        loadPage(page(reader, 0));

        // The tutorial starts when the first page of an opening has loaded.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(EPubTutorial.class.getName(), intent.getComponent().getClassName());
        EPubTutorial tutorial = Robolectric.buildActivity(EPubTutorial.class, intent).setup().get();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.double_tap_text).getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.long_press_help).getVisibility());
        View screen = ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        // Three taps reach the swipe help and a fourth finishes the tutorial.
        tap(screen, 3);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.swipe_right_text).getVisibility());
        assertFalse(tutorial.isFinishing());
        tap(screen, 1);
        assertTrue(tutorial.isFinishing());

        // Loading another chapter in the same opening must not start the tutorial again.
        fling(page(reader, 0), -1);
        loadPage(page(reader, 1));
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    private static Dialog openMenu(EPubPaneContainer reader) {
        reader.findViewById(R.id.menuButton).performClick();
        // Idles so that the dialog the click posts is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(EPubPaneContainer reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static AdapterView<?> list(Dialog dialog, int animator, int list) {
        // Each level of the animator shows its own list, so the list is looked up in the current
        // child.
        return ((ViewAnimator) dialog.findViewById(animator)).getCurrentView().findViewById(list);
    }

    private static void clickItem(Dialog dialog, int animator, int list, int position) {
        // Clicks with no view and with the position as the id.
        list(dialog, animator, list).performItemClick(null, position, position);
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    private static void doubleTap(View page) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each lasting 10 ms, which is within Android's
        // default double-tap timeout of 300 ms.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 300, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 300, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    @Test
    public void downloadedBookGivesAnEntryWithAnAnchorTheUrlOfItsFile() throws Exception {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);

        // The parser the library opens a downloaded book with, asked as the contents dialog asks.
        LocalEPubParser parser = new LocalEPubParser(STUDY_ID);
        assertEquals(parser.getContentURLForResource("walk1.xhtml") + "#q1",
                parser.getContentURLForResource("walk1.xhtml#q1").toString());
    }

    @Test
    public void downloadedBookWithoutItsContainerReportsTheError() throws Exception {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);
        // The container file is closed before it is deleted, so its file can be removed.
        FileModel container = new UnZipper(STUDY_ID).retrieveFileByNameNoDecrypt("META-INF/container.xml");
        container.close();
        assertTrue(new File(container.getFullPathName()).delete());

        ResultWrapper[] answer = new ResultWrapper[1];
        // A dynamic proxy listener keeps only the onContainerInitialized result; every other call
        // returns null.
        LocalEPubParser parser = new LocalEPubParser(STUDY_ID, (EPubParser.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{EPubParser.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onContainerInitialized")) {
                        answer[0] = (ResultWrapper) args[0];
                    }
                    return null;
                }));
        parser.fetchContainerEntries();
        waitFor("the container's answer", () -> answer[0] != null);
        // The missing container must come back as a FileNotFoundException in the result rather
        // than be thrown.
        assertTrue(answer[0].getException() instanceof FileNotFoundException);
    }

    @Test
    public void contentApiSendsLongCredentialsOnOneHeaderLine() throws Exception {
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN);
        // The 64 bytes of user and password encode to 88 Base64 characters, more than the 76 after
        // which MIME encoders break a line, so the exact match checks that the header stays on one
        // line.
        api.setUsername("a-reader-with-a-long-name@example.com");
        api.setPassword("and-a-password-to-match-it");
        String[] authorization = new String[1];
        // The host records the Authorization header and answers 200, where a length of -1 means no
        // body.
        HttpsServer host = host(exchange -> {
            authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.sendResponseHeaders(200, -1);
        });
        try {
            // As the online parser fetches each part of a book.
            HttpsConnectionModel.newInstance(new URL(api.getBaseURL().replace(".example/", ".example:8443/")), api).close();
        } finally {
            // Stops at once, with no delay, whether or not the request succeeded.
            host.stop(0);
        }

        assertEquals("Basic " + Base64.getEncoder().encodeToString(
                "a-reader-with-a-long-name@example.com:and-a-password-to-match-it".getBytes(StandardCharsets.UTF_8)), authorization[0]);
    }

    @Test
    public void certificateErrorAndOtherHostsChallengeGetNoAnswer() {
        library = startLibrary();
        EPubPaneWebView first = page(open(DEVOTIONAL), 0);
        WebViewClient client = shadowOf(first).getWebViewClient();
        String url = shadowOf(first).getLastLoadedUrl();

        // Either button of the security message leaves the page unloaded.
        boolean[] proceeded = {false};
        // An untrusted-certificate error whose handler records whether the reader chose to
        // proceed.
        client.onReceivedSslError(first, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), url));
        // Even the positive button of the security message must not proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);

        // The content server's own challenge is answered; one from another host is cancelled.
        String host = Uri.parse(url).getHost();
        assertEquals("proceed", answer(client, first, host));
        // A subdomain of the content host counts as another host and is cancelled.
        assertEquals("cancel", answer(client, first, "media." + host));
        assertEquals("cancel", answer(client, first, "www.bibleapp.example"));
    }

    private static String answer(WebViewClient client, WebView page, String host) {
        // Stays "none" if the client calls neither proceed nor cancel.
        String[] answer = {"none"};
        client.onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, host, "content");
        return answer[0];
    }

    @Test
    public void downloadedBookLoadsEachFileUrlAndServesOnlyBookFiles() throws IOException {
        // A file in the app's own files folder but outside any book; the reader must refuse to
        // serve it, which is why null is expected.
        File outside = new File(app.getFilesDir(), "outside.xhtml");
        Files.write(outside.toPath(), "<p>not a book</p>".getBytes(StandardCharsets.UTF_8));
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);
        EPubPaneWebView first = page(open(STUDY), 0);
        assertNull(shadowOf(first).getWebViewClient().shouldInterceptRequest(first,
                "http://localhost:8080" + outside.getAbsolutePath()));
        String base = shadowOf(first).getLastLoadDataWithBaseURL().baseUrl;
        // Keeps the path between the localhost origin and the last slash of the base URL, ending
        // with that slash.
        String folder = base.substring("http://localhost:8080".length(), base.lastIndexOf('/') + 1);

        // A file the book keeps unencrypted, in the form the local parser gives its url.
        first.loadUrl("file:" + folder + "?filepath=cp_index/workbook-index.xhtml&contentDir=" + STUDY_ID);
        String plain = shadowOf(first).getLastLoadedUrl();
        assertEquals("http://localhost:8080" + folder + "cp_index/workbook-index.xhtml", plain);
        assertEquals("application/xhtml+xml", shadowOf(first).getWebViewClient().shouldInterceptRequest(first, plain).getMimeType());

        // A url without the query names the file in its book's folder by path alone.
        String book = folder.substring(0, folder.indexOf(STUDY_ID) + STUDY_ID.length() + 1);
        first.loadUrl("file:" + book + "mimetype.enc");
        assertEquals("http://localhost:8080" + book + "mimetype.enc", shadowOf(first).getLastLoadDataWithBaseURL().baseUrl);
        // The mimetype file is expected to be loaded as data whose content is the EPUB media type.
        assertEquals("application/epub+zip", shadowOf(first).getLastLoadDataWithBaseURL().data.trim());
    }

    @Test
    public void bookOpensWithoutSupportOptions() {
        library = startLibrary();
        tile(DEVOTIONAL).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        ActivityProperties properties = (ActivityProperties) intent.getSerializableExtra(EPubPaneContainer.ACTIVITY_PROPERTIES);
        // Clears the support options of the first fragment; the reader must still load, hide its
        // overlay and leave the page without long clicks.
        properties.getFragmentProperties().get(0).setEPubViewSupportOptions(null);
        intent.putExtra(EPubPaneContainer.ACTIVITY_PROPERTIES, properties);
        ActivityController<EPubPaneContainer> controller = Robolectric.buildActivity(EPubPaneContainer.class, intent).setup();
        // The controller was not built by open(), so the test closes it itself.
        try {
            EPubPaneWebView first = page(controller.get(), 0);
            loadPage(first);
            assertEquals(View.GONE, controller.get().findViewById(R.id.loadingFrameLayoutDialogView).getVisibility());
            assertFalse(first.isLongClickable());
        } finally {
            controller.close();
        }
    }

    @Test
    public void contentsDialogWithoutVerseTabStaysWhenScriptureNavigationArrives() {
        library = startLibrary();
        EPubPaneContainer reader = open(DEVOTIONAL);
        loadPage(page(reader, 0));
        View menu = reader.findViewById(R.id.menuButton);
        waitFor("the contents", () -> menu.getVisibility() == View.VISIBLE);
        Dialog dialog = openMenu(reader);

        ((EPubPaneFragment) reader.getFragmentManager().findFragmentById(R.id.primaryContainer))
                .onScriptureNavigationInitialized(new ResultWrapper());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void turningTheScreenAndComingBackKeepOneServerAndOneBinding() {
        library = startLibrary();
        open(DEVOTIONAL);
        // The bound count taken before recreation is the baseline that later steps compare
        // against.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        assertTrue(serving());

        // Recreating keeps one binding and one server; stopping the reader frees the port;
        // restarting and resuming serve again.
        readerController.recreate();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(serving());
        readerController.pause().stop();
        assertFalse(serving());

        readerController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serving());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Whether a web server listens on the reader's port. */
    private static boolean serving() {
        // The connection succeeds only if something listens on loopback port 8080; the socket is
        // closed at once.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
