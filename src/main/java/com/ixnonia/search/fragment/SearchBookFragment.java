/*
 * Lists the books of one search category, optionally under a "Results for" header row, and opens a
 * SearchResultFragment for the tapped book. The caller sets books, listener, query and parent
 * layout id before the view is created; with no listener the list is never filled. Row 0 is
 * treated as the header, so list positions are one ahead of indexes into books. Each cover is
 * loaded with Picasso from the owned product whose content id matches the book.
 */
package com.ixnonia.search.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.search.model.SearchBookModel;
import com.ixnonia.android.biblereaderplatform.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchBookFragment  extends ListFragment{
	private List<SearchBookModel> books;
	private BookSearchListener listener;
	
	public static final String EXTERNAL_STORAGE_DIR = "user";
	public static final String EXTERNAL_STORAGE_COVERS_DIR = "covers";
	
	ArrayAdapter<Object> adapter;
	private int parentLayoutID;
	private String query;
	/**
	 * Mixed list that the adapter reads: the header String first, then SearchBookModel entries, so
	 * rows are told apart by position and cast.
	 */
	private List<Object> displayedData = null;
	public static String RESULTS_FOR = "Results for ";
	public static Integer COVER_MAX_WIDTH = null;
	public static Integer COVER_MAX_HEIGHT = null;
	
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
	public List<SearchBookModel> getBooks() {
		return books;
	}
	public void setBooks(List<SearchBookModel> books) {
		this.books = books;
	}
	public int getParentLayoutID() {
		return parentLayoutID;
	}
	public void setParentLayoutID(int parentLayoutID) {
		this.parentLayoutID = parentLayoutID;
	}
	/**
	 * Inflates a new row for every position and ignores convertView. Row 0 uses the header layout
	 * and gets text only if its value is a String. Every other row is cast to SearchBookModel.
	 */
	private class BookListAdapter extends ArrayAdapter<Object>
	{
		private final Context context;
		private final List<Object> values;

		public BookListAdapter(Context context, List<Object> values) {
			super(context, R.layout.booksearch_list_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			if(position == 0){
				rowView = inflater.inflate(R.layout.booksearch_list_item_header, parent, false);
				
				if(values.get(position) instanceof String){
					TextView view = (TextView) rowView.findViewById(R.id.results_header);
					view.setText((String) values.get(position));
					view.setHeight(80);
					view.setGravity(Gravity.CENTER_VERTICAL);
					view.setPadding(20, 0, 0, 0);
				}
			} else {
				rowView = inflater.inflate(R.layout.booksearch_list_item, parent, false);
				TextView textView = (TextView) rowView.findViewById(R.id.book_name);
				TextView authorView = (TextView) rowView.findViewById(R.id.author_name);
				ImageView imageView = (ImageView) rowView.findViewById(R.id.book_cover);
				SearchBookModel oBook = (SearchBookModel) values.get(position);
				String strBookTitle = oBook.getTitle() + " (" + oBook.getTotalHitCount() + ")";
				// For "Genesis (12)", '(' is at index 8 and ')' at 11, so the span runs from 8 to
				// 12 and styles just "(12)".
				int startIndex = strBookTitle.indexOf('(');
				int stopIndex = strBookTitle.indexOf(')')+1;

				SpannableStringBuilder oSpannableBuilder = new SpannableStringBuilder(strBookTitle);
				StyleSpan iss = new StyleSpan(android.graphics.Typeface.BOLD_ITALIC); 
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.LTGRAY);
				
				oSpannableBuilder.setSpan(iss, startIndex, stopIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);				
				oSpannableBuilder.setSpan(fcs, startIndex, stopIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				
				textView.setText(oSpannableBuilder);
				authorView.setText(oBook.getAuthorName());
				
				// Linear scan of owned products; if none has the book's content id, Picasso is
				// never called and the cover keeps its layout default.
				for(Product oProduct : ProductManager.getInstance().getOwnedProducts()){
					if(oBook.getContentId().equals(oProduct.getContentId())){
						String coverImageURL = ProductManager.getCoverImageUrl(oProduct);
						Picasso.with(context)
			            .load(coverImageURL)
			            .placeholder(R.drawable.cover_loading_image)
			            .error(R.drawable.cover_no_image_available)
			            .into(imageView);
						
						break;
					}
				}				
			} 
			return rowView;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The static sizes are computed once, as the larger of the list and grid dimensions, and
		// then stay set for every later instance.
		if(COVER_MAX_WIDTH == null){
			COVER_MAX_WIDTH = Math.max(getResources().getDimensionPixelSize(R.dimen.listItemCoverWidth), getResources().getDimensionPixelSize(R.dimen.listItemCoverWidthInGrid));	
		}
		
		if(COVER_MAX_HEIGHT == null){
			COVER_MAX_HEIGHT = Math.max(getResources().getDimensionPixelSize(R.dimen.listItemCoverHeight), getResources().getDimensionPixelSize(R.dimen.listItemCoverHeightInGrid));
		}
		
		// Without a listener no adapter is set, so the list stays empty.
		if(listener != null) {
			listener.disableSearchBar();
			if(displayedData == null) {
				displayedData = new ArrayList<Object>();
			}
			// Cleared before refilling because onCreateView runs again when the fragment returns
			// from the back stack, and the old rows would otherwise be duplicated.
			displayedData.clear();
			if(getQuery() != null && getQuery().length() > 0) {
				displayedData.add(RESULTS_FOR + '"' +getQuery() + '"');
			}
			// books must already be set here.
			for(SearchBookModel book : books) {
				displayedData.add(book);	
			}
			adapter = new BookListAdapter(inflater.getContext(), displayedData);
			setListAdapter(adapter);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Taps on the header row do nothing.
		if(position==0){
			return;
		}else{
			super.onListItemClick(l, v, position, id);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
	        SearchResultFragment myFragment = new SearchResultFragment();
	        // Subtracting one maps the row back to books, so tapping row 1 opens books.get(0).
	        myFragment.setBookModel(books.get(position-1));
	        myFragment.setListener(getListener());
	        myFragment.setQuery(getQuery());
	        fragmentTransaction.replace(getParentLayoutID(), myFragment);
	        // On the back stack, so Back returns to this book list.
	        fragmentTransaction.addToBackStack(null);            
	        fragmentTransaction.commit();
		}
	}
}
