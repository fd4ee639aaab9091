/*
 * Shows the results of a full-text search within one book as a list, fetches further pages while
 * the user scrolls, and hands a tapped result's CFI to a BookSearchListener for navigation.
 * onCreateView and filterWithQuery each run page 0 through SearchResultManager, and onScroll
 * appends later pages to the same SearchBookModel. After each of these, prepareData rebuilds
 * displayedData: a header line with the query, then each chapter name followed by its results.
 * MySimpleArrayAdapter wraps that same list, so it is changed in place and then
 * notifyDataSetChanged is called. The query is kept in SearchQueryPersister when searching from
 * inside the book, so a recreated view repeats it.
 */
package com.ixnonia.search.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.search.manager.SearchResultManager;
import com.ixnonia.search.model.SearchBookModel;
import com.ixnonia.search.model.SearchResultModel;
import com.ixnonia.search.utils.SearchQueryPersister;
import com.ixnonia.android.biblereaderplatform.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends ListFragment implements OnScrollListener {

    /**
     * Prefix of the first row, built as RESULTS_FOR plus the quoted query, which getView styles as
     * the title row.
     */
    public static String RESULTS_FOR = "Results for ";
    private ArrayAdapter<Object> adapter;
    private BookSearchListener listener;
    /**
     * True when the search started inside an open book. This enables the search bar, keeps the
     * query in SearchQueryPersister, and passes null instead of the model on navigation.
     */
    private boolean persistentQueryFlag;
    private String query;
    private SearchBookModel bookModel;
    private boolean isViewCreated;
    /**
     * Mixed rows: String entries are the query header and chapter headers, and SearchResultModel
     * entries are hits. The adapter holds this same list object, so it must be cleared and
     * refilled rather than replaced once the adapter exists.
     */
    private List<Object> displayedData = null;
    private String bookTitle = null;
    /**
     * Zero-based page last requested from SearchResultManager. Each page covers 250 result
     * offsets.
     */
    private int currentPage = 0;
    /**
     * List size when the last page was requested. onScroll fetches again only after the size
     * changes, so repeated scroll callbacks at the bottom don't request the same page twice.
     */
    private int previousTotal = 0;

    public boolean isSearchedFromInsideTheBook() {
        return persistentQueryFlag;
    }

    public void setIsSearchedFromInsideTheBook(boolean persistentQueryFlag) {
        this.persistentQueryFlag = persistentQueryFlag;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public BookSearchListener getListener() {
        return listener;
    }

    public void setListener(BookSearchListener listener) {
        this.listener = listener;
    }

    public SearchBookModel getBookModel() {
        return bookModel;
    }

    public void setBookModel(SearchBookModel bookModel) {
        this.bookModel = bookModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getQuery() != null && getQuery().length() > 0) {
            String dataDirectoryFilePathOfTheBook = BibleReaderPlatformApplication.EPUB_FILES_DIR;
            bookTitle = bookModel.getTitle();
            bookModel = SearchResultManager.getInstance()
                    .searchResultsWithinABook(
                            getQuery(),
                            dataDirectoryFilePathOfTheBook + "/"
                                    + bookModel.getContentId(), 0);
            // Paging starts again after page 0.
            currentPage = 0;
            previousTotal = 0;
        }
        if (bookModel == null) {
            bookModel = new SearchBookModel();
        }
        bookModel.setTitle(bookTitle);
        if (listener != null) {
            if (!isSearchedFromInsideTheBook()) {
                listener.disableSearchBar();
            } else {
                listener.enableSearchBar();
            }
            if (displayedData == null) {
                displayedData = new ArrayList<Object>();
            }
            displayedData.clear();
            if (getQuery() != null && getQuery().length() > 0) {
                displayedData.add(RESULTS_FOR + "\"" + getQuery() + "\"");
            }
            // Runs after the header is added, so chapter headers and hits follow it.
            prepareData(bookModel.getArySearchResultModels());
            adapter = new MySimpleArrayAdapter(inflater.getContext(),
                    displayedData);
            setListAdapter(adapter);
            // A query saved from an earlier in-book search is run again through filterWithQuery,
            // which repeats the search and rebuilds the rows.
            if (isSearchedFromInsideTheBook() && SearchQueryPersister.getInstance().getLibraryQuery().length() > 0) {
                filterWithQuery(SearchQueryPersister.getInstance().getLibraryQuery(), bookModel);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        isViewCreated = true;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        isViewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Set here because getListView needs the list view, which exists once onViewCreated has
        // run.
        getListView().setOnScrollListener(this);
        super.onStart();

    }

    /**
     * Replaces the book and query, runs page 0 again, and rebuilds the rows in place so the
     * existing adapter shows them. Paging state is reset, so scrolling starts again from page 1.
     */
    public void filterWithQuery(String query, SearchBookModel bookModel) {
        setBookModel(bookModel);
        setQuery(query);
        bookTitle = bookModel.getTitle();
        if (this.bookModel != null && adapter != null) {
            if (isSearchedFromInsideTheBook()) {
                // Saved so onCreateView can repeat this query when the view is built again.
                SearchQueryPersister.getInstance().setLibraryQuery(query);
            }
            String dataDirectoryFilePathOfTheBook = BibleReaderPlatformApplication.EPUB_FILES_DIR;
            this.bookModel = SearchResultManager.getInstance()
                    .searchResultsWithinABook(query,
                            dataDirectoryFilePathOfTheBook + "/" + this.bookModel.getContentId(), 0);
            // Paging starts again after page 0.
            currentPage = 0;
            previousTotal = 0;
            if (displayedData == null) {
                displayedData = new ArrayList<Object>();
            }
            displayedData.clear();
            if (getQuery() != null && getQuery().length() > 0) {
                displayedData.add(RESULTS_FOR + "\"" + getQuery() + "\"");
                adapter.notifyDataSetChanged();
            }
            if (this.bookModel != null) {
                prepareData(this.bookModel.getArySearchResultModels());
                adapter.notifyDataSetChanged();
            }
        }
        // setSelection needs the list view, which exists only from onViewCreated to onDestroyView.
        if (isViewCreated) {
            setSelection(0);
        }
    }

    /**
     * Groups hits under chapter headers. A hit is inserted just before the next String after its
     * chapter's header, or at the end. Example: from [hdr], hits r1 in A, r2 in B, r3 in A give
     * [hdr, A, r1, B, r2], then [hdr, A, r1, r3, B, r2].
     */
    private void prepareData(List<SearchResultModel> searchResultModels) {
        if (searchResultModels != null) {

            for (SearchResultModel searchResultModel : searchResultModels) {
                String chapterName = "";
                if (!searchResultModel.getSfi().equals("")) {
                    // Takes the path segment after the first "/" as the chapter name, so
                    // "x/Intro/y" gives "Intro".
                    chapterName = searchResultModel.getSfi().split("/")[1];
                } else {
                    chapterName = searchResultModel.getTocTitle();
                }
                if (chapterName == null || chapterName.equals("")) {
                    // Hits with no chapter name are grouped under the book title.
                    chapterName = bookTitle;
                }
                // Lookup uses String equality, so hits from the same chapter share one header row.
                int index = displayedData.indexOf(chapterName);
                // If chapter not present in indexed array
                if (index == -1) {
                    displayedData.add(chapterName);
                    index = displayedData.size() - 1;
                }
                // Insert the result before the next chapter header, or at the end
                int stringPos = displayedData.size();
                int i = index + 1;
                while (i < displayedData.size()) {
                    if (displayedData.get(i) instanceof String) {
                        stringPos = i;
                        break;
                    }
                    i++;
                }
                displayedData.add(stringPos, searchResultModel);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list position is turned into an index into getArySearchResultModels by subtracting
        // every header String above it. For [hdr, A, r1, B, r2], position 4 minus 3 headers gives
        // 2.
        int indexOfCurrentElementSelectedInBook = position;
        for (int i = 0; i < position; i++) {
            if (displayedData.get(i) instanceof String) {
                indexOfCurrentElementSelectedInBook--;
            }
        }
        // Header rows are ignored. Only hit rows navigate.
        if (!(displayedData.get(position) instanceof String)) {
            SearchBookModel bookModel = getBookModel();
            String cfi = bookModel
                    .getArySearchResultModels().get(
                            indexOfCurrentElementSelectedInBook).getCfi();
            if (isSearchedFromInsideTheBook()) {
                getListener().navigateToCFIForContentId(cfi, null);
            } else {
                getListener().navigateToCFIForContentId(cfi, this.bookModel);
            }

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Fires when the last row is visible, the list is not empty, and its size has changed
        // since the last fetch. If a page adds no rows, the size stays the same and paging stops.
        if ((visibleItemCount + firstVisibleItem) >= totalItemCount
                && totalItemCount > 0 && totalItemCount != previousTotal
                && bookModel != null) {
            // Example: with 260 rows shown, page 1 is requested, which is offsets 250 to 499, and
            // previousTotal becomes 260.
            currentPage = currentPage + 1;
            previousTotal = totalItemCount;
            String dataDirectoryFilePathOfTheBook = BibleReaderPlatformApplication.EPUB_FILES_DIR;
            SearchBookModel model = SearchResultManager.getInstance()
                    .searchResultsWithinABook(
                            query,
                            dataDirectoryFilePathOfTheBook + "/"
                                    + bookModel.getContentId(), currentPage);
            if (bookModel != null
                    && bookModel.getArySearchResultModels() != null
                    && model != null) {
                // New hits are appended to the existing model, so onListItemClick indexes into the
                // full accumulated list.
                bookModel.getArySearchResultModels().addAll(
                        model.getArySearchResultModels());
            }
            if (displayedData == null) {
                displayedData = new ArrayList<Object>();
            }
            // The whole display list is rebuilt from all accumulated hits, not just the new page,
            // so chapter grouping covers every page.
            displayedData.clear();
            if (getQuery() != null && getQuery().length() > 0) {
                displayedData.add(RESULTS_FOR + "\"" + getQuery() + "\"");
            }
            if (this.bookModel != null) {
                prepareData(this.bookModel.getArySearchResultModels());
                adapter.notifyDataSetChanged();
            }

        }

    }

    // Adapter class
    public class MySimpleArrayAdapter extends
            ArrayAdapter<Object> {
        private final Context context;
        private final List<Object> values;

        public MySimpleArrayAdapter(Context context,
                                    List<Object> values) {
            super(context, R.layout.search_within_book_row, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.search_within_book_row,
                    parent, false);
            TextView textView = (TextView) rowView
                    .findViewById(R.id.booksearchresult);

            // The first row is styled as the title. With a non-empty query it holds the "Results
            // for" header.
            if (position == 0) {
                textView.setText((String) values.get(position));
                textView.setPadding(60, 12, 30, 12);
                textView.setHeight(80);
                textView.setGravity(Gravity.CENTER_VERTICAL);
            } else if (values.get(position) instanceof String) {
                textView.setText((String) values.get(position));
                textView.setPadding(50, 10, 30, 10);
                textView.setBackgroundColor(getResources().getColor(
                        R.color.blue_background));
                textView.setTextColor(getResources().getColor(
                        R.color.bright_foreground_dark));
            } else {
                SearchResultModel searchResultModel = ((SearchResultModel) values
                        .get(position));

                // Matches are highlighted within the snippet after HTML parsing, so markup never
                // breaks a match.
                String searchText = getQuery();
                // The snippet is parsed as HTML, so markup in it renders as formatting, and the query
                // is styled in the text shown.
                Spanned snippet = Html.fromHtml(searchResultModel.getSnippet());
                // Offsets are found in the plain text of the same Spanned that str copies, so they
                // line up with str's characters.
                String snippetText = snippet.toString();

                // Both sides are lowercased so a match ignores case.
                int indexForFirstOccurrence = snippetText.toLowerCase()
                        .indexOf(searchText.toLowerCase()); // to ignore case
                // sensitivity
                SpannableStringBuilder str = new SpannableStringBuilder(
                        snippet);

                // apply any style here to each occurrence
                while (indexForFirstOccurrence >= 0) {

                    // Example: a match at 5 for a 4-character query spans 5 to 9, end exclusive.
                    int endIndex = indexForFirstOccurrence
                            + searchText.length();
                    StyleSpan boldStyle = new StyleSpan(
                            Typeface.BOLD_ITALIC);
                    ForegroundColorSpan color = new ForegroundColorSpan(
                            Color.BLACK);
                    str.setSpan(boldStyle, indexForFirstOccurrence, endIndex,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    str.setSpan(color, indexForFirstOccurrence, endIndex,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // do this to enable searching for the next occurrence
                    indexForFirstOccurrence = snippetText.toLowerCase().indexOf(
                            searchText.toLowerCase(), indexForFirstOccurrence + 1);
                }
                textView.setText(str);
            }
            return rowView;
        }
    }

}
