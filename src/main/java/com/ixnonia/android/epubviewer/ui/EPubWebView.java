/*
 * A WebView subclass that shows EPub pages. Setting a listener installs an EPubWebViewClient and a
 * JavaScript bridge. loadUrl turns file: urls for book content into localhost urls: either it
 * loads HTML read through an UnZipper with that base url, or it hands the localhost url to the
 * WebView, and the client answers those requests from the book folder. loadRequiredJavascript
 * injects bundled scripts read from raw resources and cached in static fields shared by all
 * instances. Video paths found on a page are collected for decryption and later cache removal, and
 * isLoaded combines the client's page state with the script and CSS flags that callers set.
 */
package com.ixnonia.android.epubviewer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.MultipleKeyEncryption;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.android.epubviewer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom web view for EPub pages with video support.
 */
public class EPubWebView extends VideoEnabledWebView {

    private static final String TAG = "EPubWebView";

    /**
     * Script sources are read from raw resources on first use and then shared by every instance
     * for the life of the process.
     */
    private static String CORE_JS = null;

    private static String JQUERY_JS = null;

    private static String RANGY_CORE_JS = null;
    private static String RANGY_CSSCLASSAPPLIER_JS = null;
    private static String JSCFI_JS = null;
    private static String LODASH_JS = null;

    private EPubWebViewClient ePubWebViewClient;
    /**
     * Set by callers once the scripts are running; any loadUrl that is not a javascript: url
     * resets it to false.
     */
    private boolean javascriptLoaded;
    private boolean customCSSApplied;

    /**
     * Read from getScale() at construction and not updated anywhere in this class.
     */
    private float currentScale = 1f;

    /**
     * When true, loadRequiredJavascript also runs findVideos() after injecting the scripts.
     */
    private boolean shouldSearchForVideos = false;
    private ArrayList<String> videosInPage;
    /**
     * True from the first addVideoToList call until decryptVideos has decrypted the listed files.
     */
    private boolean videosAreProcessing = false;

    public EPubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentScale = getScale();
        videosInPage = new ArrayList<>();

        // Scripts must run for the injected libraries and the bridge; zooming is turned off
        // entirely, on-screen controls included.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setSupportZoom(false);
    }

    public EPubWebView(Context context, AttributeSet attrs, EPubWebViewListener listener) {
        this(context, attrs);
        setEPubWebViewListener(listener);
    }

    /**
     * Calls all methods needed to initially set the {@link WebViewClient}.
     *
     * @param listener the listener to set up.
     */
    public void setEPubWebViewListener(EPubWebViewListener listener) {
        // A null listener is ignored, leaving any earlier client and bridge in place.
        if (listener != null) {
            ePubWebViewClient = new EPubWebViewClient(listener);

            setWebViewClient(ePubWebViewClient);

            // Page scripts reach the bridge as a global object named EPubJavascriptInterface; per
            // the WebView contract it becomes visible only after the next page load.
            addJavascriptInterface(new EPubJavascriptInterface(this, listener), "EPubJavascriptInterface");
        }
    }

    public boolean isJavascriptLoaded() {
        return javascriptLoaded;
    }

    public void setJavascriptLoaded(boolean javascriptLoaded) {
        this.javascriptLoaded = javascriptLoaded;
    }

    public boolean isCustomCSSApplied() {
        return customCSSApplied;
    }

    public void setCustomCSSApplied(boolean customCSSApplied) {
        this.customCSSApplied = customCSSApplied;
    }

    public boolean isLoaded() {
        // True only after the client has seen onPageFinished for the current load and callers have
        // marked both the scripts and the custom CSS as applied.
        return ePubWebViewClient.isPageFinished() && isJavascriptLoaded() && isCustomCSSApplied();
    }

    public float getCurrentScale() {
        return currentScale;
    }

    /**
     * Loads cfi.js and other required JavaScript onto the EPub Page
     */
    public void loadRequiredJavascript() {
        // Each script is read at most once per process; whatever loadAssetFile returns, even an
        // empty string after a read error, is cached and not read again.
        if (JQUERY_JS == null) {
            JQUERY_JS = loadAssetFile(getContext(), R.raw.jquery);
        }
        if (RANGY_CORE_JS == null) {
            RANGY_CORE_JS = loadAssetFile(getContext(), R.raw.rangy_core);
        }
        if (RANGY_CSSCLASSAPPLIER_JS == null) {
            RANGY_CSSCLASSAPPLIER_JS = loadAssetFile(getContext(), R.raw.rangy_cssclassapplier);
        }
        if (JSCFI_JS == null) {
            JSCFI_JS = loadAssetFile(getContext(), R.raw.jscfi);
        }
        if (LODASH_JS == null) {
            LODASH_JS = loadAssetFile(getContext(), R.raw.lodash);
        }
        if (CORE_JS == null) {
            CORE_JS= loadAssetFile(getContext(), R.raw.core);
        }

        // Order matters: jQuery goes first, the rangy core precedes its class-applier module,
        // which builds on it, and core.js runs last, after all the libraries.
        loadJavascript(JQUERY_JS);
        loadJavascript(RANGY_CORE_JS);
        loadJavascript(RANGY_CSSCLASSAPPLIER_JS);
        loadJavascript(JSCFI_JS);
        loadJavascript(LODASH_JS);
        loadJavascript(CORE_JS);

        if (shouldSearchForVideos) {
            loadJavascript("javascript:findVideos();");
        }
    }

    /**
     * Execute JavaScript via {@link WebView#evaluateJavascript(String, ValueCallback)} if the API level is KitKat or above.
     *
     * @param js the JavaScript to be executed.
     */
    @SuppressLint("NewApi")
    public void loadJavascript(String js) {
        // A null script is ignored, and the javascript: prefix is added only when missing, so
        // "foo();" and "javascript:foo();" run the same code.
        if (js == null) {
            return;
        }
        if (!js.startsWith("javascript:")) {
            js = "javascript:" + js;
        }

        // evaluateJavascript exists only from KitKat on; older versions run the script as a
        // javascript: url through loadUrl, whose override passes it straight to the WebView
        // without resetting javascriptLoaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl(js);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Routes the one-argument form through the two-argument override so both get the file:
        // handling; the null headers are passed on unchanged.
        loadUrl(url, null);
    }

    /**
     * File urls are resolved to a book content file, which is read through an {@link UnZipper} and loaded
     * with a localhost base url when it is encrypted or the book is flagged as old content. Any other
     * book file loads from its localhost url. All other urls are loaded normally.
     *
     * @param url The url of the file that is to be loaded
     * @param additionalHttpHeaders Any additional headers can be added to this parameter
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Any non-javascript load invalidates the loaded javascript
        if (!url.startsWith("javascript:")) {
            // A new page starts without the injected scripts, so the flag must stay false until
            // they are loaded again.
            javascriptLoaded = false;
        }

        if (url.startsWith("file:")) {
            Log.i(TAG, "A File url has been found.");
            /* Begin determination of params */
            Map<String, String> params = null;
            String urlWithoutExtras = url;
            String bookRootFile = "";
            String encodedFileName = "";

            // Clean url string
            if (urlWithoutExtras.contains("#")) {
                // Drops everything from the last '#', so "file:/a/ch1.html#note2" continues as
                // "file:/a/ch1.html".
                urlWithoutExtras = urlWithoutExtras.substring(0, urlWithoutExtras.lastIndexOf("#"));
            }
            // Strip the "file:/" prefix and the query
            String bookRootFileWithFilePath = urlWithoutExtras.substring(6).split("\\?")[0];

            try {
                // splitQuery throws when the url has no query, because getQuery() then returns
                // null; any exception makes params null, which selects the path-based branch
                // below.
                params = splitQuery(urlWithoutExtras);
            } catch (Exception e) {
                params = null;
            }

            // Get params from url
            if (params != null) {
                // Query form: for "file:/data/book/?filepath=ch1.html&contentDir=book" the folder
                // is "data/book/", the file "ch1.html" and the UnZipper root "book".
                encodedFileName = params.get("filepath");
                bookRootFile = params.get("contentDir");
            } else {
                final String splitToken = "/";
                String[] pathSplitter = bookRootFileWithFilePath.split(splitToken);
                // Path form: "data/book/OEBPS/ch1.html" gives the file "ch1.html", the UnZipper
                // root "OEBPS" (the folder just above the file) and the folder "data/book/OEBPS/".
                // A single-segment path skips this, leaving both names empty.
                if (pathSplitter.length >= 2) {
                    encodedFileName = pathSplitter[pathSplitter.length - 1];
                    bookRootFile = pathSplitter[pathSplitter.length - 2];
                    // The path ends with the file name; like the query form, it is kept as its folder
                    bookRootFileWithFilePath = bookRootFileWithFilePath.substring(0, bookRootFileWithFilePath.length() - encodedFileName.length());
                }
            }

            // Clean link into file object to gain the correct file name
            File linkFile = new File(bookRootFileWithFilePath + encodedFileName);
            // A marker file named oldContentFlag in the page's folder sends every page of that
            // book through the unzipper, whatever its extension.
            File oldContentFlagFile = new File(bookRootFileWithFilePath, "oldContentFlag");
            String fileName = linkFile.getName();

            // Only encrypted files or old content are loaded through the unzipper
            if (fileName.endsWith(".enc") || oldContentFlagFile.exists()) {

                // Value to hold html content
                String htmlContent = "";

                // If the file name ends with .enc then remove the extension to get the name inside the archive
                String zipFilePath = fileName;
                if (zipFilePath.endsWith(".enc")) {
                    // "ch1.html.enc" becomes "ch1.html", the name looked up in the archive.
                    zipFilePath = zipFilePath.substring(0, zipFilePath.lastIndexOf("."));
                }

                // Decrypt the needed content and continue on
                UnZipper unZipper = new UnZipper(bookRootFile);
                try {
                    // On a FileNotFoundException the error is only logged, and an empty page is
                    // loaded below with the same base url.
                    FileModel fileModel = unZipper.retrieveFileByName(zipFilePath);
                    byte[] bytes = unZipper.fileModelToByteArray(fileModel);
                    htmlContent = new String(bytes);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "", e);
                }

                String localHost = "http://localhost:8080";
                // The base url places the page under the localhost prefix plus its path, so
                // relative links and resources resolve to localhost urls that EPubWebViewClient
                // intercepts and serves from disk.
                bookRootFileWithFilePath = localHost + "/" + bookRootFileWithFilePath + encodedFileName;
                Log.d(TAG, "loadDataWithBaseURL; url = " + bookRootFileWithFilePath);
                // Calls super directly so the loaded data does not pass through this override
                // again.
                super.loadDataWithBaseURL(bookRootFileWithFilePath, htmlContent, "text/html", "UTF-8", null);
                /* Done processing the open html files */
            } else {
                // A plain file loads from the same localhost address, which the client serves from the book
                super.loadUrl("http://localhost:8080/" + bookRootFileWithFilePath + encodedFileName, additionalHttpHeaders);
            }
        }
        else {
            // Non-file urls, javascript: urls among them, pass through unchanged.
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * Breaks the query of a url into parts to retrieve parameters
     *
     * @return A map of parameters that exist within the supplied url
     */
    private static Map<String, String> splitQuery(String urlString) throws UnsupportedEncodingException, MalformedURLException {
        URL url = new URL(urlString);
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        // Each pair is split at its first '='. A key without '=' is stored undecoded, a key with
        // nothing after '=' maps to null, and a repeated key overwrites the earlier value but
        // keeps its first position in the LinkedHashMap.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair,
                    idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null);
        }
        return query_pairs;
    }

    /**
     * Loads a raw resource file and reads it into a string
     *
     * @param context The context used to get file
     * @param assetName The raw resource id of the file
     * @return The contents of the file
     */
    public static String loadAssetFile(Context context, int assetName) {
        StringBuilder buffer = new StringBuilder();
        try {
            InputStream in = context.getResources().openRawResource(assetName);
            // Reads 1 KB chunks until the stream ends, decoding each chunk with the platform
            // default charset.
            byte[] bytes = new byte[1024];
            int len;

            while ((len = in.read(bytes)) > 0) {
                buffer.append(new String(bytes, 0, len));
            }

            in.close();
        } catch (IOException e) {
            // On an IOException the text read so far is still returned, so a failure while opening
            // yields an empty string.
            Log.e(TAG, "Error loading asset file", e);
        }

        return buffer.toString();
    }

    public boolean videosAreProcessing() {
        return this.videosAreProcessing;
    }

    public void setShouldSearchForVideos(boolean shouldSearchForVideos) {
        this.shouldSearchForVideos = shouldSearchForVideos;
    }

    public void addVideoToList(String filePath) {
        // Paths stay in the list until removeVideosFromCache clears it; adding one marks
        // decryption as pending.
        videosInPage.add(filePath);
        videosAreProcessing = true;
    }

    public void removeVideosFromCache() {
        // Hands the whole list to MultipleKeyEncryption and then empties it, so a later
        // decryptVideos has no paths from this page.
        MultipleKeyEncryption.getInstance().removeVideosFromCache(videosInPage);
        videosInPage.clear();
    }

    public void decryptVideos() {
        // Every listed path is decrypted before the processing flag is cleared.
        MultipleKeyEncryption.getInstance().decryptFilesAtPaths(videosInPage);
        videosAreProcessing = false;

        // WebView methods must run on the UI thread, so the completion call is posted to the main
        // looper, which keeps it valid on whatever thread decryptVideos runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadJavascript("javascript:finishedDecryptingVideos();");
            }
        });
    }

    /**
     * A listener to all methods that need to be used with the {@link WebViewClient}
     */
    public interface EPubWebViewListener extends EPubJavascriptInterface.EPubJavascriptInterfaceListener, EPubWebViewClient.EPubWebViewClientListener {

    }
}
