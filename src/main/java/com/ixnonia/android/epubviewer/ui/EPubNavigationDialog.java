/*
 * Shows a navigation pane for an open EPUB, anchored to the top right of the screen. It has up to
 * three tabs: a book, chapter and verse picker when the parser reports a scripture index, a
 * drill-down table of contents, and annotation sub-tabs when the view options allow them. onCreate
 * reads the arguments from newInstance, and onCreateDialog builds the views. The verse picker is
 * filled either in onCreateDialog or later from the parser's scripture-navigation callback. Both
 * pickers keep a stack of screens in a NavigationAnimator: tapping an entry with children pushes a
 * screen, and back or the label taps pop it. Picking a leaf entry, a TOC go link or the verse go
 * button sends that entry under RESULT_OBJECT and closes the pane.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epubviewer.R;
import com.ixnonia.android.epubviewer.epublican.SFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.TOCEntry;
import com.ixnonia.android.epubviewer.parser.EPubParser;
import com.ixnonia.android.epubviewer.parser.ResultWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as its own listener for tab changes, editor actions, dialog keys, view clicks and parser
 * progress; of the parser callbacks only scripture navigation and workbook index do anything.
 */
public class EPubNavigationDialog extends AbstractDialog implements TabHost.OnTabChangeListener, EditText.OnEditorActionListener, DialogInterface.OnKeyListener, View.OnClickListener, EPubParser.Listener<Object> {

    private static final String TAG = "EPubNavigationDialog";

    /**
     * Bundle key for the view options, written by newInstance and read back in onCreate.
     */
    private static final String EPUB_VIEW_SUPPORT_OPTIONS = "epubsupportoptions";

    /**
     * Bundle key for the parser, written by newInstance and read back in onCreate.
     */
    private static final String EPUB_PARSER = "epubparser";

    /**
     * Preference key holding the position, not the tag, of the last chosen tab in the main tab
     * host.
     */
    private static final String LAST_SELECTED_NAVIGATION_TAB = "lastselectedtab";

    /**
     * Preference key holding the position of the last chosen annotation sub-tab.
     */
    private static final String LAST_SELECTED_ANNOTATION_TAB = "lastslectedannotationtab";

    private static final String SHARED_PREFERENCES = "epubtoolbardialogsharedpreferences";

    /**
     * Key under which the chosen TOCEntry or SFItoCFIIndexEntry is passed to sendResult.
     */
    public static final String RESULT_OBJECT = "resultobject";

    /**
     * Set only in onCreate; when false, neither the verse tab nor bcvNavigator is created.
     */
    private boolean mHasBCV;

    private TabHost tabHost;

    private TabHost annotationTabHost;

    private View tabContent0;

    private View tabContent1;

    private View tabContent2;

    private View annotationTabContent1;

    private View annotationTabContent2;

    private View annotationTabContent3;

    private TextView bookText;

    private TextView mChapterText;

    private TextView mVerseText;

    private TextView bcvGoButton;

    private EditText mTOCSearch;

    /**
     * Stack of table-of-contents screens: its root is the top-level list, and each deeper screen
     * lists the children of the tapped entry.
     */
    private NavigationAnimator mTOCNavigator;

    /**
     * Stays null without a verse tab. Depth 1 is the book grid, depth 2 the chapter grid of a
     * picked book, and depth 3 the verse grid of a picked chapter.
     */
    private NavigationAnimator bcvNavigator;

    private LinearLayout bcvView;

    private EPubViewSupportOptions ePubViewSupportOptions;

    private EPubParser<?> ePubParser;

    private SharedPreferences sharedPreferences;

    /**
     * Visible until setupBCVNavigator hides it and reveals bcvView, so it stays up while scripture
     * navigation has not loaded or has failed.
     */
    private LinearLayout mBCVProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here, before setupTabHosts reads the stored tab positions from it.
        sharedPreferences = getActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        Bundle bundle = getArguments();

        // Arguments must come from newInstance. A missing bundle or parser fails here. The parser
        // keeps the pane as its only listener, and the pane passes on when scripture navigation
        // finishes loading.
        ePubParser = (EPubParser<?>) bundle.getSerializable(EPUB_PARSER);

        ePubViewSupportOptions = (EPubViewSupportOptions) bundle.getSerializable(EPUB_VIEW_SUPPORT_OPTIONS);

        // If the indexes have not loaded yet when the pane is created, mHasBCV stays false for
        // this instance even if they load later.
        if(ePubParser.isSupportedIndexesLoaded()) {
            if(ePubParser.getSupportedIndexes().contains(getResources().getString(R.string.scripture_index))) {
                mHasBCV = true;
            }
        }

        Log.d(TAG, "ePubParser="+ePubParser.getClass().getSimpleName() + ", mHasBCV=" + mHasBCV);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null dialog is returned when options or the activity are missing; setupTabHosts later
        // relies on getSupportOptions being non-null.
        if (ePubViewSupportOptions == null || ePubViewSupportOptions.getSupportOptions() == null || getActivity() == null) {
            return null;
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(this);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        // Pins the dialog window to the top right corner instead of the default centred placement.
        windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
        window.setAttributes(windowParams);

        mBCVProgressBar = (LinearLayout) dialog.findViewById(R.id.bcvProgressBar);
        bcvView = (LinearLayout) dialog.findViewById(R.id.bcvView);

        tabHost = (TabHost) dialog.findViewById(R.id.tabHost);

        annotationTabHost = (TabHost) dialog.findViewById(R.id.annotationTabHost);

        tabContent0 = dialog.findViewById(R.id.tabContent0);
        tabContent2 = dialog.findViewById(R.id.tabContent2);

        annotationTabContent1 = dialog.findViewById(R.id.annotationTab1);
        annotationTabContent2 = dialog.findViewById(R.id.annotationTab2);
        annotationTabContent3 = dialog.findViewById(R.id.annotationTab3);

        bcvGoButton = (TextView) dialog.findViewById(R.id.bcvGoButton);
        // The go button and the book and chapter labels share onClick, which tells them apart by
        // view id; the verse label gets no click listener.
        bcvGoButton.setOnClickListener(this);

        bookText = (TextView) dialog.findViewById(R.id.bookText);
        bookText.setOnClickListener(this);

        mChapterText = (TextView) dialog.findViewById(R.id.chapterText);
        mChapterText.setOnClickListener(this);

        mVerseText = (TextView) dialog.findViewById(R.id.verseText);

        mTOCSearch = (EditText) dialog.findViewById(R.id.searchTOC);

        mTOCSearch.setOnEditorActionListener(null);

        mTOCNavigator = new NavigationAnimator(getActivity(), (ViewAnimator) dialog.findViewById(R.id.tocViewAnimator));

        // Runs after the view lookups above, because it hides tabContent0 and tabContent2 and
        // reads mHasBCV and the support options.
        setupTabHosts();

        LinearLayout tocView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.epub_toc, null);

        ListView contentListView = (ListView) tocView.findViewById(R.id.contentList);

        List<TOCEntry> originTocEntryList = ePubParser.getTOCEntries();

        List<TOCEntry> tocEntryList = Utils.shallowClone(originTocEntryList, TOCEntry.class);

        Log.d(TAG, "originTocEntryList=" + originTocEntryList.size() + ", tocEntryList=" + tocEntryList.size());

        contentListView.setAdapter(new TOCAdapter(this.getActivity(), R.layout.menu_item, tocEntryList));

        contentListView.setOnItemClickListener(new NavigationOnItemClickListener());

        // The root screen carries no TOCEntry; at this depth, back on the TOC tab closes the pane.
        mTOCNavigator.push(new NavigationEntry(tocView, null));

        // If scripture navigation is not loaded yet, the grid is left empty behind the progress
        // bar until onScriptureNavigationInitialized calls setupBCVNavigator.
        if(mHasBCV) {
            bcvNavigator = new NavigationAnimator(getActivity(), (ViewAnimator) dialog.findViewById(R.id.bcvViewAnimator));
            if(ePubParser.isScriptureNavigationLoaded()) {
                setupBCVNavigator();
            }
        }

        return dialog;
    }

    /**
     * Builds the root book grid, swaps the progress bar for the picker and pushes the grid as
     * depth 1 of bcvNavigator, which must already exist.
     */
    private void setupBCVNavigator() {
        Log.d(TAG, "setupBCVNavigator");

        LinearLayout bcvToC = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.epub_bcv, null);

        GridView bcvGridView = (GridView) bcvToC.findViewById(R.id.bcvGridView);

        mBCVProgressBar.setVisibility(View.GONE);

        bcvView.setVisibility(View.VISIBLE);

        List bcvList = Utils.shallowClone(ePubParser.getScriptureNavigation(), SFItoCFIIndexEntry.class);

        bcvGridView.setAdapter(new BCVAdapter(this.getActivity(), R.layout.bcv_book_item, bcvList));
        bcvGridView.setOnItemClickListener(new NavigationOnItemClickListener());
        bcvNavigator.push(new NavigationEntry(bcvToC, null));
    }

    /**
     * Layout resource id of the pane, given to the base dialog class.
     */
    @Override
    public int getContentView() {
        return R.layout.epub_toolbar_dialog;
    }

    /**
     * Tab tags: TAB_* belong to tabHost and TAB2_* to annotationTabHost, and onTabChanged uses
     * that grouping to pick which preference key to write.
     */
    private enum Tabs {
        TAB_0("tab0"), TAB_1("tab1"), TAB_2("tab2"), TAB2_0("tab2_0"), TAB2_1("tab2_1"), TAB2_2("tab2_2");

        private String tab;

        private Tabs(String tab) {
            this.tab = tab;
        }

        public String toString() {
            return tab;
        }

        /**
         * Maps a tag back to its constant by comparing it with each toString value; any tag that
         * matches none yields TAB_0.
         */
        public static Tabs getTabFromString(String tab) {
            if (tab.equals(Tabs.TAB_0.toString())) {
                return Tabs.TAB_0;
            } else if (tab.equals(Tabs.TAB_1.toString())) {
                return Tabs.TAB_1;
            } else if (tab.equals(Tabs.TAB_2.toString())) {
                return Tabs.TAB_2;
            } else if (tab.equals(Tabs.TAB2_0.toString())) {
                return Tabs.TAB2_0;
            } else if (tab.equals(Tabs.TAB2_1.toString())) {
                return Tabs.TAB2_1;
            } else if (tab.equals(Tabs.TAB2_2.toString())) {
                return Tabs.TAB2_2;
            }

            return Tabs.TAB_0;
        }
    }

    /**
     * Adds the tabs in a fixed order, hides the content of tabs that are left out, restores the
     * saved selections, then hooks up the listeners.
     */
    private void setupTabHosts() {
        tabHost.setup();

        annotationTabHost.setup();

        // With the verse tab the positions are verse 0, TOC 1 and annotations 2; without it they
        // shift to TOC 0 and annotations 1.
        if (mHasBCV) {
            TabHost.TabSpec spec = tabHost.newTabSpec(Tabs.TAB_0.toString())
                    .setIndicator(getResources().getString(R.string.verse_tab));
            spec.setContent(R.id.tabContent0);
            tabHost.addTab(spec);
        } else {
            tabContent0.setVisibility(View.GONE);
            tabContent0.setOnTouchListener(null);
        }

        // On API levels from LOLLIPOP_MR1 up, the theme-taking getDrawable overload is used with a
        // null theme; older levels use the single-argument form.
        Drawable contentIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getActivity().getResources().getDrawable(R.drawable.ic_menu_contents, null) : getActivity().getResources().getDrawable(R.drawable.ic_menu_contents);

        TabHost.TabSpec spec = tabHost.newTabSpec(Tabs.TAB_1.toString())
                .setIndicator(getResources().getString(R.string.toc_tab), contentIcon);
        spec.setContent(R.id.tabContent1);
        tabHost.addTab(spec);

        // Annotation tabs exist only when the view options include
        // HAS_ANNOTATION_NAVIGATION_SUPPORT; otherwise their content is hidden and
        // annotationTabHost gets no tabs.
        if (ePubViewSupportOptions.getSupportOptions().contains(EPubViewSupportOptions.SupportOption
                .HAS_ANNOTATION_NAVIGATION_SUPPORT)) {

            Drawable bookmarkIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getActivity().getResources().getDrawable(R.drawable.ic_menu_bookmark, null) : getActivity().getResources().getDrawable(R.drawable.ic_menu_bookmark);

            TabHost.TabSpec annotationSpec = tabHost.newTabSpec(Tabs.TAB_2.toString())
                    .setIndicator(getResources().getString(R.string.annotations_tab), bookmarkIcon);
            annotationSpec.setContent(R.id.tabContent2);
            tabHost.addTab(annotationSpec);

            Drawable bookmarkDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getActivity().getResources().getDrawable(R.drawable.ic_menu_bookmark, null) : getActivity().getResources().getDrawable(R.drawable.ic_menu_bookmark);

            // Each annotation sub-tab shows only an icon, with an empty label.
            TabHost.TabSpec bookmarksTabSpec = annotationTabHost.newTabSpec(Tabs.TAB2_0.toString())
                    .setIndicator("", bookmarkDrawable);
            bookmarksTabSpec.setContent(R.id.annotationTab1);
            annotationTabHost.addTab(bookmarksTabSpec);

            Drawable highlightDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getActivity().getResources().getDrawable(R.drawable.ic_menu_highlight, null) : getActivity().getResources().getDrawable(R.drawable.ic_menu_highlight);

            TabHost.TabSpec highlightsTabSpec = annotationTabHost.newTabSpec(Tabs.TAB2_1.toString())
                    .setIndicator("", highlightDrawable);
            highlightsTabSpec.setContent(R.id.annotationTab2);
            annotationTabHost.addTab(highlightsTabSpec);

            Drawable notesDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getActivity().getResources().getDrawable(R.drawable.ic_menu_note, null) : getActivity().getResources().getDrawable(R.drawable.ic_menu_note);

            TabHost.TabSpec notesTabSpec = annotationTabHost.newTabSpec(Tabs.TAB2_2.toString())
                    .setIndicator("", notesDrawable);
            notesTabSpec.setContent(R.id.annotationTab3);
            annotationTabHost.addTab(notesTabSpec);
        } else {
            tabContent2.setVisibility(View.GONE);
            tabContent2.setOnTouchListener(null);
        }

        // The value is a position, so its meaning depends on which tabs exist: a saved 1 is the
        // TOC when the verse tab is present, but the annotations tab when it is not.
        int lastSelectedTab = sharedPreferences.getInt(LAST_SELECTED_NAVIGATION_TAB, 0);
        tabHost.setCurrentTab(lastSelectedTab);

        int lastSelectedAnnotationTab = sharedPreferences.getInt(LAST_SELECTED_ANNOTATION_TAB, 0);
        annotationTabHost.setCurrentTab(lastSelectedAnnotationTab);

        // Listeners are attached only after the saved tabs are restored, so the restore does not
        // write the same values back.
        annotationTabHost.setOnTabChangedListener(this);
        tabHost.setOnTabChangedListener(this);

        // Gives every tab indicator in both hosts the same background drawable.
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {

            View v = widget.getChildAt(i);

            v.setBackgroundResource(R.drawable.tab_indicator);
        }

        TabWidget annotationWidget = annotationTabHost.getTabWidget();
        for (int i = 0; i < annotationWidget.getChildCount(); i++) {

            View v = annotationWidget.getChildAt(i);

            v.setBackgroundResource(R.drawable.tab_indicator);
        }

    }

    /**
     * Both hosts report here. Main-tab tags store tabHost's current position, and annotation tags
     * store annotationTabHost's position, each under its own key.
     */
    @Override
    public void onTabChanged(String tabId) {
        Tabs tab = Tabs.getTabFromString(tabId);

        switch (tab) {
            case TAB_0:
                sharedPreferences.edit().putInt(LAST_SELECTED_NAVIGATION_TAB, tabHost.getCurrentTab()).apply();
                break;
            case TAB_1:
                sharedPreferences.edit().putInt(LAST_SELECTED_NAVIGATION_TAB, tabHost.getCurrentTab()).apply();
                break;
            case TAB_2:
                sharedPreferences.edit().putInt(LAST_SELECTED_NAVIGATION_TAB, tabHost.getCurrentTab()).apply();
                break;
            case TAB2_0:
                sharedPreferences.edit().putInt(LAST_SELECTED_ANNOTATION_TAB, annotationTabHost.getCurrentTab()).apply();
                break;
            case TAB2_1:
                sharedPreferences.edit().putInt(LAST_SELECTED_ANNOTATION_TAB, annotationTabHost.getCurrentTab()).apply();
                break;
            case TAB2_2:
                sharedPreferences.edit().putInt(LAST_SELECTED_ANNOTATION_TAB, annotationTabHost.getCurrentTab()).apply();
                break;
        }
    }

    /**
     * Puts both objects into the arguments bundle under the keys onCreate reads; both types must
     * be Serializable for putSerializable to accept them.
     */
    public static EPubNavigationDialog newInstance(EPubParser<?> ePubParser, EPubViewSupportOptions
            ePubViewSupportOptions) {
        Bundle bundle = new Bundle();

        bundle.putSerializable(EPUB_VIEW_SUPPORT_OPTIONS, ePubViewSupportOptions);

        bundle.putSerializable(EPUB_PARSER, ePubParser);

        EPubNavigationDialog dialog = new EPubNavigationDialog();

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Returns true for every key event, so the dialog never falls back to default key handling;
     * only a back key-down does anything.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Tabs tab = Tabs.getTabFromString(tabHost.getCurrentTabTag());

            // On the TOC tab, back steps up one list level and closes the pane only from the
            // top-level list.
            if(Tabs.TAB_1.equals(tab)) {
                if(mTOCNavigator.getNavigationHistorySize() > 1) {
                    mTOCNavigator.pop();
                } else {
                    dismiss();
                }
            } else if(Tabs.TAB_0.equals(tab)) {
                // On the verse tab, back pops one grid and then puts the labels back to match.
                // From depth 3 the verse placeholder is showing, so the verse is cleared and the
                // chapter placeholder returns. From depth 2 the chapter placeholder is showing, so
                // the book placeholder returns and the go button turns gray again.
                if(bcvNavigator.getNavigationHistorySize() > 1) {
                    bcvNavigator.pop();

                    if(mVerseText.getText().toString().equals(getResources().getString(R.string.verse_selection))) {
                        mVerseText.setText("");

                        mChapterText.setText(getResources().getString(R.string.chapter_selection));
                        mChapterText.setTextColor(getResources().getColor(R.color.light_gray_font));
                    } else if(mChapterText.getText().toString().equals(getResources().getString(R.string.chapter_selection))) {
                        mChapterText.setText("");

                        bookText.setText(getResources().getString(R.string.book_selection));
                        bookText.setTextColor(getResources().getColor(R.color.light_gray_font));

                        bcvGoButton.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    }
                } else {
                    dismiss();
                }
            } else {
                // Any other tab, such as annotations, closes the pane on back.
                dismiss();
            }
        }

        return true;
    }

    private void searchTOC(String text) {
        throw new UnsupportedOperationException("Search TOC is currently not supported");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchTOC(mTOCSearch.getText().toString());
        }

        return false;
    }

    /**
     * Handles the go button and the book and chapter labels of the verse picker; these views exist
     * only when bcvNavigator does.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bcvGoButton) {
            // Nothing is sent from the root book grid; below it, the top screen was pushed
            // together with a picked book or chapter entry.
            if(bcvNavigator.getNavigationHistorySize() > 1) {
                //attempt to go to the selected location
                //dismiss

                sendResult(android.app.Activity.RESULT_OK, RESULT_OBJECT, bcvNavigator.getCurrentEntryItem());

                dismiss();
            }
        } else if(v.getId() == R.id.bookText) {
            // Tapping the book label clears every selection and returns to the book grid, popping
            // once from depth 2 or twice from depth 3.
            if(bcvNavigator.getNavigationHistorySize() > 1) {
                bookText.setText(getResources().getString(R.string.book_selection));
                bookText.setTextColor(getResources().getColor(R.color.light_gray_font));

                mChapterText.setText(getResources().getString(R.string.empty_string));
                mChapterText.setTextColor(getResources().getColor(R.color.light_gray_font));

                mVerseText.setText(getResources().getString(R.string.empty_string));

                bcvGoButton.setBackgroundColor(getResources().getColor(R.color.dark_gray));

                if(bcvNavigator.getNavigationHistorySize() == 2) {
                    bcvNavigator.pop();
                } else if(bcvNavigator.getNavigationHistorySize() == 3) {
                    bcvNavigator.pop();
                    bcvNavigator.pop();
                }
            }
        } else if(v.getId() == R.id.chapterText) {
            // Tapping the chapter label matters only on the verse grid: it clears the chapter and
            // verse and steps back to the chapter grid.
            if(bcvNavigator.getNavigationHistorySize() == 3) {
                mVerseText.setText(getResources().getString(R.string.empty_string));

                mChapterText.setText(getResources().getString(R.string.chapter_selection));
                mChapterText.setTextColor(getResources().getColor(R.color.light_gray_font));

                bcvNavigator.pop();
            }
        }
    }

    @Override
    public void onContainerInitialized(ResultWrapper resultWrapper) {}

    @Override
    public void onManifestMetadataInitialized(ResultWrapper resultWrapper) {}

    @Override
    public void onSpineInitialized(ResultWrapper resultWrapper) {}

    @Override
    public void onTOCInitialized(ResultWrapper resultWrapper) {}

    @Override
    public void onSupportedIndexesInitialized(ResultWrapper resultWrapper) {}

    /**
     * Parser callback. A pane that is no longer attached to an activity ignores it.
     */
    @Override
    public void onScriptureNavigationInitialized(ResultWrapper resultWrapper) {
        if(getActivity() == null) {
            return;
        }

        if(resultWrapper.getException() == null) {
            Log.d(TAG, "Scripture navigation initialized");
            // The parser callback may arrive off the main thread, and view work has to be posted
            // to the UI thread. Without a verse tab, or before onCreateDialog has built the views,
            // there is nothing to fill; onCreateDialog fills the tab itself once the data is loaded.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bcvNavigator != null) {
                        setupBCVNavigator();
                    }
                }
            });
        } else {
            // On failure, the error is only logged and the progress bar stays in place of the
            // picker.
            Log.e(TAG, "Scripture navigation failed", resultWrapper.getException());
        }
    }

    /**
     * Only logs the outcome; the pane holds no workbook index state.
     */
    @Override
    public void onWorkbookIndexInitialized(ResultWrapper resultWrapper) {
        if(resultWrapper.getException() != null) {
            Log.e(TAG, "workbook index failed", resultWrapper.getException());
        } else {
            Log.d(TAG, "workbook index initialized");
        }
    }

    @Override
    public void onFragmentFetched(ResultWrapper resultWrapper, Object input) {}

    /**
     * TOC rows: each shows the entry's hint, an expand arrow when it has children, and a go link
     * that jumps straight to the entry.
     */
    private class TOCAdapter extends ArrayAdapter<TOCEntry> {

        private final String TAG = TOCAdapter.class.getSimpleName();

        public TOCAdapter(Context context, int resource, List<TOCEntry> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FrameLayout rowView = (FrameLayout) convertView;

            if (rowView == null) {
                // Only newly inflated rows get their container widened to MATCH_PARENT; recycled
                // rows already have that width.
                rowView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.menu_item, null);

                LinearLayout itemLayout = (LinearLayout) rowView.findViewById(R.id.itemContainer);
                ViewGroup.LayoutParams params = itemLayout.getLayoutParams();
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                itemLayout.setLayoutParams(params);
            }

            TextView itemText = (TextView) rowView.findViewById(R.id.menuItemText);
            TextView itemGo = (TextView) rowView.findViewById(R.id.menuItemGoText);
            ImageView expandImage = (ImageView) rowView.findViewById(R.id.expandImage);

            // The listener is rebound on every getView call with the current position, so a
            // recycled row sends its current entry and not the one it first showed.
            itemGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TOCEntry clickedItem = getItem(position);

                    sendResult(android.app.Activity.RESULT_OK, RESULT_OBJECT, clickedItem);

                    dismiss();
                }
            });

            TOCEntry entry = getItem(position);

            // INVISIBLE rather than GONE keeps the arrow's space, so hints in rows with and
            // without children stay aligned.
            if (!Utils.isNullOrEmpty(entry.getChildren())) {
                expandImage.setVisibility(View.VISIBLE);
            } else {
                expandImage.setVisibility(View.INVISIBLE);
            }

            itemText.setText(entry.getHint());

            return rowView;

        }
    }

    /**
     * Picker cells show only the last word or number of each entry's hint.
     */
    private class BCVAdapter extends ArrayAdapter<SFItoCFIIndexEntry> {

        private final String TAG = BCVAdapter.class.getSimpleName();

        public BCVAdapter(Context context, int resource, List<SFItoCFIIndexEntry> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout rowView = (LinearLayout) convertView;

            if (rowView == null) {
                rowView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bcv_book_item, null);
            }

            SFItoCFIIndexEntry entry = getItem(position);

            TextView itemTitle = (TextView) rowView.findViewById(R.id.itemTitle);

            if (!Utils.isNullOrEmpty(entry.getHint())) {
                // The hint is split on whitespace runs or colons, and the last piece is kept:
                // "John 3:16" gives "16", and "1 John" gives "John".
                String[] split = entry.getHint().trim().split("\\s+|:");
                String res = split[split.length - 1];

                // The regex must match the whole piece, so it holds when the piece ends in a
                // digit; a piece such as "John" is left-aligned instead.
                if (!res.matches(".*[0-9]+")) {
                    itemTitle.setGravity(Gravity.LEFT);
                }

                itemTitle.setText(res);
            }

            return rowView;

        }
    }

    /**
     * Shared by the TOC lists and the verse grids; the item's type tells which picker was tapped.
     */
    private class NavigationOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
            Object item = parent.getAdapter().getItem(position);

            if (item instanceof TOCEntry) {
                TOCEntry entry = (TOCEntry) item;

                // An entry with children opens a new list of those children one level deeper; an
                // entry without children is sent as the result at once, and the pane closes.
                if (entry.getChildren().size() > 0) {
                    LinearLayout tocView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.epub_toc, null);

                    ListView contentListView = (ListView) tocView.findViewById(R.id.contentList);

                    List tocEntryList = Utils.shallowClone(entry.getChildren(), TOCEntry.class);

                    contentListView.setAdapter(new TOCAdapter(getActivity(), R.layout.menu_item, tocEntryList));
                    contentListView.setOnItemClickListener(new NavigationOnItemClickListener());

                    mTOCNavigator.push(new NavigationEntry(tocView, entry));
                } else {
                    sendResult(android.app.Activity.RESULT_OK, RESULT_OBJECT, entry);
                    dismiss();
                }
            } else if (item instanceof SFItoCFIIndexEntry) {
                SFItoCFIIndexEntry entry = (SFItoCFIIndexEntry) item;

                if (entry.getChildren().size() > 0) {
                    LinearLayout bcvToC = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.epub_bcv, null);

                    GridView bcvGridView = (GridView) bcvToC.findViewById(R.id.bcvGridView);

                    bcvGridView.setNumColumns(GridView.AUTO_FIT);

                    // The children are copied into an ArrayList through an array before cloning,
                    // so the adapter gets a List whatever collection getChildren returns.
                    List bcvList = Utils.shallowClone(new ArrayList<SFItoCFIIndexEntry>(Arrays.asList(entry.getChildren().toArray(new SFItoCFIIndexEntry[entry.getChildren().size()]))), SFItoCFIIndexEntry.class);

                    bcvGridView.setAdapter(new BCVAdapter(getActivity(), R.layout.bcv_book_item, bcvList));
                    bcvGridView.setOnItemClickListener(new NavigationOnItemClickListener());

                    bcvNavigator.push(new NavigationEntry(bcvToC, entry));

                    // Once a book or chapter is picked, the go button takes the primary colour to
                    // show that a target exists.
                    bcvGoButton.setBackgroundColor(getResources().getColor(R.color.app_primary_color));

                    // Fills the first slot still showing its placeholder. Tapping "John" on the
                    // book grid sets the book label and asks for a chapter; tapping "3" next sets
                    // the chapter label and asks for a verse.
                    if(bookText.getText().toString().equals(getResources().getString(R.string.book_selection))) {
                        bookText.setText(entry.getHint());
                        bookText.setTextColor(getResources().getColor(R.color.app_primary_color));

                        mChapterText.setText(getResources().getString(R.string.chapter_selection));
                    } else if(mChapterText.getText().toString().equals(getResources().getString(R.string.chapter_selection))) {
                        mChapterText.setText(entry.getHint());
                        mChapterText.setTextColor(getResources().getColor(R.color.app_primary_color));

                        mVerseText.setText(getResources().getString(R.string.verse_selection));
                    }
                } else {
                    // A verse has no children, so tapping it sends it as the result and closes the
                    // pane.
                    sendResult(android.app.Activity.RESULT_OK, RESULT_OBJECT, entry);
                    dismiss();
                }
            }

        }
    }
}
