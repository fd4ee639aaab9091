/*
 * Displays one EPUB product as a reading pane whose chapters are held in a small cache of web
 * views, one per spine entry. onCreate starts the parser, and its answers arrive through the
 * listener callbacks in a chain: container first, then spine, table of contents, metadata and
 * supported indexes, and after those the scripture and workbook indexes. Each load overload
 * reduces a table-of-contents entry, CFI, CFI string, scripture reference or URL to a spine index
 * plus an optional in-page location. load(int, Location) then fills the cache around that index
 * and shows the current view. Web view callbacks report page readiness, location changes and taps
 * on annotations, footnotes and references; the dialogs they open return through onActivityResult,
 * and annotations are saved through AnnotationManager both locally and remotely.
 */
package com.ixnonia.android.epubviewer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.cfi.CFIException;
import com.ixnonia.android.epublican.epub.cfi.CFIParser;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.R;
import com.ixnonia.android.epubviewer.epublican.CFIString;
import com.ixnonia.android.epubviewer.epublican.CFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.IndexEntry;
import com.ixnonia.android.epubviewer.epublican.SFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.TOCEntry;
import com.ixnonia.android.epubviewer.parser.EPubParser;
import com.ixnonia.android.epubviewer.parser.EPubSpineEntry;
import com.ixnonia.android.epubviewer.parser.LocalEPubParser;
import com.ixnonia.android.epubviewer.parser.ResultWrapper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens to three sources: the parser, the pane's web views and the toolbar buttons. The host
 * activity must implement ActivityCallback.
 */
public class EPubPaneFragment extends Fragment implements EPubParser.Listener<Object>, EPubPaneWebView.EPubPaneWebViewListener, View.OnClickListener {
    private static final String TAG = "EPubPaneFragment";
    private static final String DIALOG_NAVIGTION_MENU = "navigationmenu";
    private static final String DIALOG_SCRIPTURE_REFERENCE = "scripturereferencemenu";
    private static final String DIALOG_VIEW_FRAGMENT = "dialogviewfragment";
    private static final String DIALOG_ANNOTATION = "dialogannotation";
    /**
     * Request codes passed with setTargetFragment, so onActivityResult can tell which dialog
     * answered.
     */
    private static final int REQUEST_OPEN_NAVIGATION_MENU = 1;
    private static final int REQUEST_OPEN_SCRIPTURE_REFERENCE_DIALOG = 3;
    private static final int REQUEST_OPEN_FOOTNOTE_DIALOG = 4;
    private static final int REQUEST_OPEN_ANNOTATION_DIALOG = 5;
    public static final String FRAGMENT_PROPERTIES = "fragment_properties";
    /**
     * Spine index of the page on screen. getCurrentEPubPaneWebView finds the cached view by this
     * index, and it stays 0 until the first load changes it.
     */
    private int mCurrentSpineIndex;
    private EPubParser<Object> mEPubParser;
    private TextView mTitleTextView;
    private FrameLayout mLoadingFrameLayout;
    private ImageView mNavigationSyncImage;
    private ImageButton mNavigationMenuButton;
    private EPubFragmentProperties mFragmentProperties;
    /**
     * Set when a scripture or footnote jump goes to another product. The index beside it is the
     * spine index that was current then, and onResume reloads it.
     */
    private boolean mHasBeenPushedToBackStack;
    private int mHasBeenPushedToBackStackIndex;
    private EPubProduct mProduct;
    /**
     * Cached chapter views, never more than mNumberOfCachedChapters. Each carries the spine index
     * it holds; when the cache is full, load reuses a view instead of removing one.
     */
    private List<EPubPaneWebView> mEPubWebViews;
    /**
     * Default cache size. onCreate replaces it with the value in the fragment properties when that
     * value is positive.
     */
    private int mNumberOfCachedChapters = 3;
    private View mToolbar;
    private View mToolbarBottom;
    private ProgressBar mBookProgressBar;
    private TextView mBCVTextView;
    private FrameLayout webViewsFrameLayout;
    /**
     * Set when a footnote dialog is shown. overrideUrlLoading then ignores its next call once and
     * clears the flag.
     */
    private boolean footnoteWasClicked;
    private EPubNavigationDialog epubNavigationDialog;
    private FootnoteDialog footnoteDialog;
    private ScriptureReferenceDialog scriptureDialog;
    private AnnotationResponseDialog annotationResponseDialog;
    private ActivityCallback activityCallback;
    private Annotation.HighlightColor highlightColor = Annotation.HighlightColor.YELLOW;
    /**
     * Id of the annotation being edited. It is set when an annotation is tapped or a highlight is
     * created, editCurrentHighlight and deleteCurrentHighlight act on it, and
     * updateAnnotationForRemoteSave moves it to the server's id.
     */
    private long currentEditAnnotationId;
    /**
     * Chapter entry of the scripture index that last contained a reported location. While later
     * locations stay inside it, onCFILocationChanged skips the full book and chapter search.
     */
    private SFItoCFIIndexEntry lastKnownBibleBookChapterEntry;
    private EPubPaneWebView.Location<?> lastLocation;

    /**
     * Action values that onSelectedTextInfo recognizes; it ignores any other action.
     */
    public static final String SELECTED_TEXT_KEY_BOOKMARK = "bookmark";
    public static final String SELECTED_TEXT_KEY_NOTE = "note";
    public static final String SELECTED_TEXT_KEY_HIGHLIGHT = "highlight";
    public static final String SELECTED_TEXT_KEY_COPY = "copy";

    public Annotation.HighlightColor getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Annotation.HighlightColor highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * The properties go into the arguments bundle, which onCreate reads back. A fragment the
     * framework recreates from its arguments therefore shows the same product.
     */
    public static EPubPaneFragment newInstance(EPubFragmentProperties properties) {
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_PROPERTIES, properties);
        EPubPaneFragment fragment = new EPubPaneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the pane open or close the activity's highlight edit mode and hand a location in
     * another product to the activity.
     */
    public interface ActivityCallback {
        public void startHighlightEditMode();

        public void forceCloseHighlightEditMode();

        public void scriptureForward(EPubProduct product, EPubPaneWebView.Location<?> location);
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must implement ActivityCallback; if it does not, this cast throws a
        // ClassCastException when the fragment attaches.
        activityCallback = (ActivityCallback) activity;
        super.onAttach(activity);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The properties must be present; newInstance is what puts them in the arguments.
        mFragmentProperties = (EPubFragmentProperties) getArguments().getSerializable(FRAGMENT_PROPERTIES);

        // For example, a property value of 5 keeps five chapters cached, while 0 or a negative
        // value keeps the default of 3.
        if (this.mFragmentProperties.getmNumberOfCachedChapters() > 0) {
            this.mNumberOfCachedChapters = this.mFragmentProperties.getmNumberOfCachedChapters();
        }

        mHasBeenPushedToBackStack = false;
        mHasBeenPushedToBackStackIndex = 0;

        // The list starts empty; load adds views until it reaches the cache size.
        mEPubWebViews = new ArrayList<EPubPaneWebView>(this.mNumberOfCachedChapters);

        mProduct = mFragmentProperties.getMainProduct();

        //Set the Product's listeners

        mProduct.getParser().setListener(this);

        mEPubParser = mProduct.getParser();

        // Starts the parser chain, which onContainerInitialized continues. The listener is set
        // before this call so that no answer is missed.
        mEPubParser.fetchContainerEntries();

        Log.i(TAG, "EPubParserHandler Thread started");

    }


    /*
   START CreateView
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_epub_pane, container, false);

        // The loading overlay stays visible until the current page has its CSS applied, when
        // hideLoadingView fades it out.
        mLoadingFrameLayout = (FrameLayout) v.findViewById(R.id.loadingFrameLayoutDialogView);
        mLoadingFrameLayout.setVisibility(View.VISIBLE);

        webViewsFrameLayout = (FrameLayout) v.findViewById(R.id.epubWebViewsFrameLayout);
        mTitleTextView = (TextView) v.findViewById(R.id.titleTextView);
        mBCVTextView = (TextView) v.findViewById(R.id.bcvTextView);

        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.epubFrameLayoutView);
        mToolbar = frameLayout.findViewById(R.id.genericToolbar);
        mToolbarBottom = frameLayout.findViewById(R.id.genericToolbarBottom);

        mNavigationMenuButton = (ImageButton) mToolbar.findViewById(R.id.menuButton);
        mNavigationSyncImage = (ImageView) mToolbar.findViewById(R.id.navigationSyncImage);

        // On first creation the sync image spins until onTOCInitialized replaces it with the menu
        // button. A view recreated after a back-stack return had those parser answers in its
        // earlier view, so the menu button shows at once.
        if (!mHasBeenPushedToBackStack) {
            RotateAnimation anim = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            // One full turn every 1000 ms, repeated without end, around the image's centre.
            anim.setDuration(1000);

            mNavigationSyncImage.startAnimation(anim);
        } else {
            mNavigationSyncImage.setVisibility(View.GONE);
            mNavigationMenuButton.setVisibility(View.VISIBLE);
            mNavigationMenuButton.setOnClickListener(this);
        }

        final ImageButton searchButton = (ImageButton) mToolbar.findViewById(R.id.searchButton);
        final LinearLayout upNavigationButton = (LinearLayout) mToolbar.findViewById(R.id.upNavigationButton);

        /* The search button is always hidden */
        searchButton.setVisibility(View.GONE);
        // Up navigation shows only when the support options include HAS_UP_NAVIGATION_SUPPORT;
        // onClick still checks that a target is set.
        if (mFragmentProperties.getEPubViewSupportOptions() != null && mFragmentProperties.getEPubViewSupportOptions().getSupportOptions().contains(EPubViewSupportOptions.SupportOption.HAS_UP_NAVIGATION_SUPPORT)) {
            upNavigationButton.setOnClickListener(this);
        } else {
            upNavigationButton.setVisibility(View.GONE);
        }

        mBookProgressBar = (ProgressBar) mToolbarBottom.findViewById(R.id.bookProgressBar);

        setTitleText();

        webViewsFrameLayout.setVisibility(View.VISIBLE);

        // The cached web views outlive the fragment's view, so on return they move from the old
        // layout into the new one. An Android view can have only one parent, so each view is
        // removed from its old parent first.
        if (mHasBeenPushedToBackStack) {
            for (final EPubPaneWebView epubPaneWebView : mEPubWebViews) {
                ((ViewGroup) epubPaneWebView.getParent()).removeView(epubPaneWebView);
                webViewsFrameLayout.addView(epubPaneWebView);
            }
        }

        return v;

    }

    /*
    END CreateView
    */


    /*
START ONRESUME
 */

    @Override
    public void onResume() {

        super.onResume();

        if (mHasBeenPushedToBackStack) {
            // This reloads the spine index that was current when a scripture or footnote jump to
            // another book pushed this fragment to the back stack, then clears the flag so later
            // resumes do not reload.
            mHasBeenPushedToBackStack = false;

            load(mHasBeenPushedToBackStackIndex);
        }

        // Only the current page is resumed here, because load pauses every other cached view.
        if (getCurrentEPubPaneWebView() != null) {
            getCurrentEPubPaneWebView().onResume();
        }

    }

    /*
    END ONRESUME
     */

    /*
    START onPause
     */

    @Override public void onPause() {
        // Open dialogs are dismissed so none is left over the paused pane, and every cached web
        // view is paused. Only the navigation dialog reference is cleared.
        if (!Utils.isNullOrEmpty(epubNavigationDialog)) {
            epubNavigationDialog.dismiss();
            epubNavigationDialog = null;
        }
        if (!Utils.isNullOrEmpty(footnoteDialog)) {
            footnoteDialog.dismiss();
        }
        if (!Utils.isNullOrEmpty(annotationResponseDialog)) {
            annotationResponseDialog.dismiss();
        }
        if (!Utils.isNullOrEmpty(scriptureDialog)) {
            scriptureDialog.dismiss();
        }
        for (WebView e : mEPubWebViews) {
            if (e != null) {
                e.onPause();
            }
        }
        super.onPause();
    }

    /*
    END onPause
     */


    /*
    START onStart
    */

    @Override public void onStart() {
        super.onStart();
        // onStop deleted the decrypted videos and the pages' lists of them. Pages already loaded
        // search their videos again on return, which decrypts them again.
        if (mEPubParser instanceof LocalEPubParser) {
            for (EPubWebView e : mEPubWebViews) {
                if (e.isJavascriptLoaded()) e.loadJavascript("javascript:findVideos();");
            }
        }
    }

    /*
    END onStart
     */


    /*
    START onStop
    */

    @Override public void onStop() {
        super.onStop();
        // Decrypted videos are removed only when the activity is really stopping, not during a
        // configuration change such as a rotation.
        if (!this.getActivity().isChangingConfigurations()) {
            for (EPubWebView e : mEPubWebViews) {
                if (e != null) e.removeVideosFromCache();
            }
        }
    }

    /*
    END onStop
     */


    /*
START EPubParser Listening
 */

    /**
     * Loads Container Entries || EPub Path
     *
     * @param result
     */
    @Override
    public void onContainerInitialized(ResultWrapper result) {
        // The container result names the root file. Spine, table of contents, metadata and
        // supported indexes are then requested, and each is answered in its own callback below.
        mEPubParser.setRootFileName(result.getResult());

        mEPubParser.fetchSpineEntries();
        mEPubParser.fetchTOCEntries();
        mEPubParser.fetchManifestMetadata();
        mEPubParser.fetchSupportedIndexes();

    }

    @Override
    public void onSpineInitialized(ResultWrapper resultWrapper) {

        //Only proceed while attached to an activity and showing its view, which may not be on
        //screen yet when a fast parser answers
        if (getActivity() == null || getView() == null) {
            return;
        }

        // The progress bar's maximum is the spine size, and load sets its progress to the spine
        // index being shown; an empty spine loads nothing.
        if (mEPubParser.getSpineEntries() != null && mEPubParser.getSpineEntries().size() > 0) {
            mBookProgressBar.setMax(mEPubParser.getSpineEntries().size());

            /* Get lastReadPosition */
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            // onCFILocationChanged saves this position under the content id plus
            // "_lastReadPosition".
            String lastReadPosition = preferences.getString(mEPubParser.getContentId() + "_lastReadPosition", null);

            // An explicit go-to location in the fragment properties takes precedence over the
            // saved reading position. One that wraps nothing (a popup target not known yet) is
            // passed over, so the pane still loads.
            if (!Utils.isNullOrEmpty(mFragmentProperties.getGoToLocation())
                    && mFragmentProperties.getGoToLocation().get() != null) {
                load(mFragmentProperties.getGoToLocation());
                return;
            }

            // Without a saved position the first spine entry opens, and a saved position that
            // fails to parse as a CFI opens the first entry as well.
            if (lastReadPosition == null) {
                load(0);
            } else {
                try {
                    CFI cfi = CFIParser.parse(lastReadPosition);
                    load(cfi);
                } catch (CFIException e) {
                    load(0);
                }
            }
        }
    }


    @Override
    public void onTOCInitialized(ResultWrapper resultWrapper) {
        // The button is enabled only while the activity is alive, because the table of contents
        // can arrive after the activity has begun finishing.
        Activity context = getActivity();
        if (context != null && !context.isFinishing()) {

            // Stop the sync animation and show the navigation menu button
            if (mNavigationSyncImage != null) {
                mNavigationSyncImage.setAnimation(null);
                mNavigationSyncImage.setVisibility(View.GONE);
            }
            if (mNavigationMenuButton != null) {
                mNavigationMenuButton.setOnClickListener(this);
                mNavigationMenuButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Uses the first metadata key equal to "title", ignoring case. With null metadata or no such
     * key the title stays as it was. onCreateView calls this, and onManifestMetadataInitialized
     * calls it again when metadata arrives later.
     */
    private void setTitleText() {
        // For title text
        Map<String, String> manifestMetadata = mEPubParser.getManifestMetadata();

        if (manifestMetadata != null) {
            for (String key : manifestMetadata.keySet()) {
                if (key.equalsIgnoreCase("title")) {
                    mTitleTextView.setText(manifestMetadata.get(key));
                    break;
                }
            }
        }

        return;
    }


    private void setBCVLocationText(final String text) {
        // The change is posted to the UI thread, so this method may be called from any thread; it
        // needs an attached activity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleTextView.getLayoutParams();
                if (Utils.isNullOrEmpty(text)) {
                    // RelativeLayout takes TRUE (-1) to add CENTER_IN_PARENT and 0 to remove it.
                    // The title is centred only while there is no book/chapter/verse text.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                } else {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                }
                mTitleTextView.setLayoutParams(params);
                mBCVTextView.setText(text);
            }
        });
    }


    @Override
    public void onSupportedIndexesInitialized(ResultWrapper resultWrapper) {

        if(getActivity() == null){
            return;
        }

        if (resultWrapper.getException() == null) {
            // The raw Set holds index names, which are compared with resource strings. The
            // scripture index enables scripture loads and book and chapter labels; the workbook
            // index enables the workbook entries drawn in pages.
            Set supportedIndexes = mEPubParser.getSupportedIndexes();

            Log.d(TAG, "Loaded supported indexes: " + Arrays.toString(supportedIndexes.toArray()));

            if (supportedIndexes.contains(getResources().getString(R.string.scripture_index))) {
                mEPubParser.fetchScriptureNavigation();
                Log.d(TAG, "Fetching scripture navigation");
            }
            if (supportedIndexes.contains(getResources().getString(R.string.workbook_index))) {
                mEPubParser.fetchWorkbookIndexes();
                Log.d(TAG, "Fetching workbook indexes");
            }

        } else {
            Log.e(TAG, "Error loading supported indexes", resultWrapper.getException());
        }
    }

    @Override
    public void onManifestMetadataInitialized(ResultWrapper resultWrapper) {

        if(getActivity() == null){
            return;
        }

        // Metadata that arrives while the fragment has no view does not update the title; its
        // view sets the title when it is created.
        if (getActivity() != null && getView() == null) {
            return;
        }

        if (resultWrapper.getException() == null) {
            //Reload the titletext with the new metadata
            setTitleText();
        }
    }


    @Override public void onScriptureNavigationInitialized(ResultWrapper resultWrapper) {

        // A failed scripture index load is only logged, so the label and any open navigation
        // dialog keep their current state.
        if(resultWrapper.getException() != null){
            Log.e(TAG,"",resultWrapper.getException());
            return;
        }

        // An open navigation dialog builds its verse tab from this index.
        if (epubNavigationDialog != null) {
            epubNavigationDialog.onScriptureNavigationInitialized(resultWrapper);
        }

        // A page that reported its place before the index arrived reports it again, so that the
        // Book Chapter label names its chapter. A page still loading reports once laid out.
        EPubPaneWebView currentWebView = getCurrentEPubPaneWebView();
        if (currentWebView != null) {
            currentWebView.loadJavascript("fireCurrentCFILocationNotification();");
        }
    }


    @Override
    public void onWorkbookIndexInitialized(ResultWrapper resultWrapper) {

        if (getActivity() == null) {
            return;
        }

        // Add the workbook index to the pages that have otherwise finished loading
        for (final EPubPaneWebView webView : mEPubWebViews) {

            if (webView.isJavascriptLoaded()) {
                jsLoadWorkbookEntriesIntoEPubWebView(webView);
            }
        }

    }

    /*
    END EPubParser Listening
     */


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled. Each request code matches a dialog this fragment
        // opened with itself as target.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_OPEN_NAVIGATION_MENU) {

            // The navigation dialog returns either a table-of-contents entry, loaded by its href,
            // or a scripture index entry, loaded by its CFI string; any other type is ignored.
            Serializable result = data.getSerializableExtra("resultobject");

            if (result instanceof TOCEntry) {
                TOCEntry tocEntry = (TOCEntry) result;
                load(tocEntry);
            } else if (result instanceof SFItoCFIIndexEntry) {
                //Load the BCV entry
                SFItoCFIIndexEntry bcvIndexEntry = (SFItoCFIIndexEntry) result;
                load(bcvIndexEntry.getValue());

            }
            // Cleared so that onPause does not try to dismiss a dialog that has already closed.
            epubNavigationDialog = null;
        } else if (requestCode == REQUEST_OPEN_SCRIPTURE_REFERENCE_DIALOG) {

            ScriptureReferenceDialog.ScriptureReferenceDialogResult result = (ScriptureReferenceDialog.ScriptureReferenceDialogResult) data.getSerializableExtra("resultobject");

            Log.d(TAG, "Product received " + result.getProduct().getName());
            if (mFragmentProperties.getEPubViewSupportOptions() != null) {
                // Records the current spine index so onResume can restore it when this fragment
                // comes back; only a target in another product pushes it to the back stack. The
                // jump only happens when support options are set.
                mHasBeenPushedToBackStack = !result.getProduct().equals(mProduct);
                mHasBeenPushedToBackStackIndex = getCurrentEPubPaneWebView().getSpineIndex();

                // One Location object serves both paths: this pane's own load, or the activity's
                // scriptureForward for another product.
                EPubPaneWebView.Location<CFI> location = new EPubPaneWebView.Location<CFI>();
                location.set(result.getCFI());


                if (result.getProduct().equals(mProduct)) {
                    load(location);
                } else {
                    activityCallback.scriptureForward(result.getProduct(), location);
                }

            }
        } else if (requestCode == REQUEST_OPEN_FOOTNOTE_DIALOG) {

            FootnoteDialog.FootnoteDialogResult result = (FootnoteDialog.FootnoteDialogResult) data.getSerializableExtra("resultobject");

            Log.d(TAG, "Product received " + result.getProduct().getName());
            if (mFragmentProperties.getEPubViewSupportOptions() != null) {
                mHasBeenPushedToBackStack = !result.getProduct().equals(mProduct);
                mHasBeenPushedToBackStackIndex = getCurrentEPubPaneWebView().getSpineIndex();

                // A footnote result without a CFI carries a scripture reference. That reference is
                // looked up in the default Bible product's scripture index to find a CFI string.
                if (Utils.isNullOrEmpty(result.getCFI())) {
                    CFIString cfiString = SFItoCFIIndexEntry.findCFIString(result.getSFI(), mFragmentProperties.getDefaultBibleProduct().getParser().getScriptureNavigation());

                    EPubPaneWebView.Location<CFIString> location = new EPubPaneWebView.Location<CFIString>();
                    location.set(cfiString);

                    if (result.getProduct().equals(mProduct)) {
                        load(location);
                    } else {
                        activityCallback.scriptureForward(result.getProduct(), location);
                    }

                } else {
                    EPubPaneWebView.Location<CFI> location = new EPubPaneWebView.Location<CFI>();
                    location.set(result.getCFI());

                    if (result.getProduct().equals(mProduct)) {
                        load(location);
                    } else {
                        activityCallback.scriptureForward(result.getProduct(), location);
                    }
                }

            }
        } else if (requestCode == REQUEST_OPEN_ANNOTATION_DIALOG) {
            Annotation annotation = (Annotation) data.getSerializableExtra("ANNOTATION_RESPONSE_KEY");
            Boolean shouldSaveAnnotation = (Boolean) data.getSerializableExtra("ANNOTATION_RESPONSE_IS_SAVED_KEY");

            if (annotation != null) {
                // Changes are drawn on the current page, where the tapped annotation or the
                // selection that opened the dialog sits.
                final EPubPaneWebView epubPaneWebView = getCurrentEPubPaneWebView();
                AnnotationManager am;
                switch (annotation.getAnnotationType()) {
                    case NOTE:
                    case BOOKMARK:
                        am = AnnotationManager.getInstance();
                        // Saving writes to the local store first. Only when that succeeds is the
                        // annotation drawn and sent to the server, and the server's answer
                        // replaces its local id through updateAnnotationForRemoteSave. Returning
                        // without saving deletes the annotation and removes its drawing by id.
                        if (shouldSaveAnnotation) {
                            if (am.saveLocal(annotation)) {
                                epubPaneWebView.loadJavascript(EPubJavascriptHelper.javascriptForDisplayingAnnotations(Collections.singletonList(annotation)));
                                am.saveRemote(annotation, new Callback<Annotation>() {
                                    @Override
                                    public void success(Annotation savedAnnotation, Response response) {
                                        Log.d(TAG, "Saved annotation to remote");
                                        updateAnnotationForRemoteSave(annotation, savedAnnotation);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Log.w(TAG, "Failed to save annotation to remote", error.getCause());
                                    }
                                });
                            } else {
                                Log.w(TAG, "Failed to save annotation to local");
                            }
                        } else {
                            am.delete(annotation);
                            epubPaneWebView.loadJavascript("removeAnnotationById(" + annotation.getId() + ");");
                        }
                        break;
                    // Workbook responses are not drawn one by one; the answer is saved, or deleted
                    // when the dialog returns without saving, and all entries for the current
                    // page are injected again.
                    case WORKBOOK_RESPONSE:
                        am = AnnotationManager.getInstance();
                        if (shouldSaveAnnotation) {
                            // The local result is stored at once; the remote callback then updates
                            // the id.
                            am.saveLocal(annotation);
                            am.saveRemote(annotation, new Callback<Annotation>() {
                                @Override
                                public void success(Annotation savedAnnotation, Response response) {
                                    updateAnnotationForRemoteSave(annotation, savedAnnotation);
                                    // The entries are injected again to carry the server's id.
                                    if (getActivity() != null) {
                                        jsLoadWorkbookEntriesIntoEPubWebView(epubPaneWebView);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.w(TAG, "Failed to save workbook response to remote", error.getCause());
                                }
                            });
                        } else {
                            am.delete(annotation);
                        }
                        // Entries are injected at once with the local state, and the remote
                        // callback injects them again after a server save.
                        jsLoadWorkbookEntriesIntoEPubWebView(epubPaneWebView);
                        break;
                }
            }
        }
    }

    @Override
    public void showHideToolbars() {

        // The buttons are looked up in the toolbar view on each call.
        ImageButton menuButton = (ImageButton) mToolbar.findViewById(R.id.menuButton);
        ImageButton searchButton = (ImageButton) mToolbar.findViewById(R.id.searchButton);
        LinearLayout upNavigationButton = (LinearLayout) mToolbar.findViewById(R.id.upNavigationButton);

        int animationTimeInMillis = getResources().getInteger(R.integer.toolbar_animation_time_in_millis);

        // Hiding moves the top bar up by its own height and the bottom bar down by its own height,
        // and setFillAfter keeps them there after the animation ends. Showing plays the reverse
        // moves from those offsets back to 0. The visibility flag decides which way the toggle
        // goes.
        if (mToolbar.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());
            animation.setDuration(animationTimeInMillis);
            animation.setFillAfter(true);

            TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, mToolbarBottom.getHeight());
            animation2.setDuration(animationTimeInMillis);
            animation2.setFillAfter(true);

            mToolbar.startAnimation(animation);
            mToolbarBottom.startAnimation(animation2);

            // The book progress bar stays disabled while the bottom toolbar is hidden.
            mToolbarBottom.findViewById(R.id.bookProgressBar).setEnabled(false);

            mToolbar.setVisibility(View.INVISIBLE);
            mToolbarBottom.setVisibility(View.INVISIBLE);

            // Block touches on the child buttons so they don't trigger when a user taps the now-invisible buttons
            View.OnTouchListener blockingTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            };
            menuButton.setOnTouchListener(blockingTouchListener);
            searchButton.setOnTouchListener(blockingTouchListener);
            upNavigationButton.setOnTouchListener(blockingTouchListener);
        } else {
            TranslateAnimation animation = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
            animation.setDuration(animationTimeInMillis);
            animation.setFillAfter(true);

            TranslateAnimation animation2 = new TranslateAnimation(0, 0, mToolbarBottom.getHeight(), 0);
            animation2.setDuration(animationTimeInMillis);
            animation2.setFillAfter(true);


            mToolbar.startAnimation(animation);
            mToolbarBottom.startAnimation(animation2);

            mToolbarBottom.findViewById(R.id.bookProgressBar).setEnabled(true);

            mToolbar.setVisibility(View.VISIBLE);
            mToolbarBottom.setVisibility(View.VISIBLE);

            // Allow touches in the child buttons
            menuButton.setOnTouchListener(null);
            searchButton.setOnTouchListener(null);
            upNavigationButton.setOnTouchListener(null);
        }
    }

    @Override
    public void changePages(EPubPaneWebView.Direction direction) {

        // Nothing happens until a spine entry is current, for example while the spine is still
        // empty.
        EPubSpineEntry currentSpineEntry = getCurrentSpineEntry();
        if (currentSpineEntry == null) {
            return;
        }


        int oldSpineIndex = mEPubParser.getSpineEntries().indexOf(currentSpineEntry);

        // RIGHT moves to the previous spine entry and LEFT to the next. Stepping before the first
        // entry or past the last makes load show a toast instead.
        switch (direction) {

            case RIGHT:
                load(--oldSpineIndex);
                break;

            case LEFT:
                load(++oldSpineIndex);
                break;
            case NONE:
                //do nothing
                break;
        }

    }

    /*
    LOAD METHODS
     */


    private void load(int spineIndex, EPubPaneWebView.Location<?> location) {

        // The central loader: it checks the index against the spine, fills the cache around it,
        // points each view at its initial location and then shows only the target view. The other
        // load overloads all end here.
        try {
            // Indexes outside the spine only show a toast and leave the current page and
            // mCurrentSpineIndex unchanged; for example, -1 comes from indexOf on an unknown entry
            // or from paging back from 0.
            if (spineIndex < 0) {
                Toast.makeText(getActivity(), "You have reached the beginning of the book", Toast.LENGTH_SHORT).show();
                return;
            }

            if (spineIndex >= mEPubParser.getSpineEntries().size()) {
                Toast.makeText(getActivity(), "You have reached the end of the book", Toast.LENGTH_SHORT).show();
                return;
            }

            mBookProgressBar.setProgress(spineIndex);

            EPubPaneWebView.Direction direction = EPubPaneWebView.Direction.NONE;
            final EPubPaneWebView sourceEPubPaneWebView = getCurrentEPubPaneWebView();

            // Only a step of exactly one entry gets a slide. Moving from 4 to 5 gives LEFT, from 5
            // to 4 gives RIGHT, and a jump from 4 to 9 gives NONE with no animation.
            if (Math.abs(mCurrentSpineIndex - spineIndex) == 1) {
                direction = (mCurrentSpineIndex < spineIndex) ? EPubPaneWebView.Direction.LEFT : EPubPaneWebView.Direction.RIGHT;
            }

            //We can start setting up the new view here
            mCurrentSpineIndex = spineIndex;

            //Trim the cache here and add the new page
            List<Integer> spineIndexesToLoad = getSpineIndexesToLoadForSpineIndex(spineIndex);

            for (Integer loadSpineIndex : spineIndexesToLoad) {
                // A view that already holds this index keeps its loaded page. Otherwise a cached
                // view is reused, or a new one is created.
                EPubPaneWebView epubPaneWebView = getEPubWebViewWithSpineIndex(loadSpineIndex);
                boolean alreadyExisting = (epubPaneWebView != null);


                if (!alreadyExisting) {
                    // When the cache is full, the first view whose spine index is not wanted is
                    // reused. Example: views hold 4, 5 and 6, and a load of 7 wants 7, 8 and 6, so
                    // the view holding 4 is taken.
                    if (mEPubWebViews.size() >= mNumberOfCachedChapters) {//Try to get the first view that is not supposed to be loaded, load over it
                        for (EPubPaneWebView e : mEPubWebViews) {
                            if (spineIndexesToLoad.contains(e.getSpineIndex())) continue;

                            epubPaneWebView = e;
                            break;
                        }

                    } else {//Create a new view
                        // New views search for videos only with a local parser, which matches the
                        // video handling in onStart and onStop.
                        epubPaneWebView = new EPubPaneWebView(getActivity(), null, this);
                        epubPaneWebView.setShouldSearchForVideos(mEPubParser instanceof LocalEPubParser);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                        //Add the view to the stack
                        webViewsFrameLayout.addView(epubPaneWebView, params);
                        mEPubWebViews.add(epubPaneWebView);

                        // The chrome client switches between the activity's non-video and video
                        // layouts. Its callback sets the full-screen and keep-screen-on window
                        // flags with a low-profile system UI while a video is full screen, and
                        // clears them afterwards.
                        View frameLayout = getActivity().findViewById(R.id.nonVideoLayout);
                        ViewGroup videoLayout = (ViewGroup) getActivity().findViewById(R.id.videoLayout);
                        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(frameLayout, videoLayout, null, epubPaneWebView);
                        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                            @Override
                            public void toggledFullscreen(boolean fullscreen) {
                                if (fullscreen) {
                                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                                    getActivity().getWindow().setAttributes(attrs);
                                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                } else {
                                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                                    getActivity().getWindow().setAttributes(attrs);
                                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                }
                            }
                        });
                        epubPaneWebView.setWebChromeClient(webChromeClient);
                    }

                    //Stop loading any previous loading
                    epubPaneWebView.stopLoading();
                }

                //Set its flag to be the spine index being loaded by default
                if (loadSpineIndex == spineIndex) {
                    // The target gets the requested location, which may be null. Chapters before
                    // the target open at their bottom and chapters after it at their top; for
                    // example, stepping back from 7 into a cached 6 shows the end of chapter 6.
                    epubPaneWebView.setInitialLocation(location);
                } else if (loadSpineIndex < spineIndex) {
                    epubPaneWebView.setInitialLocation(new EPubPaneWebView.Location<EPubPaneWebView.PageLocation>(EPubPaneWebView.PageLocation.BOTTOM));
                } else {
                    epubPaneWebView.setInitialLocation(new EPubPaneWebView.Location<EPubPaneWebView.PageLocation>(EPubPaneWebView.PageLocation.TOP));
                }

                // Only new or reused views load a URL. Each records its spine index first, so the
                // listener callbacks can match it to the cache.
                if (!alreadyExisting) {//Load the view with new content if the spine was added/change on cache

                    EPubSpineEntry epubSpineEntry = mEPubParser.getSpineEntries().get(loadSpineIndex);

                    URL contentURLForResource = mEPubParser.getContentURLForResource(epubSpineEntry.getPath());

                    epubPaneWebView.setSpineIndex(loadSpineIndex);

                    epubPaneWebView.loadUrl(contentURLForResource.toString());
                }
                // An already loaded target view moves now. A view still loading moves later, in
                // onCustomCSSChanged, which reads the initial location set above.
                if (loadSpineIndex == spineIndex && epubPaneWebView.isLoaded()) {
                    epubPaneWebView.goTo(epubPaneWebView.getInitialLocation());
                }

            }

            // Exactly the views holding the target index are shown, and every other view is hidden
            // and paused.
            for (final EPubPaneWebView webView : mEPubWebViews) {

                if (webView.getSpineIndex() == spineIndex) {

                    webView.setVisibility(View.VISIBLE);

                    if (webView.isLoaded()) {
                        // A loaded page reports its location at once, so the saved position and
                        // the book and chapter label update. The overlay is then hidden and the
                        // slide played; a page still loading keeps the overlay showing.
                        webView.loadJavascript("fireCurrentCFILocationNotification();");

                        mLoadingFrameLayout.setVisibility(View.GONE);

                        animatePageChange(webView, sourceEPubPaneWebView, direction);
                    } else {
                        mLoadingFrameLayout.setVisibility(View.VISIBLE);
                    }

                    webView.onResume();

                } else {
                    // A web view without width is made invisible first and hidden shortly after
                    if (webView.getWidth() == 0) {
                        webView.setVisibility(View.INVISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                webView.setVisibility(View.GONE);
                            }
                        }, 1);
                    } else {
                        webView.setVisibility(View.GONE);
                    }

                    // Hidden views are paused, while the shown view was resumed above.
                    webView.onPause();

                }
            }

        } catch (Exception e) {
            // Any exception is logged with its message only, and whatever steps of this load
            // remain are not done.
            Log.e(TAG, "load(,) caused exception: " + e.toString());
        }

    }

    /**
     * Load the given spineindex into the webview
     *
     * @param spineIndex
     */
    private void load(int spineIndex) {
        // A null location leaves the page at its own default position.
        load(spineIndex, null);
    }

    /**
     * Load the given entry into the webview
     *
     * @param epubSpineEntry
     */
    private void load(EPubSpineEntry epubSpineEntry) {

        try {
            // indexOf gives -1 for an entry that is not in the spine, which load rejects with the
            // beginning-of-book toast.
            int spineIndex = mEPubParser.getSpineEntries().indexOf(epubSpineEntry);
            load(spineIndex);
        } catch (Exception e) {
            Log.e(TAG, "Exception loading URL", e);
        }

    }

    /**
     * Loads the given CFIString into the webview
     *
     * @param cfiString
     */
    private void load(CFIString cfiString) {
        try {
            // A CFI string that fails to parse is logged, and nothing is loaded.
            CFI cfi = CFIParser.parse(cfiString.toString());
            load(cfi);
        } catch (CFIException e) {
            Log.e(TAG, "Exception loading CFIString", e);
        }
    }

    /**
     * Loads the given CFI into the webview
     *
     * @param cfi
     */
    private void load(CFI cfi) {
        // A null CFI is ignored. Otherwise the CFI's spine index picks the chapter, and the CFI
        // itself picks the place within it.
        if (cfi != null) {
            load(cfi.spineIndex(), new EPubPaneWebView.Location<CFI>(cfi));
        }

    }

    /**
     * Loads the given EPubTOCEntry into the webview
     *
     * @param epubTOCEntry
     */
    private void load(TOCEntry epubTOCEntry) {


        try {
            // The href is resolved to a content URL, and the first spine entry whose path occurs
            // in that URL is loaded. A fragment such as "#ch3" becomes an in-page location "ch3".
            // When no spine path matches, nothing is loaded.
            URL contentURL = mEPubParser.getContentURLForResource(epubTOCEntry.getHref());

            String contentURLString = contentURL.toString();
            String chapterID = contentURL.getRef();

            for (int x = 0; x < mEPubParser.getSpineEntries().size(); x++) {
                EPubSpineEntry epubSpineEntry = mEPubParser.getSpineEntries().get(x);
                if (contentURLString.contains(epubSpineEntry.getPath())) {
                    if (!Utils.isNullOrEmpty(chapterID)) {
                        load(x, new EPubPaneWebView.Location<String>(chapterID));
                    } else {
                        load(x);
                    }
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error loading EPubTOCEntry", e);
        }

    }

    private void load(EPubPaneWebView.Location<?> location) {
        // Dispatches on the wrapped value's type; each branch ends in one of the other load
        // overloads.
        if (location.get() instanceof CFI) {
            load((CFI) location.get());
            Log.i(TAG, "load CFI location");

        } else if (location.get() instanceof CFIString) {
            load((CFIString) location.get());
            Log.i(TAG, "load CFIString location");

        } else if (location.get() instanceof SFI) {
            SFI sfi = (SFI) location.get();
            // A scripture reference is looked up only among the top-level entries of the scripture
            // index, and only once that index has loaded. Without a match, nothing is loaded.
            if (mEPubParser.isScriptureNavigationLoaded()) {
                for (SFItoCFIIndexEntry sfiIndexEntry : mEPubParser.getScriptureNavigation()) {
                    if (sfiIndexEntry.getKey().equals(sfi)) {
                        try {
                            load(CFIParser.parse(sfiIndexEntry.getValue().toString()));
                        } catch (CFIException e) {
                            Log.e(TAG, "", e);
                        }
                        break;
                    }
                }
            }
            Log.i(TAG, "load SFI location");

        } else if (location.get() instanceof URL) {
            URL contentURL = (URL) location.get();

            // Only the URL's path is matched against spine paths, so the host does not affect the
            // match. The fragment, if any, again becomes the in-page location.
            String contentURLString = contentURL.getPath();
            String chapterID = contentURL.getRef();

            for (int x = 0; x < mEPubParser.getSpineEntries().size(); x++) {
                EPubSpineEntry epubSpineEntry = mEPubParser.getSpineEntries().get(x);
                if (contentURLString.contains(epubSpineEntry.getPath())) {
                    if (!(chapterID == null) && (chapterID.length() > 0)) {
                        load(x, new EPubPaneWebView.Location<String>(chapterID));
                    } else {
                        load(x);
                    }
                    break;
                }
            }

        } else if (location.get() instanceof String) {
        }
    }


    /*
    END LOAD METHODS
     */

    /*
    UTILITY
     */


    private EPubPaneWebView getCurrentEPubPaneWebView() {
        // Returns the first cached view holding mCurrentSpineIndex, or null when none does, as
        // before the first load.
        EPubPaneWebView webView = null;

        for (EPubPaneWebView paneWebView : mEPubWebViews) {
            if (paneWebView.getSpineIndex() == mCurrentSpineIndex) {
                webView = paneWebView;
                break;
            }

        }
        return webView;
    }


    /**
     * Returns the cached view holding the given spine index, or null.
     */
    private EPubPaneWebView getEPubWebViewWithSpineIndex(int spineIndex) {

        for (EPubPaneWebView epubPaneWebView : mEPubWebViews) {
            if (epubPaneWebView.getSpineIndex() == spineIndex) {
                return epubPaneWebView;
            }
        }
        return null;
    }
    //SPINEINDEX

    private EPubSpineEntry getCurrentSpineEntry() {
        // Out-of-range indexes give null; for example, index 0 with an empty spine.
        if (mCurrentSpineIndex < 0 || mCurrentSpineIndex >= mEPubParser.getSpineEntries().size()) {
            return null;
        }
        EPubSpineEntry epubSpineEntry = mEPubParser.getSpineEntries().get(mCurrentSpineIndex);
        return epubSpineEntry;
    }

    /**
     * Builds the list of spine indexes to keep cached: the target first, then alternately one
     * after and one before it at growing distance, skipping indexes outside the spine. With a
     * cache of 3 and 10 entries, index 5 gives 5, 6, 4; index 0 gives 0, 1, 2; index 9 gives 9, 8,
     * 7. The list never holds more than the spine has, so a one-entry spine gives just 0.
     */
    private List<Integer> getSpineIndexesToLoadForSpineIndex(int spineIndex) {

        List<Integer> spineIndices = new ArrayList<Integer>(mNumberOfCachedChapters);
        spineIndices.add(spineIndex);
        int spineSize = mEPubParser.getSpineEntries().size();


        int x = 1;
        while (spineIndices.size() < mNumberOfCachedChapters && spineIndices.size() < spineSize && x < spineSize) {

            int newIndex = spineIndex + x;

            if (newIndex < spineSize) {
                spineIndices.add(newIndex);
            }
            if (spineIndices.size() >= mNumberOfCachedChapters || spineIndices.size() >= spineSize) {
                break;
            }
            newIndex = spineIndex - x;
            if (newIndex >= 0) {
                spineIndices.add(newIndex);
            }
            x++;
        }


        return spineIndices;
    }

    private void animatePageChange(final EPubPaneWebView inView, EPubPaneWebView previousView, EPubPaneWebView.Direction direction) {

        // NONE and any other direction leave the page without an animation.
        if (direction != EPubPaneWebView.Direction.RIGHT && direction != EPubPaneWebView.Direction.LEFT) {
            return;
        }

        boolean isRight = (direction == EPubPaneWebView.Direction.RIGHT);

        // makeInAnimation's flag means "from the left", so RIGHT, the move to the previous entry,
        // slides in from the left, and LEFT slides in from the right, over 250 ms.
        Animation animation = AnimationUtils.makeInAnimation(getActivity(), isRight);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // The vertical scrollbar is hidden while the page slides and restored when the
                // slide ends.
                inView.setVerticalScrollBarEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                return;
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                inView.setVerticalScrollBarEnabled(true);
            }

        });
        inView.startAnimation(animation);
    }

    private void hideLoadingView() {
        // Hide the loading icon
        if (mLoadingFrameLayout.getVisibility() != View.GONE && !getCurrentEPubPaneWebView().videosAreProcessing()) {
            mLoadingFrameLayout.animate().alpha(0.f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoadingFrameLayout.setVisibility(View.GONE);
                    // Alpha is reset to 1 after the fade, so the next time the overlay is shown it
                    // appears fully opaque.
                    mLoadingFrameLayout.setAlpha(1.f);
                }
            });

            /*
             * A flag records that the tutorial was shown during this opening,
             * so it is shown only once rather than on every page change.
             */
            if (isAdded() && getActivity() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                // The tutorial starts only when the tutorial preference is on (default true) and
                // the this-opening flag is not yet set (default false). Setting the flag before
                // starting the activity keeps later page loads from starting it again.
                if (preferences.getBoolean(getString(R.string.tutorial_state), true) && !preferences.getBoolean(getString(R.string.tutorial_shown_this_opening), false)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.tutorial_shown_this_opening), true);
                    editor.apply();

                    // Also start up the tutorial if it has not been shown already
                    startActivity(new Intent(getActivity(), EPubTutorial.class));
                }
            }
        }
    }

    private void jsLoadCustomCSSIntoEPubWebView(final EPubPaneWebView webView) {

        // Does nothing once the fragment is detached. Otherwise the CSS script is posted to the UI
        // thread.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String javascriptString = EPubJavascriptHelper.javascriptForChangingCustomCSS();
                if (webView != null) webView.loadJavascript(javascriptString);
            }
        });
    }

    private void jsLoadAnnotationsIntoEPubWebView(final EPubPaneWebView webView) {

        if (getActivity() == null) {
            return;
        }

        // The CFI prefix selects this chapter's spine item. The step is twice the one-based spine
        // position, as CFI steps count element children in even numbers; for example, spine index
        // 2 gives "/6/6!".
        int spineEntry = 1 + webView.getSpineIndex();
        String cfiPrefix = "/6/" + (spineEntry * 2) + "!";

        AnnotationManager am = AnnotationManager.getInstance();
        // All annotations of this book that intersect the chapter prefix are drawn in one script.
        // When there are none, no script is sent.
        List<Annotation> annotationList = am.fetchIntersectingAnnotations(mEPubParser.getContentId(), cfiPrefix);

        if (annotationList.size() > 0) {
            final String javascriptString = EPubJavascriptHelper.javascriptForDisplayingAnnotations(annotationList);
            Log.i(TAG, javascriptString);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null) webView.loadJavascript(javascriptString);
                }
            });
        }
    }

    private void jsLoadWorkbookEntriesIntoEPubWebView(final EPubPaneWebView webView) {

        // Returns at once until the workbook index has loaded; onWorkbookIndexInitialized covers
        // pages that finished earlier.
        if (!mEPubParser.isWorkbookIndexLoaded()) {
            return;
        }

        int spineEntry = 1 + webView.getSpineIndex();
        String cfiPrefix = "/6/" + (spineEntry * 2) + "!";
        final List<CFItoCFIIndexEntry> workbookEntries = mEPubParser.getWorkbookIndex();

        // Maps each response entry on this page to its first saved annotation, or to null when the
        // response is unanswered. Both answered and unanswered responses are then sent to the page
        // in one script.
        Map responseEntries = new HashMap<>();

        /* Loop through the questions on this page */
        for (CFItoCFIIndexEntry questionEntry : workbookEntries) {
            /* We only want to include questions from this page */
            if (questionEntry.getKey().toString().contains(cfiPrefix)) {
                /* Loop through each response for this question */
                for (IndexEntry<CFIString, CFIString> entry : questionEntry.getChildren()) {
                    // Every child of a question entry is used as a CFItoCFIIndexEntry.
                    CFItoCFIIndexEntry responseEntry = (CFItoCFIIndexEntry) entry;
                    try {
                        List<Annotation> savedAnnotations = AnnotationManager.getInstance().fetchAnnotations(mEPubParser.getContentId(), responseEntry.getKey().toString());
                        /* This entry has a response */
                        if (savedAnnotations != null && savedAnnotations.size() != 0) {
                            Annotation savedAnnotation = savedAnnotations.get(0);
                            responseEntries.put(responseEntry, savedAnnotation);
                        } else { /* This question is unanswered */
                            responseEntries.put(responseEntry, null);
                        }
                    } catch (Exception ex) {
                        // A lookup that throws leaves only that response out of the map.
                        Log.e(TAG, "Exception while fetching workbook annotation: " + ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
        }

        // No script is sent when this page has no workbook questions.
        if (responseEntries.size() > 0) {
            final String javascript = EPubJavascriptHelper.javascriptForDisplayingWorkbookIndexEntries(responseEntries);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null) webView.loadJavascript(javascript);
                }
            });
        }
    }

    public void startSelectedTextEvent(String selectedAction) {
        EPubPaneWebView webView = getCurrentEPubPaneWebView();
        if (webView != null) {
            // The action is placed inside single quotes in the JavaScript call, so it reaches the
            // page's getSelectedTextInfo as a string literal. Nothing happens when no view is
            // current.
            webView.loadJavascript("getSelectedTextInfo('" + selectedAction + "')");
        }
    }

    public void editCurrentHighlight() {
        // Recolors the annotation named by currentEditAnnotationId with the chosen highlight
        // color, saves it locally and remotely, and redraws it on the current page at once. An id
        // with no stored annotation is only logged.
        Annotation annotation = AnnotationManager.getInstance().fetchAnnotation(currentEditAnnotationId);
        if (annotation != null) {
            Log.d(TAG, "editCurrentHighlight: currentEditAnnotationId=" + currentEditAnnotationId);
            final Annotation annotationToEdit = annotation;
            annotationToEdit.setColor(highlightColor);
            AnnotationManager.getInstance().saveLocal(annotationToEdit);
            AnnotationManager.getInstance().saveRemote(annotationToEdit, new Callback<Annotation>() {
                @Override public void success(Annotation savedAnnotation, Response response) {
                    updateAnnotationForRemoteSave(annotationToEdit, savedAnnotation);
                }

                @Override public void failure(RetrofitError error) {
                    Log.w(TAG, "Failed to edit existing annotation", error.getCause());
                }
            });

            List<Annotation> annotationList = new ArrayList<>();
            annotationList.add(annotationToEdit);
            String loadJavascript = EPubJavascriptHelper.javascriptForDisplayingHighlights(annotationList);
            getCurrentEPubPaneWebView().loadJavascript(loadJavascript);
        } else
            Log.d(TAG, "editCurrentHighlight: currentEditAnnotationId not found");
    }

    public void deleteCurrentHighlight() {
        Annotation annotation = AnnotationManager.getInstance().fetchAnnotation(currentEditAnnotationId);
        // The id is read before the delete so the page can remove the drawing with that id
        // afterwards.
        if (annotation != null) {
            long annotationId = annotation.getId();
            AnnotationManager.getInstance().delete(annotation);
            EPubPaneWebView currentEPubPaneWebView = getCurrentEPubPaneWebView();
            if (currentEPubPaneWebView != null) {
                currentEPubPaneWebView.loadJavascript("removeAnnotationById(" + annotationId + ");");
            }
        } else
            Log.d(TAG, "deleteCurrentHighlight: currentEditAnnotationId not found");
    }

    /*
        ONCLICK
     */


    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {

        // Toolbar clicks are ignored until a page is current, because the dialogs and targets
        // below need a loaded spine.
        if (getCurrentSpineEntry() == null) {
            return;
        }

        if (v.getId() == R.id.menuButton) {
            FragmentManager fm = getActivity().getFragmentManager();
            // The dialog receives the parser itself. The field keeps it so that
            // onScriptureNavigationInitialized can pass a late scripture index on to it and
            // onPause can dismiss it.
            epubNavigationDialog = EPubNavigationDialog.newInstance(mEPubParser, mFragmentProperties.getEPubViewSupportOptions());
            epubNavigationDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_NAVIGATION_MENU);
            show(epubNavigationDialog, fm, DIALOG_NAVIGTION_MENU);

        } else if (v.getId() == R.id.searchButton) {
            if (mFragmentProperties.getEPubViewSupportOptions() != null && mFragmentProperties.getEPubViewSupportOptions().getSearchTarget() != null) {
                startActivity(new Intent(getActivity(), mFragmentProperties.getEPubViewSupportOptions().getSearchTarget()));
            }
        } else if (v.getId() == R.id.upNavigationButton) {
            if (mFragmentProperties.getEPubViewSupportOptions() != null && mFragmentProperties.getEPubViewSupportOptions().getUpNavigationTarget() != null) {
                Intent upIntent = new Intent(getActivity(), mFragmentProperties.getEPubViewSupportOptions().getUpNavigationTarget());
                // From Jelly Bean on, the platform's navigateUpTo is used. Older versions start
                // the target with CLEAR_TOP and finish this activity instead.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().navigateUpTo(upIntent);
                } else {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(upIntent);
                    getActivity().finish();
                }

            }
        }
    }

    private void show(DialogFragment dialogFragment, FragmentManager fm, String key) {
        try {
            // Showing a dialog after onSaveInstanceState throws IllegalStateException. That
            // exception is caught and logged, so the dialog simply does not appear.
            dialogFragment.show(fm, key);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Caught exception thrown when onSaveInstanceState has been called");
        }
    }


/*
    EPubWebViewDelegate Methods
 */

    @Override
    public void onFinishedLoading(EPubWebView webView) {
        // Each finished page load injects the pane's required scripts into that view.
        webView.loadRequiredJavascript();
    }

    @Override
    public void overrideUrlLoading(EPubWebView webView, String url) {
        // The first link load after a footnote tap is swallowed and the flag cleared. Later links
        // load normally.
        if (footnoteWasClicked) {
            footnoteWasClicked = false;
            return;
        }
        try {
            // Links followed in a page are turned into a URL location and matched against spine
            // paths by load(Location). A string that is not a valid URL is only logged.
            URL contentURL = new URL(url);

            EPubPaneWebView.Location<URL> newLocation = new EPubPaneWebView.Location<URL>(contentURL);

            load(newLocation);

        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URL error", e);
        }

    }

    @Override
    public void onReceivedError(WebView webView, EPubWebViewClient.ErrorCode responseCode, String description, String failingUrl) {

    }


/*
    EPubPaneWebViewListener Methods
 */

    @Override public void onInitialized(WebView webView) {
        if (webView instanceof EPubPaneWebView) {
            EPubPaneWebView epubPaneWebView = (EPubPaneWebView) webView;
            Log.d(TAG, "onInitialized (spine " + epubPaneWebView.getSpineIndex() + ")");

            // This flag is what onStart and onWorkbookIndexInitialized check before sending more
            // scripts to the page.
            epubPaneWebView.setJavascriptLoaded(true);

            jsLoadCustomCSSIntoEPubWebView((EPubPaneWebView) webView);

            // Load the user-viewable annotations
            if (mFragmentProperties.getEPubViewSupportOptions() != null && mFragmentProperties.getEPubViewSupportOptions().getSupportOptions().contains(EPubViewSupportOptions.SupportOption.HAS_ANNOTATION_SUPPORT)) {
                jsLoadAnnotationsIntoEPubWebView(epubPaneWebView);

                // Load the book's workbook index
                if (mEPubParser.isWorkbookIndexLoaded()) {
                    jsLoadWorkbookEntriesIntoEPubWebView(epubPaneWebView);
                }
            } else { // Prevent long-clicking
                epubPaneWebView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                epubPaneWebView.setLongClickable(false);
            }
        }
    }

    @Override
    public void onCustomCSSChanged(WebView webView) {
        if (webView instanceof EPubPaneWebView) {
            EPubPaneWebView epubPaneWebView = (EPubPaneWebView) webView;
            // The flag is set for every pane view, whether or not it is the current page.
            epubPaneWebView.setCustomCSSApplied(true);

            Log.d(TAG, "onCustomCSSChanged: Spine: " + epubPaneWebView.getSpineIndex());
        }

        // Only the current page moves to its initial location and hides the overlay. Cached
        // neighbours keep their initial location until load makes them current and calls goTo.
        if (webView == getCurrentEPubPaneWebView() && getActivity() != null) {

            final EPubPaneWebView ePubWebView = (EPubPaneWebView) webView;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    //Go to the initial location, then clear it
                    if (ePubWebView != null) {
                        ePubWebView.goTo(ePubWebView.getInitialLocation());
                        // The initial location is cleared so that a later CSS report does not move
                        // the page back to it.
                        ePubWebView.setInitialLocation(null);
                        // The page reports its place once there: going to its top moves nothing
                        // on a page already at its top, so no scroll reports it.
                        ePubWebView.loadJavascript("fireCurrentCFILocationNotification();");
                    }

                    //Hide/Fade the loading view
                    hideLoadingView();
                }
            });
        }
    }

    @Override
    public void onCFILocationChanged(WebView webView, CFI cfi) {

        // Reports from cached neighbours are ignored, so only the visible page changes the saved
        // position and the label.
        if (!webView.equals(getCurrentEPubPaneWebView())) {
            return;
        }

        // How far have they read in this book?
        SharedPreferences.Editor preferences = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // The position is saved on every report, and onSpineInitialized reads it on the next
        // opening of this content id.
        preferences.putString(mEPubParser.getContentId() + "_lastReadPosition", cfi.toSpec());
        preferences.apply();

        if (!mEPubParser.isScriptureNavigationLoaded()) {
            Log.d(TAG, "onCFILocationChanged: The scripture navigation index is not yet loaded.");
        } else {
            SFI sfi;
            /* Check whether we can continue to use the last CFI the user had */
            if (lastKnownBibleBookChapterEntry != null) {
                // Reuses the cached chapter when it still contains the new CFI. For example,
                // scrolling within one chapter keeps the same label without searching all books.
                try {
                    CFI lastKnownLocation = CFIParser.parse(lastKnownBibleBookChapterEntry.getValue().toString());
                    if (lastKnownLocation.contains(cfi)) {
                        String bcv = lastKnownBibleBookChapterEntry.getKey().toCanonicalizedString();
                        setBCVLocationText(bcv);
                        Log.d(TAG, "onCFILocationChanged: Cached location: " + bcv);
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onCFILocationChanged: " + ex.toString());
                }
            }

            /* If we get here, this is either the first time or we need to update the sfi */
            sfi = null;
            // The cache is cleared before the search, so a location that falls in a book but
            // outside all its chapters leaves it empty.
            lastKnownBibleBookChapterEntry = null;
            /* Check each top-level book to find the chapter */
            for (SFItoCFIIndexEntry bookEntry : mEPubParser.getScriptureNavigation()) {
                CFI book = null;
                try {
                    book = CFIParser.parse(bookEntry.getValue().toString());
                } catch (Exception ex) {
                    Log.e(TAG, "onCFILocationChanged: " + ex.toString());
                }
                // When a book contains the CFI, its reference becomes the label. A chapter inside
                // it that also contains the CFI replaces the label and is cached. Only the first
                // matching book is searched.
                if (book != null && book.contains(cfi)) { /* We found the book; now check the chapters */
                    sfi = bookEntry.getKey();
                    for (IndexEntry<SFI, CFIString> chapterEntry : bookEntry.getChildren()) {
                        CFI chapter = null;
                        try {
                            chapter = CFIParser.parse(chapterEntry.getValue().toString());
                        } catch (Exception ex) {
                            Log.e(TAG, "onCFILocationChanged: " + ex.toString());
                        }
                        if (chapter != null && chapter.contains(cfi)) {
                            lastKnownBibleBookChapterEntry = (SFItoCFIIndexEntry) chapterEntry;
                            sfi = lastKnownBibleBookChapterEntry.getKey();
                            break;
                        }
                    }
                    break;
                }
            }

            // When no book contains the CFI, the label keeps its previous text.
            if (sfi != null) {
                String bcv = sfi.toCanonicalizedString();
                setBCVLocationText(bcv);
                Log.d(TAG, "onCFILocationChanged: " + bcv);

            }

        }
    }

    /* HTML FETCHING CALLBACK METHODS */
    @Override public void onFragmentFetched(ResultWrapper resultWrapper, Object o) {

    }

    /**
     * Returns the first verse entry of the chapter that contains the CFI, or the chapter's own
     * reference when none does. Verse CFIs that fail to parse are logged and skipped.
     */
    private SFI getVerseSFI(SFItoCFIIndexEntry chapterEntry, CFI cfi) {
        SFI sfi = chapterEntry.getKey();
        for (IndexEntry<SFI, CFIString> verseEntry : chapterEntry.getChildren()) {
            CFI verse = null;
            try {
                verse = CFIParser.parse(verseEntry.getValue().toString());
            } catch (Exception ex) {
                Log.e(TAG, "getVerseSFI: " + ex.toString());
            }
            if (verse != null && verse.contains(cfi)) {
                sfi = verseEntry.getKey();
                break;
            }
        }
        return sfi;
    }

    @Override
    public void onScriptureReferenceClicked(WebView webView, SFI sfi) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        // References with an empty canonical form are ignored. The dialog also needs an internet
        // connection, and any earlier scripture dialog is dismissed first.
        if (Utils.isNullOrEmpty(sfi.toCanonicalizedString())) {
            return;
        }
        if (!Utils.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), "You must be connected to the internet for this feature.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isNullOrEmpty(scriptureDialog)) {
            scriptureDialog.dismiss();
        }
        // The dialog gets the Bible products to choose from and the default one; its result
        // returns under REQUEST_OPEN_SCRIPTURE_REFERENCE_DIALOG.
        scriptureDialog = ScriptureReferenceDialog.newInstance("Scripture Reference", mFragmentProperties.getAvailableBibleProducts(), mFragmentProperties.getDefaultBibleProduct(), sfi);
        scriptureDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_SCRIPTURE_REFERENCE_DIALOG);
        show(scriptureDialog, fragmentManager, DIALOG_SCRIPTURE_REFERENCE);
    }

    @Override
    public void getLastCFIOnPage(WebView webView, CFI cfi) {

    }

    @Override
    public void onFootnoteClicked(WebView webView, CFI cfi, String noteText) {
        if (!Utils.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), "You must be connected to the internet for this feature", Toast.LENGTH_LONG).show();
            return;
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        String title = "Footnote";
        // The note text is appended to the title; for example, "a" gives "Footnote a".
        if (!Utils.isNullOrEmpty(noteText)) {
            title += " " + noteText;
        }
        if (!Utils.isNullOrEmpty(footnoteDialog)) {
            footnoteDialog.dismiss();
        }

        // close any highlight edit boxes still open
        activityCallback.forceCloseHighlightEditMode();

        // Make sure we have a Bible product to reference
        EPubProduct defaultBibleProduct = mFragmentProperties.getDefaultBibleProduct();
        // Without a default Bible product no dialog is shown and footnoteWasClicked stays unset.
        if (defaultBibleProduct != null) {
            footnoteDialog = FootnoteDialog.newInstance(title, mProduct, defaultBibleProduct, cfi);
            footnoteDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_FOOTNOTE_DIALOG);
            show(footnoteDialog, fragmentManager, DIALOG_VIEW_FRAGMENT);
            // The flag is set only after the dialog is shown, so overrideUrlLoading skips the link
            // load that follows the tap.
            footnoteWasClicked = true;
        }
    }

    @Override
    public void onAnnotationClicked(WebView webView, long annotationId) {
        Log.d(TAG, "onAnnotationClicked: " + annotationId);
        // The id is stored before the fetch, so it changes even when no annotation with that id is
        // found.
        this.currentEditAnnotationId = annotationId;

        Annotation annotation = AnnotationManager.getInstance().fetchAnnotation(annotationId);
        if (annotation == null) {
            return;
        }
        FragmentManager fragmentManager;
        // Highlights go to the activity's edit mode, where editCurrentHighlight and
        // deleteCurrentHighlight act on the stored id. Bookmarks and notes open the response
        // dialog, and other types do nothing.
        switch (annotation.getAnnotationType()) {
            case HIGHLIGHT:
                activityCallback.startHighlightEditMode();
                break;

            case BOOKMARK:
            case NOTE:
                if (!Utils.isNullOrEmpty(annotationResponseDialog)) {
                    annotationResponseDialog.dismiss();
                }

                // close any highlight edit boxes still open
                activityCallback.forceCloseHighlightEditMode();

                fragmentManager = getActivity().getFragmentManager();
                annotationResponseDialog = AnnotationResponseDialog.newInstance(annotation);
                annotationResponseDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_ANNOTATION_DIALOG);
                show(annotationResponseDialog, fragmentManager, DIALOG_ANNOTATION);
                break;
        }
    }

    @Override
    public void onWorkbookResponseClicked(WebView webView, Long annotationId, CFI indexCfi, CFI location, String questionTitle) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        Annotation annotation = null;
        // A tapped response with a saved annotation reopens that annotation. Otherwise a new
        // workbook response is made, placed at the index CFI and titled with the question.
        if (annotationId != null) {
            annotation = AnnotationManager.getInstance().fetchAnnotation(annotationId);
        }
        if (annotation == null) {
            annotation = new Annotation(Annotation.AnnotationType.WORKBOOK_RESPONSE, true);
            annotation.setLocation(indexCfi.toSpec());
            annotation.setAsset(mEPubParser.getContentId());
            annotation.setTitle(questionTitle);
        }

        if (!Utils.isNullOrEmpty(annotationResponseDialog)) {
            annotationResponseDialog.dismiss();
        }

        // close any highlight edit boxes still open
        activityCallback.forceCloseHighlightEditMode();

        annotationResponseDialog = AnnotationResponseDialog.newInstance(annotation);
        annotationResponseDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_ANNOTATION_DIALOG);
        show(annotationResponseDialog, fragmentManager, DIALOG_ANNOTATION);
    }

    @Override
    public void onSelectedTextInfo(final WebView webView, String action, CFI location, String highlightedText, boolean intersectsWorkbookEntry) {
        // Highlight, note and bookmark map to annotation types. Copy places the selected text on
        // the clipboard and returns before any location check, and any other action is ignored.
        if (Utils.isNullOrEmpty(action)) return;
        Annotation.AnnotationType annotationType;
        if (action.equals(SELECTED_TEXT_KEY_HIGHLIGHT)) {
            annotationType = Annotation.AnnotationType.HIGHLIGHT;
        } else if (action.equals(SELECTED_TEXT_KEY_NOTE)) {
            annotationType = Annotation.AnnotationType.NOTE;
        } else if (action.equals(SELECTED_TEXT_KEY_BOOKMARK)) {
            annotationType = Annotation.AnnotationType.BOOKMARK;
        } else if (action.equals(SELECTED_TEXT_KEY_COPY)) {
            if (!Utils.isNullOrEmpty(highlightedText)) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", highlightedText);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "Copied", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getActivity(), "Unable to copy text", Toast.LENGTH_SHORT).show();
            return;
        } else return;

        Annotation annotation = null;

        // A selection that overlaps a workbook question or response, or that has no location,
        // creates nothing and only shows a toast.
        if (intersectsWorkbookEntry) {
            Toast.makeText(getActivity(), "Cannot overlap workbook question/response", Toast.LENGTH_SHORT).show();
            return;
        } else if (Utils.isNullOrEmpty(location)) {
            Toast.makeText(getActivity(), "Unable to create annotation", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (annotationType) {
            case HIGHLIGHT: {
                annotation = new Annotation(Annotation.AnnotationType.HIGHLIGHT, true);
                annotation.setDateCreated(new Date());
                annotation.setColor(getHighlightColor());
                annotation.setLocation(location.toSpec());
                annotation.setAsset(mEPubParser.getContentId());
                // The new highlight becomes the annotation being edited, so a following color
                // change or delete applies to it.
                currentEditAnnotationId = annotation.getId();

                // Unlike notes and bookmarks, a highlight needs no dialog: it is saved locally and
                // drawn at once, then sent to the server.
                AnnotationManager.getInstance().saveLocal(annotation);
                // Drawn at once; a server answer later draws it again under the server's id.
                final String highlightJavascript = EPubJavascriptHelper.javascriptForDisplayingHighlights(Collections.singletonList(annotation));
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ((EPubWebView) webView).loadJavascript(highlightJavascript);
                    }
                });
                final Annotation finalAnnotation = annotation;
                AnnotationManager.getInstance().saveRemote(annotation, new Callback<Annotation>() {
                    @Override public void success(Annotation savedAnnotation, Response response) {
                        updateAnnotationForRemoteSave(finalAnnotation, savedAnnotation);
                    }

                    @Override public void failure(RetrofitError error) {
                        Log.w(TAG, "Failed to send the highlight remotely");
                    }
                });
                break;
            }
            case NOTE:
            case BOOKMARK: {
                // A bookmark is created here, and any other type in this case becomes a note.
                if (annotationType == Annotation.AnnotationType.BOOKMARK) {
                    annotation = new Annotation(Annotation.AnnotationType.BOOKMARK, true);
                }
                if (annotation == null) {
                    annotation = new Annotation(Annotation.AnnotationType.NOTE, true);
                }

                annotation.setDateCreated(new Date());
                annotation.setLocation(location.toSpec());
                annotation.setAsset(mEPubParser.getContentId());
                // The selected text becomes the annotation's title.
                annotation.setTitle(highlightedText);

                FragmentManager fragmentManager;
                if (!Utils.isNullOrEmpty(annotationResponseDialog)) {
                    annotationResponseDialog.dismiss();
                }
                fragmentManager = getActivity().getFragmentManager();
                annotationResponseDialog = AnnotationResponseDialog.newInstance(annotation);
                annotationResponseDialog.setTargetFragment(EPubPaneFragment.this, REQUEST_OPEN_ANNOTATION_DIALOG);
                // The annotation is saved only later, in onActivityResult, when the dialog returns
                // RESULT_OK with its save flag set.
                show(annotationResponseDialog, fragmentManager, DIALOG_ANNOTATION);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces a locally saved annotation with the server's id. For example, a local id of 17
     * answered with 4321 deletes record 17, saves it again as 4321, then removes drawing 17 from
     * the page and draws it as 4321. When both ids are equal, the record is only saved again.
     */
    private void updateAnnotationForRemoteSave(final Annotation annotation, Annotation newAnnotation) {
        Log.d(TAG, "updateAnnotationForRemoteSave: annotation=" + annotation.getId() + ", newAnnotation=" + newAnnotation.getId());
        final long oldAnnotationId = annotation.getId();
        long newAnnotationId = newAnnotation.getId();
        if (oldAnnotationId != newAnnotationId) {
            AnnotationManager.getInstance().delete(annotation);
        }
        annotation.setId(newAnnotationId);
        AnnotationManager.getInstance().saveLocal(annotation);

        Activity activity = getActivity();
        // The store is updated even when the activity is gone; only the page redraw is skipped.
        if (activity == null || activity.isFinishing()) return;

        String loadAnnotationJavascript = null;
        List<Annotation> annotationList = new ArrayList<>();
        annotationList.add(annotation);

        // Workbook responses get no script here; their callers inject all workbook entries again
        // instead.
        switch (annotation.getAnnotationType()) {
            case BOOKMARK:
            case NOTE:
                loadAnnotationJavascript = EPubJavascriptHelper.javascriptForDisplayingAnnotations(annotationList);
                break;
            case HIGHLIGHT:
                loadAnnotationJavascript = EPubJavascriptHelper.javascriptForDisplayingHighlights(annotationList);
                break;
        }

        if (loadAnnotationJavascript != null) {
            final String loadJavascript = loadAnnotationJavascript;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A highlight still being edited follows the id change, so editing or deleting
                    // it afterwards finds the new record.
                    if (currentEditAnnotationId == oldAnnotationId)
                        currentEditAnnotationId = annotation.getId();
                    EPubPaneWebView webView = getCurrentEPubPaneWebView();
                    if (webView != null) {
                        // The old drawing is removed before the redraw, so the page does not show
                        // the same annotation twice.
                        webView.loadJavascript("removeAnnotationById(" + oldAnnotationId + ");");
                        webView.loadJavascript(loadJavascript);
                    }
                }
            });
        }
    }

    @Override
    public void videoFound(WebView webView, String filename, String url) {

        if (webView instanceof EPubWebView) {
            // The video URL is rebuilt from the page URL up to and including "oebps/" (6
            // characters), followed by the file name. For example, ".../oebps/text/c1.xhtml" with
            // "media/v.mp4" gives ".../oebps/media/v.mp4". The match ignores case, as the folder
            // is often "OEBPS/". If "oebps/" is absent indexOf returns -1, so only the first five
            // characters are kept.
            String newUrl = url.substring(0, url.toLowerCase().indexOf("oebps/") + 6) + filename;

            ((EPubWebView) webView).addVideoToList(newUrl);
        }
    }

    /**
     * When playback starts, the decrypted videos are removed from the view's cache; when it
     * finishes, videoFinish decrypts them again.
     */
    @Override
    public void videoStart(WebView webView) {
        if (webView instanceof EPubWebView) {
            ((EPubWebView) webView).removeVideosFromCache();
        }
    }

    @Override
    public void videoFinish(WebView webView) {
        if (webView instanceof EPubWebView) {
            ((EPubWebView) webView).decryptVideos();
        }
    }

    @Override
    public void videoDecrypted(WebView webView) {
        // Runs on the UI thread. hideLoadingView still waits while the current page reports videos
        // processing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingView();
            }
        });
    }

}
