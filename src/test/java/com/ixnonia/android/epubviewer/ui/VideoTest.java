/*
 * Robolectric tests that a video in a downloaded book is served back over HTTP with exactly the
 * plain clip's bytes and shown full screen, and that leaving the reader deletes the decrypted copy
 * and returning serves it again. Both tests reach the book's second page through
 * openSecondChapter. playPage then makes the page's JavaScript bridge calls in the order the page
 * would, idling the main looper between them so work the app posts in reply runs before the next
 * check. Fetched bytes are compared with the clip stored in the local server's book data.
 */
package com.ixnonia.android.epubviewer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.ixnonia.android.epubviewer.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;

/**
 * Issue 12: a video in a downloaded book is decrypted, served on the loopback address and shown full screen.
 */
public class VideoTest extends ReaderAppTest {

    private static final String STUDY = "Walking Through John";
    /**
     * Names the book's folder under stubs/localserver/data/books, from which clip() reads the
     * expected bytes.
     */
    private static final String STUDY_ID = "7B1D2E44-5A6C-4F1E-9D3B-2C8E6A4F1B90";

    @Test
    public void videoInDownloadedBookIsDecryptedServedAndShownFullScreen() throws IOException {
        EPubPaneContainer reader = openSecondChapter();
        EPubPaneWebView second = page(reader, 1);
        View loading = reader.findViewById(R.id.loadingFrameLayoutDialogView);
        // playPage runs this check after the CSS report and an idle, but before videoFinish, so
        // the loading view must show while decryption is still pending.
        String video = playPage(second, () -> assertEquals(View.VISIBLE, loading.getVisibility()));
        assertTrue(scripts(second).contains("javascript:findVideos();"));
        assertTrue(scripts(second).contains("javascript:finishedDecryptingVideos();"));
        // By the time playPage returns, after its one-second idle, the loading view must be gone
        // again.
        assertEquals(View.GONE, loading.getVisibility());
        // fetch also requires status 200 and type video/mp4; equal bytes prove that what is served
        // is the decrypted clip.
        assertArrayEquals(clip(), fetch(video));

        View nonVideo = reader.findViewById(R.id.nonVideoLayout);
        View videoLayout = reader.findViewById(R.id.videoLayout);
        // A one-element array lets the lambda record that the CustomViewCallback was called.
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(second).getWebChromeClient();
        // onHideCustomView must later call this callback, which sets hidden[0].
        chrome.onShowCustomView(new View(reader), () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, nonVideo.getVisibility());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        // Full screen is read from the window's FLAG_FULLSCREEN bit; a nonzero result after
        // masking means it is set.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, nonVideo.getVisibility());
        // Masking gives 0 once full screen has been left.
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void leavingTheReaderDeletesTheCopiesAndComingBackServesAgain() throws IOException {
        EPubPaneContainer reader = openSecondChapter();
        EPubPaneWebView second = page(reader, 1);
        String video = playPage(second, () -> { });
        // The decrypted copy sits in the app's private temp directory, under the video's file
        // name.
        File copy = new File(reader.getDir("temp", Context.MODE_PRIVATE), "clip.mp4");
        assertTrue(copy.exists());

        // Stopping the activity must remove the copy before it is resumed.
        readerController.pause().stop();
        assertFalse(copy.exists());
        readerController.restart().resume();
        // The page, not loaded again, is asked for its videos again, and reports them.
        assertEquals(2, Collections.frequency(scripts(second), "javascript:findVideos();"));
        // The page reuses its first base URL, so the URL returned by the first playPage must work
        // again once this report is handled.
        bridge(second).videoFound("media/clip.mp4", shadowOf(second).getLastLoadDataWithBaseURL().baseUrl);
        bridge(second).videoFinish();
        assertArrayEquals(clip(), fetch(video));
    }

    private EPubPaneContainer openSecondChapter() {
        library = startLibrary();
        logIn(READER, READER_PASSWORD, STUDY);
        download(STUDY, STUDY_ID);
        EPubPaneContainer reader = open(STUDY);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);
        // The fling must leave the second page visible, which the assertion checks before
        // returning.
        fling(first, -1);
        assertEquals(View.VISIBLE, page(reader, 1).getVisibility());
        return reader;
    }

    /**
     * Plays the page's part of a load with its video, as core.js does: it reports the video found
     * below OEBPS/, its search finished, the CSS applied (then checks whileDecrypting), and, once
     * the app has decrypted the videos, their reload. Returns the video's URL in the page.
     */
    private static String playPage(EPubPaneWebView page, Runnable whileDecrypting) {
        // Video paths reported by the page resolve against the directory of this base URL.
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        // The page has to be finished before the bridge calls below, as in a real load.
        shadowOf(page).getWebViewClient().onPageFinished(page, base);
        EPubJavascriptInterface bridge = bridge(page);
        bridge.onInitialized();
        bridge.videoFound("media/clip.mp4", base);
        bridge.onCustomCSSChanged();
        // Runs work the bridge calls posted to the main thread, so whileDecrypting sees the app's
        // state mid-decryption.
        shadowOf(Looper.getMainLooper()).idle();
        whileDecrypting.run();
        bridge.videoFinish();
        shadowOf(Looper.getMainLooper()).idle();
        bridge.videoDecrypted();
        // Also runs main-thread tasks delayed by up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Keeps the base up to its last slash: a base ending in OEBPS/ch2.xhtml gives
        // OEBPS/media/clip.mp4; with no slash, -1 + 1 is 0 and only media/clip.mp4 remains.
        return base.substring(0, base.lastIndexOf('/') + 1) + "media/clip.mp4";
    }

    private static byte[] clip() throws IOException {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/localserver/data/books", STUDY_ID, "OEBPS/media/clip.mp4"));
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; the type must match exactly, with no charset or other
        // parameter.
        assertEquals(200, connection.getResponseCode());
        assertEquals("video/mp4", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
