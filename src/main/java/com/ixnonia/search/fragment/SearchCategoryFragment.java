/*
 * Shows library search results grouped by category, each row giving a label and its total hit
 * count, and opens a SearchBookFragment for the tapped category. filterWithQuery starts a
 * background task that searches every downloaded book. The task then files each book that has hits
 * under the first mapped category containing it. The task's result replaces categoryList and the
 * adapter on the main thread. A non-cancelable progress dialog covers the search and is dismissed
 * when it ends or when the fragment is destroyed. With the persistent flag set, queries are saved
 * to SearchQueryPersister and the saved one is rerun when the view is created.
 */
package com.ixnonia.search.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.search.manager.SearchResultManager;
import com.ixnonia.search.model.SearchBookModel;
import com.ixnonia.search.model.SearchCategoryModel;
import com.ixnonia.search.utils.CategoryBooksMapper;
import com.ixnonia.search.utils.SearchQueryPersister;
import com.ixnonia.android.biblereaderplatform.R;

import java.util.ArrayList;
import java.util.List;

public class SearchCategoryFragment extends ListFragment{
	private List<SearchCategoryModel> categoryList;
	private BookSearchListener listener;
	private MySimpleArrayAdapter adapter;
	private String query;
	private LoadSearchResultsAsyncTask task;

	 /**
	  * Shared by the task and the fragment so that onDestroy can dismiss a dialog still showing.
	  */
	 private ProgressDialog pdia;

	private int parentLayoutID;
	private boolean persistentQueryFlag;
	
	public boolean isPersistentQueryFlag() {
		return persistentQueryFlag;
	}
	public void setPersistentQueryFlag(boolean persistentQueryFlag) {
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
	public int getParentLayoutID() {
		return parentLayoutID;
	}
	public void setParentLayoutID(int parentLayoutID) {
		this.parentLayoutID = parentLayoutID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Never null after this, so only a null adapter can make filterWithQuery do nothing.
		if(categoryList == null){
			categoryList = new ArrayList<SearchCategoryModel>();
		}
		// With no listener, adapter stays null and every later filterWithQuery call is ignored.
		if(listener != null){
			listener.enableSearchBar();
			adapter = new MySimpleArrayAdapter(inflater.getContext(), categoryList);
			setListAdapter(adapter);
			// An empty saved query starts no search.
			if(isPersistentQueryFlag() && SearchQueryPersister.getInstance().getLibraryQuery().length() >0)
				filterWithQuery(SearchQueryPersister.getInstance().getLibraryQuery());
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void filterWithQuery(String query){
		// Calls made before the view is created with a listener are dropped.
		if(categoryList != null && adapter != null){
			this.setQuery(query);
			if(isPersistentQueryFlag())
				SearchQueryPersister.getInstance().setLibraryQuery(query);
			task = new LoadSearchResultsAsyncTask();
			// The thread pool executor keeps this search from queueing behind other AsyncTasks on
			// the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	public class LoadSearchResultsAsyncTask extends AsyncTask<Void, Void, List<SearchCategoryModel>>{
		@Override
		protected void onPreExecute() {
			// getActivity must be non-null when the task starts.
			pdia = new ProgressDialog(getActivity());
	        pdia.setMessage("Searching Library...");
	        pdia.setCancelable(false);
	        pdia.show();

			super.onPreExecute();
		}
		@Override
		protected List<SearchCategoryModel> doInBackground(Void... params) {
			// A new list: the one on screen belongs to the adapter and changes only on the main thread.
			List<SearchCategoryModel> results = new ArrayList<SearchCategoryModel>();
			CategoryBooksMapper mapper = new CategoryBooksMapper();
			List<String> pathsForAllDownloadedBooks = mapper.getPathsForAllDownloadedBooks();
			// Searches the whole library at once; category grouping happens only afterwards.
			List<SearchBookModel> aryModels = SearchResultManager.getInstance().searchResultsWithinALibrary(query, pathsForAllDownloadedBooks);
			
			List<CategoryBooksMapper> tempList =  mapper.getCategoryBooksMapping();
			
			// Assign each book with hits to the first category that contains it
			for(SearchBookModel bookModel : aryModels){
				Boolean foundCategoryBook = false;
				for(CategoryBooksMapper categoryBook : tempList){
					for(CategoryBooksMapper.Book book : categoryBook.getBooks()){
						// Books with zero hits are never added to any category.
						if(book.getContentID().equals(bookModel.getContentId()) && bookModel.getTotalHitCount() > 0){
							foundCategoryBook = true;
							SearchCategoryModel mainCatModel = null;
							Boolean foundCategory = false;
							// Finds an existing group by label, so each label gets one group, and
							// groups appear in the order their first book is met.
							for(SearchCategoryModel catModel : results){
								if(catModel.getLabel().equals(categoryBook.getLabel())){
									mainCatModel = catModel;
									foundCategory = true;
									break;
								}
							}
							if(!foundCategory){
								mainCatModel = new SearchCategoryModel();
								mainCatModel.setArySearchBookModels(new ArrayList<SearchBookModel>());
								results.add(mainCatModel);
							}
							mainCatModel.setLabel(categoryBook.getLabel());
							// Overwrites the search model's title and author with the mapper's
							// values, which SearchBookFragment later displays.
							bookModel.setAuthorName(book.getAuthorName());
							bookModel.setTitle(book.getTitle());
							mainCatModel.getArySearchBookModels().add(bookModel);
							break;
						}
					}
					// Stopping at the first matching category means a book in categories A and B,
					// with A first in tempList, appears only under A.
					if(foundCategoryBook)
						break;
				}
			}
			return results;
		}
		
		@Override
        protected void onPostExecute(List<SearchCategoryModel> result) {
            // If the fragment was detached during the search, the result is discarded.
            if (getActivity() != null) {
            	closeDialog();
            	// Replaced together with the adapter because onListItemClick indexes categoryList
            	// by row position.
            	categoryList = result;
            	adapter = new MySimpleArrayAdapter(getActivity(), result);
        		setListAdapter(adapter);
            }
        }

	} 
	/**
	 * Inflates a fresh row on every call, showing the label and a count such as "(5 results)".
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<SearchCategoryModel>
	{
		private final Context context;
		private final List<SearchCategoryModel> values;

		public MySimpleArrayAdapter(Context context, List<SearchCategoryModel> values) {
			super(context, R.layout.searchrow, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.searchrow, parent, false);
			final SearchCategoryModel searchCategoryModel = values.get(position);
			TextView textView = (TextView) rowView.findViewById(R.id.searchresult);
			textView.setText(searchCategoryModel.getLabel());

			TextView noofresults = (TextView) rowView.findViewById(R.id.noofresults);
			noofresults.setText("("+searchCategoryModel.getTotalHitCount() + " results)");
			return rowView;
		}
	}
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        SearchBookFragment myFragment = new SearchBookFragment();
        myFragment.setParentLayoutID(getParentLayoutID());
        myFragment.setListener(getListener());
        myFragment.setQuery(getQuery());
        // Rows here have no header, so the position indexes categoryList directly.
        myFragment.setBooks(categoryList.get(position).getArySearchBookModels());
        fragmentTransaction.replace(getParentLayoutID(), myFragment);
        fragmentTransaction.addToBackStack(null);            
        fragmentTransaction.commit();
	}
	@Override
	public void onDestroy() {
		// Dismisses a dialog left open if the fragment is destroyed mid-search, since
		// onPostExecute then skips closing it.
		closeDialog();
		super.onDestroy();
	}
	private void closeDialog(){
		if(pdia != null){
        	pdia.dismiss();
        }
	}
}
