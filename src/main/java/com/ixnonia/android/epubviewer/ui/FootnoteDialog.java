/*
 * Shows one footnote in an EPubPopUp web view, and lets the user follow scripture references out
 * of it and come back. onCreate reads the arguments, registers the dialog as listener on both
 * products' parsers and starts the default translation's scripture navigation fetch.
 * onCreateDialog sets up the title and the forward location, then asks the parser for the main
 * footnote fragment. The parser answers through onFragmentFetched, which stores the HTML and loads
 * it. A clicked scripture reference loads from the default translation, the back key returns to
 * the main footnote, and the forward location sends a FootnoteDialogResult and dismisses.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.R;
import com.ixnonia.android.epubviewer.parser.EPubParser;
import com.ixnonia.android.epubviewer.parser.ResultWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Dialog for a single footnote
 * 
 */
public class FootnoteDialog extends EPubPopUp implements EPubParser.Listener<Footnote>, View.OnClickListener,
        DialogInterface.OnKeyListener {
    /**
     * Keys under which newInstance stores its arguments and onCreate reads them back.
     */
    private static final String TAG = FootnoteDialog.class.getSimpleName();
    private static final String FRAGMENT_IDENTIFIER = "fragmentidentifier";
    private static final String DATA_VALUE = "data-value";
    private static final String DEFAULT_TRANSLATION = "defaulttranslation";

    private EPubProduct mEPubProduct;
    private EPubProduct mDefaultTranslation;
    
    private CFI mFragmentIdentifier;
    /**
     * What the web view shows now: the main footnote, or a Footnote holding only an SFI after a
     * scripture reference was followed; it stays null until content has loaded, and onKey compares
     * it with the main footnote.
     */
    private Footnote mCurrentlySelectedFootnote;
    /**
     * Main footnote, built in onCreate; it is also the tag passed to fetchFragment, so
     * onFragmentFetched can tell its own result by equals.
     */
    private Footnote mMainFootnoteFragment;

    private String footnoteTitle;

    /**
     * The values go into the fragment arguments rather than fields, so the framework can restore
     * them when it recreates the fragment; every product passed must be Serializable.
     */
    public static FootnoteDialog newInstance(String title, EPubProduct product, EPubProduct defaultTranslation, CFI fragmentIdentifier) {
        Bundle args = new Bundle();
        args.putString("dialogtitle", title);
        args.putSerializable(FRAGMENT_IDENTIFIER, fragmentIdentifier);
        args.putSerializable(DEFAULT_TRANSLATION, defaultTranslation);
        args.putSerializable("epubproduts", product);
        FootnoteDialog fragment = new FootnoteDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        footnoteTitle = args.getString("dialogtitle");
        mDefaultTranslation = (EPubProduct) args.getSerializable(DEFAULT_TRANSLATION);
        CFI fragmentIdentifier = (CFI) args.getSerializable(FRAGMENT_IDENTIFIER);
        // The CFI is wrapped as a Footnote with an empty text, and its text is filled in only when
        // the fetch returns.
        mMainFootnoteFragment = new Footnote(fragmentIdentifier, false);
        mFragmentIdentifier = (CFI) args.getSerializable(FRAGMENT_IDENTIFIER);
        mMainFootnoteFragment.setFragmentText("");

        mEPubProduct = (EPubProduct) args.getSerializable("epubproduts");
        // Both parsers report to this dialog: fragment fetches come from the footnote's product,
        // scripture navigation from the default translation. The listeners are set before
        // fetchScriptureNavigation so that its callback reaches this dialog.
        mEPubProduct.getParser().setListener(this);
        mDefaultTranslation.getParser().setListener(this);
        mDefaultTranslation.getParser().fetchScriptureNavigation();
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        getTitleText().setText(footnoteTitle);
        getTitleText().setOnClickListener(this);
        getTitleText().setVisibility(View.VISIBLE);
        // A footnote has no translation choice, so the drop-down is hidden and the title shows
        // instead.
        getDropDown().setVisibility(View.GONE);

        dialog.setOnKeyListener(this);
        
        // The forward location starts visible only when the default translation allows continue
        // reading; loadContent(Footnote) hides it again once the footnote text arrives.
        if(mDefaultTranslation.isAllowContinueReadingIn()) {
            getForwardLocationText().setText(R.string.footnote_location);
            getForwardLocation().setVisibility(View.VISIBLE);
            getForwardLocation().setOnClickListener(this);
        } else {
            getForwardLocation().setVisibility(View.GONE);
        }

        // The views must be set up before the fetch starts, because the answer comes back through
        // onFragmentFetched, which writes into the web view.
        fetchFootnoteList(mMainFootnoteFragment);

        return dialog;
    }

    /**
     * load or reload the web view. this is to be called when fetched footnote
     * is a fragment
     **/
    private void loadContent(Footnote footnote) {
        try {

            // The base URL is the footnote document's content URL, so relative links and resources
            // in the fragment HTML resolve against that document. The last argument is an empty
            // history URL.
            getWebView().loadDataWithBaseURL(
                    mEPubProduct.getParser().getContentURLForResource(footnote.getCFI()).toString(),
                    footnote.getFragmentText(),
                    "text/html",
                    "utf-8", "");

            // set the currently selected footnote
            mCurrentlySelectedFootnote = mMainFootnoteFragment;
            // While footnote text is showing, there is nothing to continue reading, so the forward
            // location is hidden.
            getForwardLocation().setVisibility(View.GONE);
        } catch (MalformedURLException exception) {
            // On a bad URL, nothing is loaded and the selected footnote stays as it was.
            Log.e(TAG, "Malformed URL", exception);
        }

    }

    /**
     * load or reload the web view. this is to be called when we are linking
     * off to scripture references.
     **/
    private void loadContent(final SFI sfi) {

        showLoadingIndicator();

        try {
            // Scripture links always open in the default translation, not in the product that owns
            // the footnote.
            final URL url = mDefaultTranslation.getParser().getContentURLForResource(sfi);
            getWebView().loadUrl(url.toString());

            // A new Footnote holding only the SFI; it differs from the main footnote, so a back
            // press reloads the main footnote instead of dismissing.
            mCurrentlySelectedFootnote = new Footnote();
            mCurrentlySelectedFootnote.setSFI(sfi);
            final String shortName = mDefaultTranslation.getShortName();
            String name = shortName;
            // The label falls back to the full name when the short name is null or empty; for
            // example, a short name of "" and a name of X gives the continue_reading string, a
            // space, then X.
            if (Utils.isNullOrEmpty(shortName)) {
                name = mDefaultTranslation.getName();
            }
            final String readingIn = getResources().getString(R.string.continue_reading) + " " + name;
            if (mDefaultTranslation.isAllowContinueReadingIn()) {
                getForwardLocationText().setText(readingIn);
                getForwardLocation().setVisibility(View.VISIBLE);
            } else {
                getForwardLocation().setVisibility(View.GONE);
                // With continue reading disallowed, the click listener is also removed, so the
                // hidden view can't send a result.
                getForwardLocation().setOnClickListener(null);
            }
            
        } catch (MalformedURLException exception) {
            hideLoadingIndicator();
            Log.e(TAG, "", exception);
        }
    }

    /**
     * fetch the footnote.
     * 
     * @param fragmentIdentifier
     */
    private void fetchFootnoteList(Footnote fragmentIdentifier) {
        showLoadingIndicator();
        try {
            // The footnote is passed as the request tag, and onFragmentFetched gets it back to
            // know which footnote the HTML belongs to.
            mEPubProduct.getParser().fetchFragment(fragmentIdentifier.getCFI(), fragmentIdentifier);
        } catch (IOException e) {
            hideLoadingIndicator();
            Log.e(TAG, "I/O exception", e);
        }
    }


    /**
     * fetch the selected footnote.
     */
    private void fetch(Footnote footnote) {
        showLoadingIndicator();
        try {
            mEPubProduct.getParser().fetchFragment(footnote.getCFI(), footnote);
        } catch (IOException e) {
            hideLoadingIndicator();
            Log.e(TAG, "I/O exception", e);
        }
    }

    /**
     * delegates */
    @Override
    public void onFragmentFetched(ResultWrapper resultWrapper, Footnote footnoteFragment) {
    	// The parser may answer after the dialog is detached; getResources would throw then, so
    	// the result is dropped.
    	if (getActivity() == null) {
    		return;
    	}
        // A result with no exception counts as success. On failure, only a log entry is written
        // and the web view keeps what it showed.
        if (Utils.isNullOrEmpty(resultWrapper.getException())) {
            // Only the main footnote gets the fixed footnotes title. Both branches then store the
            // HTML and load it.
            if (footnoteFragment.equals(mMainFootnoteFragment)) {
                Log.i(TAG, resultWrapper.getResult());

                // set the footnote title
                // footnote title should be set to one single word - Footnotes
                footnoteFragment.setFootnoteTitle(getResources().getString(R.string.footnotes));
                footnoteFragment.setFragmentText(resultWrapper.getResult());
                loadContent(footnoteFragment);
            } else {
                footnoteFragment.setFragmentText(resultWrapper.getResult());
                loadContent(footnoteFragment);
            }
        } else {
            Log.e(TAG, "Error fetching fragment", resultWrapper.getException());
        }

    }

    @Override
    public void onScriptureReferenceClicked(WebView view, final SFI sfi) {
        // A click that arrives after detaching is ignored, since getActivity is needed to reach
        // the UI thread.
        if (getActivity() == null) {
            return;
        }
        // the web view reports clicks off the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContent(sfi);
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onManifestMetadataInitialized(ResultWrapper resultWrapper) {
    }

    @SuppressWarnings("unused")
    @Override
    public void onContainerInitialized(ResultWrapper resultWrapper) {
    }

    @SuppressWarnings("unused")
    @Override
    public void onWorkbookIndexInitialized(ResultWrapper resultWrapper) {
    }

    @SuppressWarnings("unused")
    @Override
    public void onTOCInitialized(ResultWrapper resultWrapper) {
    }

    @Override
    public void onScriptureNavigationInitialized(ResultWrapper resultWrapper) {
        // do nothing with return value here, because we don't care.
    }

    @SuppressWarnings("unused")
    @Override
    public void onSupportedIndexesInitialized(ResultWrapper resultWrapper) {
    }

    @SuppressWarnings("unused")
    @Override
    public void onSpineInitialized(ResultWrapper resultWrapper) {
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick in FootnoteDialog clicked");
        // Only the forward location view is handled; clicks on the title are logged and then
        // ignored.
        switch (view.getId()) {
            case R.id.forwardLocation:
                Log.i(TAG, "footnote location clicked");
                try {
                    FootnoteDialogResult dialogResult;
                    // The result carries the SFI only when no last CFI is recorded and the shown
                    // content came from a scripture link; otherwise it carries the last CFI. Both
                    // use the default translation as the product.
                    if(Utils.isNullOrEmpty(getLastCFI()) && !Utils.isNullOrEmpty(mCurrentlySelectedFootnote.getSFI())) {
                        dialogResult = new FootnoteDialogResult(mDefaultTranslation, mCurrentlySelectedFootnote.getSFI());
                    } else {
                        dialogResult = new FootnoteDialogResult(mDefaultTranslation,
                                getLastCFI() );
                    }
                    // The dialog is dismissed before the result is sent, on both the success and
                    // the failure path.
                    dismiss();
                    sendResult(Activity.RESULT_OK, "resultobject", dialogResult);
                } catch (Exception e) {
                    dismiss();
                    sendResult(Activity.RESULT_CANCELED, "", "");
                }
                break;
        }
    }

    /**
     * This custom on key listener is for handling the back button when the
     * first layer of cross reference is clicked. it will load back the original
     * footnote fragment.
     * 
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only key-down acts, so one press does one step and the matching key-up is ignored.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                // From a followed scripture reference, back reloads the stored main footnote text
                // without refetching; from the main footnote it closes the dialog.
                if (!mMainFootnoteFragment.equals(mCurrentlySelectedFootnote)) {
                    loadContent(mMainFootnoteFragment);
                } else {
                    dialogInterface.dismiss();
                }
            }
        }
        // Every key event is reported as handled, so no key reaches the dialog's default handling.
        return true; // do not propagate this event
    }

    /**
     * this class wraps all information for the result for which this dialog
     * fragment is started for.
     * 
     */
    public class FootnoteDialogResult implements Serializable {
        private CFI cfi;
        private SFI sfi;
        private EPubProduct product;

        private FootnoteDialogResult(EPubProduct product) {
            this.product = product;
        }

        public FootnoteDialogResult(EPubProduct product, SFI sfi) {
            this(product);
            this.sfi = sfi;
        }

        public FootnoteDialogResult(EPubProduct product, CFI cfi) {
            this(product);
            this.cfi = cfi;
        }

        public SFI getSFI() {
            return sfi;
        }

        public CFI getCFI() {
            return cfi;
        }

        public EPubProduct getProduct() {
            return product;
        }
    }
}
