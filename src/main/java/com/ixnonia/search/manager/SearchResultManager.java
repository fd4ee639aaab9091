package com.ixnonia.search.manager;

import com.ixnonia.search.model.SearchBookModel;
import com.ixnonia.search.nativelib.FTSIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @brief Performs search in the contents of a library
 */
public class SearchResultManager {

    /**
     * Created lazily; all searches share this one instance and its indexer.
     */
    private static SearchResultManager instance;
    /**
     * Results per page for in-book search.
     */
    private static final int FETCH_SIZE = 250;
    private FTSIndexer indexer;

    private SearchResultManager() {
        indexer = new FTSIndexer();
    }

    public static SearchResultManager getInstance() {
        if (instance == null) {
            instance = new SearchResultManager();
        }
        return instance;
    }

    /**
     * @brief Performs a search in the entire library for a given query
     *
     * @param query
     *            Search text
     * @param indexPaths
     *            Paths of the book folders to search
     *
     * @return returns list of SearchBookModels
     */
    public List<SearchBookModel> searchResultsWithinALibrary(String query, List<String> indexPaths) {
        if (indexer == null) {
            indexer = new FTSIndexer();
        }
        String[] indexPathsArray = indexPaths.toArray(new String[indexPaths.size()]);
        SearchBookModel[] searchBookModels = indexer.searchResultsWithinALibrary(query, indexPathsArray, 0, 0);
        List<SearchBookModel> searchBookModelList = new ArrayList<>();
        if (searchBookModels != null) {
            // Arrays.asList gives a fixed-size list backed by the array. Calling add or remove on
            // it throws UnsupportedOperationException.
            searchBookModelList = Arrays.asList(searchBookModels);
        }
        return searchBookModelList;
    }

    /**
     * @brief Performs search only with a given book
     * @param query
     *            Search text
     * @param dataDirectorPathOfTheBookWithContentId
     *            Book directory with content id as directory name
     * @param page
     *            Zero-based page of results to fetch
     * @return Returns search result model
     */
    public SearchBookModel searchResultsWithinABook(String query, String dataDirectorPathOfTheBookWithContentId, int page) {

        SearchBookModel searchBookModel = null;
        if (indexer == null) {
            indexer = new FTSIndexer();
        }
        // A null query skips the search and returns null, so callers must handle a null model.
        if (query != null) {
            // Page n maps to result offsets n*250 through n*250+249, so page 2 asks for 500 to
            // 749. The index path comes before the query, as the native method declares them.
            searchBookModel = indexer
                    .searchResultsWithinABook(
                            dataDirectorPathOfTheBookWithContentId,
                            query,
                            page * FETCH_SIZE,
                            ((page + 1) * FETCH_SIZE) - 1);
        }
        return searchBookModel;
    }

}
