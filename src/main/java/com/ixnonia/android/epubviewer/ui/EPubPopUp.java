/*
 * Dialog that shows HTML in an EPubWebView with a title, a source drop-down, a forward-location
 * link and a loading overlay, which subclasses fill through the protected getters and helpers.
 * After loadContent, the web view's listener callbacks drive the rest: onFinishedLoading loads the
 * required scripts, onInitialized marks them loaded and sends the custom CSS and a request for the
 * last CFI on the page, and onCustomCSSChanged hides the loading overlay. getLastCFIOnPage stores
 * the reported CFI for getLastCFI. The remaining listener callbacks do nothing here.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.R;

public class EPubPopUp extends AbstractDialog implements EPubWebView.EPubWebViewListener {

    private static final String TAG = EPubPopUp.class.getSimpleName();

    protected static final String EPUB_PRODUCTS = "epubproduts";
    protected static final String DIALOG_TITLE = "dialogtitle";
    public static final String RESULT_OBJECT = "resultobject";

    /**
     * hosts the spinner which allows the user to change between source epubs
     */
    private Spinner mDropDown;

    /**
     * Registered with this dialog as its listener in onCreateDialog, so the loading sequence
     * reaches this class.
     */
    private EPubWebView mWebView;

    /**
     * title text of the dialog
     */
    private TextView mTitleText;

    /**
     * the layout for the forward location link
     */
    private LinearLayout mForwardLocation;

    private TextView mForwardLocationText;

    /**
     * allows the loading frame to be set to visible/invisible so the user can
     * see loading indicator
     */
    private FrameLayout mLoadingFrameLayout;

    /**
     * Read from the arguments in onCreate, so the dialog needs an arguments bundle, which may
     * carry DIALOG_TITLE.
     */
    private String mTitle;

    /**
     * Null until the page reports its last CFI after initialization.
     */
    private CFI lastCFIOnPage;

    @Override
    protected int getContentView() {
        return R.layout.dialog_epubpopup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read the dialog title from the arguments
        mTitle = getArguments().getString(DIALOG_TITLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Allow the dialog to be cancelled
        setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Dims the activity behind the dialog while it is shown.
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Views are looked up in the dialog returned by super.onCreateDialog, so its layout must
        // contain these ids.
        mDropDown = (Spinner) dialog.findViewById(R.id.dialog_dropdown);
        mTitleText = (TextView) dialog.findViewById(R.id.dialogText);
        mWebView = (EPubWebView) dialog.findViewById(R.id.dialog_webView);
        mWebView.setEPubWebViewListener(this);
        mLoadingFrameLayout = (FrameLayout) dialog
                .findViewById(R.id.loadingFrameLayoutDialogView);

        ImageView close = (ImageView) dialog.findViewById(R.id.close_dialog);

        close.setClickable(true);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View _view) {
                // The id check keeps dismiss tied to the close image.
                if (_view.getId() == R.id.close_dialog) {
                    dismiss();
                }
            }
        });

        mForwardLocation =
                (LinearLayout) dialog.findViewById(R.id.forwardLocation);
        mForwardLocationText =
                (TextView) dialog.findViewById(R.id.forwardLocationText);

        return dialog;
    }

    protected CFI getLastCFI() {
        return lastCFIOnPage;
    }

    protected Spinner getDropDown() {
        return mDropDown;
    }

    protected EPubWebView getWebView() {
        return mWebView;
    }

    protected TextView getTitleText() {
        return mTitleText;
    }

    protected LinearLayout getForwardLocation() {
        return mForwardLocation;
    }

    protected TextView getForwardLocationText() {
        return mForwardLocationText;
    }

    /**
     * Helper method for loading up the loadDataWithBaseURL method in the dialog's webview
     * with the text and images that will be displayed.
     *
     * @param loadDataText the complete data to display (typically html) in {@link
     *                     String} html format
     */
    protected void loadContent(String loadDataText) {
        // Shown before loading so the content appears once rendered.
        mWebView.setVisibility(View.VISIBLE);

        // A null base URL leaves relative links without a base to resolve against, and a null
        // history URL adds no history entry.
        mWebView.loadDataWithBaseURL(null, loadDataText, "text/html", "utf-8", null);

    }

    protected void showLoadingIndicator() {
        mLoadingFrameLayout.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingIndicator() {
        mLoadingFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void videoFound(WebView webView, String filename, String url) {
    }

    @Override
    public void onFinishedLoading(EPubWebView webView) {
        // Loading finished: the required scripts are injected, and the page later answers through
        // onInitialized.
        webView.loadRequiredJavascript();
    }

    @Override
    public void onInitialized(WebView webView) {
        if (webView instanceof EPubWebView) {
            final EPubWebView ePubWebView = (EPubWebView) webView;
            // Marked loaded before the CSS and CFI scripts are queued.
            ePubWebView.setJavascriptLoaded(true);

            // Posted to the UI thread so the scripts run there whichever thread delivered the
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String javascript = EPubJavascriptHelper.javascriptForChangingCustomCSS();

                    if (ePubWebView != null) {
                        ePubWebView.loadJavascript(javascript);
                        // The page answers through getLastCFIOnPage.
                        ePubWebView.loadJavascript("fireGetLastCFIOnPageNotification();");
                    }
                }
            });
        }
    }

    @Override
    public void onSelectedTextInfo(WebView webView, String action, CFI cfi, String text,
                                   boolean hasWorkbookIndexEntries) {

    }

    @Override
    public void onCFILocationChanged(WebView webView, CFI cfi) {

    }

    @Override
    public void onFootnoteClicked(WebView webView, CFI footnoteCFI, String title) {
    }

    @Override
    public void videoStart(WebView webView) {
    }

    @Override
    public void videoFinish(WebView webView) {
    }

    @Override
    public void videoDecrypted(WebView webView) {
    }

    @Override
    public void onScriptureReferenceClicked(WebView webView, SFI sfi) {
    }

    @Override
    public void onAnnotationClicked(WebView webView, long annotationId) {
    }

    @Override
    public void onCustomCSSChanged(WebView webView) {
        // The custom CSS has been applied, so the overlay is hidden on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingIndicator();
            }
        });
    }

    @Override
    public void onWorkbookResponseClicked(WebView webView,
                                          Long annotationId, CFI questionCFI, CFI responseCFI, String questionText) {
    }

    @Override
    public void onReceivedError(WebView webView, EPubWebViewClient.ErrorCode errorCode,
                                String description, String failingUrl) {

    }

    @Override
    public void getLastCFIOnPage(WebView webView, CFI lastCFI) {
        Log.d(TAG, "getLastCFIOnPage: " + lastCFI);
        lastCFIOnPage = lastCFI;
    }

    @Override
    public void overrideUrlLoading(EPubWebView webView, String url) {

    }
}
