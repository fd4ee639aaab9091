/*
 * A WebViewClient for EPubWebView that tracks page load state, reports events to an
 * EPubWebViewClientListener and serves book files for localhost urls. onPageStarted and
 * onPageFinished flip two flags that EPubWebView.isLoaded reads, and onPageFinished notifies the
 * listener. Links to another page are handed to the listener instead of being loaded. Localhost
 * requests are mapped back to files inside the app's book directories, decrypted through
 * MultipleKeyEncryption when only a ".enc" copy exists, and returned with the media type found in
 * MediaTypeMapManager. It also answers HTTP auth for the content API host and shows a dialog for
 * SSL errors.
 */
package com.ixnonia.android.epubviewer.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.MultipleKeyEncryption;
import com.ixnonia.android.epubviewer.R;
import com.ixnonia.android.epubviewer.parser.MediaTypeMapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A WebViewClient specifically for the EPubWebView. It tracks the page state through {@link #onPageStarted(WebView, String, Bitmap)} and
 * {@link #onPageFinished(WebView, String)} and serves local book content for localhost requests.
 */
public class EPubWebViewClient extends WebViewClient {

    private final static String TAG = "EPubWebViewClient";


    /**
     * Several callbacks check this for null before using it.
     */
    private EPubWebViewClientListener listener;

    private boolean pageStarted;
    private boolean pageFinished;

    public boolean isPageStarted() {
        return pageStarted;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public EPubWebViewClient(EPubWebViewClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading: " + url);
        Uri newUri = Uri.parse(url);
        Uri oldUri =  Uri.parse(view.getUrl());
        String newPage = newUri.getPath();
        String oldPage = oldUri.getPath();

        try {
            // The same path means only the fragment or query differs, for example a jump to "#fn3"
            // within the current chapter, so the WebView handles it itself.
            if (oldUri.getPath().equals(newUri.getPath())) {
                // don't override so page will fully load
                return false;
            }

            if (view instanceof EPubWebView && listener != null) {
                // Other pages are reported to the listener and the WebView is told not to load
                // them; with no listener, returning true drops the navigation.
                listener.overrideUrlLoading((EPubWebView) view, url);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            if (view instanceof EPubWebView && listener != null) {
                listener.overrideUrlLoading((EPubWebView) view, url);
            }
            return true;
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        Log.d(TAG, "onScaleChanged: " + newScale);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageStarted = true;
        // pageFinished drops at every start, so isLoaded reports false until this load finishes.
        pageFinished = false;

        Log.d(TAG, "onPageStarted: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        pageStarted = false;
        pageFinished = true;

        Log.d(TAG, "onPageFinished: " + url);

        if (view instanceof EPubWebView && listener != null) {
            // The listener runs after the flags change, so isPageFinished is already true inside
            // it.
            listener.onFinishedLoading((EPubWebView) view);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onReceivedError: " + failingUrl + ", Error: " + errorCode  + ", Description: " + description);
        // Only timeout and SSL-handshake failures map to an ErrorCode; every other code reaches
        // the listener as null.
        listener.onReceivedError(view, ErrorCode.getErrorCode(errorCode), description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d(TAG, "onReceivedHttpAuthRequest: " + host + ", realm: " + realm);
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN);
        // Credentials are sent only when the requesting host equals the host of the content API's
        // base url; other hosts get the default handling, which cancels the request.
        if (host.equalsIgnoreCase(Uri.parse(api.getBaseURL()).getHost())) {
            handler.proceed(api.getUsername(), api.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Log.d(TAG, "onReceivedSslError: " + error.getUrl());

        Context context = view.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        SpannableString message = new SpannableString(String.format("An unexpected security exception has occurred. " +
                "Please contact Example Publisher Customer Service at %s", "http://support.publisher.example"));
        Linkify.addLinks(message, Linkify.ALL);

        // handler is final so the dialog's listeners can reach it; the load stays paused until one
        // of them responds.
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                }).create();
        alertDialog.show();

        // The message view exists only after show(); giving it LinkMovementMethod makes the
        // linkified text clickable.
        TextView textView = (TextView)alertDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older API path; both overloads share interceptHelper, so behaviour is the same on every
        // version.
        return interceptHelper(view.getContext(), url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return interceptHelper(view.getContext(), request.getUrl().toString());
    }

    private WebResourceResponse interceptHelper(Context context, String url) {
        Log.d(TAG, "interceptHelper: url=" + url);
        WebResourceResponse response = null;
        try {
            if (url.contains("localhost:")) {

                // Video urls get null and are left to the WebView's own loading.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mimeType != null && mimeType.startsWith("video")) {
                    return null;
                }

                FileModel fileModel;
                // Stripping the localhost prefix turns "…:8080/data/book/OEBPS/ch1.html" into
                // "/data/book/OEBPS/ch1.html", an absolute file path.
                url = url.replace("http://localhost:8080", "");
                Log.d(TAG, "Local asset found: " + url);
                File webFile = new File(url);
                // Only files of the books are served, not any other file of the device or the app.
                if (!isInBookDirectory(context, webFile)) {
                    return null;
                }

                if (!webFile.exists()) {
                    // When the plain file is missing, "ch1.html.enc" is tried and decrypted; if
                    // neither exists, null leaves the request to the WebView.
                    webFile = new File(url + ".enc");
                    if (!webFile.exists()) {
                        return null;
                    }
                    fileModel = new FileModel(new FileInputStream(webFile), webFile.getAbsolutePath());
                    fileModel = MultipleKeyEncryption.getInstance().decrypt(fileModel);
                } else {
                    fileModel = new FileModel(new FileInputStream(webFile), webFile.getAbsolutePath());
                }

                // The map is keyed by manifest href, which is relative to the package file, so
                // the entry whose href ends the requested path is taken.
                String mediaType = null;
                for (Map.Entry<String, String> entry : MediaTypeMapManager.getInstance().getMediaTypeMap().entrySet()) {
                    // Every entry is checked and the last match wins, so mediaType stays null when
                    // nothing matches. The "/" guard keeps the key "ch1.html" from matching
                    // "/Xch1.html".
                    if (url.endsWith("/" + entry.getKey())) {
                        mediaType = entry.getValue();
                    }
                }

                // The WebView reads the response body from this stream.
                response = new WebResourceResponse(mediaType, "utf-8", fileModel.getInputStream());
            }
        } catch (IOException e) {
            // An IOException, including one from the directory check, leaves response null, so the
            // WebView loads the url itself.
            Log.e(TAG, e.getMessage());
        }

        return response;
    }

    /**
     * Whether the file lies in the book directory, internal or external, once "." and ".." are resolved.
     */
    private static boolean isInBookDirectory(Context context, File file) throws IOException {
        // The platform gives a getDir folder an "app_" prefix, and getExternalFilesDir may return
        // null when external storage is unavailable. The separator appended to each root keeps a
        // sibling such as "app_books2" from matching "app_books", and canonical paths turn
        // "…/app_books/../shared_prefs/p.xml" into a path outside both roots.
        String bookDirectory = context.getString(R.string.book_directory);
        String path = file.getCanonicalPath();
        File externalBookDirectory = context.getExternalFilesDir(bookDirectory);
        return path.startsWith(context.getDir(bookDirectory, Context.MODE_PRIVATE).getCanonicalPath() + File.separator)
                || (externalBookDirectory != null && path.startsWith(externalBookDirectory.getCanonicalPath() + File.separator));
    }

    public enum ErrorCode {
        TIMEOUT(WebViewClient.ERROR_TIMEOUT), INSECURE_CONNECTION(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE);
        private int errorCode;

        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Linear search over the two constants; unknown codes return null.
         */
        public static ErrorCode getErrorCode(int code) {
            for (ErrorCode errorCode : ErrorCode.values()) {
                if (errorCode.getErrorCode() == code) {
                    return errorCode;
                }
            }
            return null;
        }
    }

    /**
     * The listener for the {@link EPubWebViewClient}. This can be used to see information about the states of EPub loading
     */
    public interface EPubWebViewClientListener {
        void onFinishedLoading(EPubWebView webView);
        void overrideUrlLoading(EPubWebView webView, String newUrl);
        void onReceivedError(WebView view, ErrorCode errorCode, String description, String failingUrl);

    }
}
