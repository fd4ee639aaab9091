/*
 * Builds a category-grouped view of owned books that are also downloaded. Owned products whose
 * content IDs appear among the local EPUB IDs are kept. Each distinct category among them becomes
 * one mapper holding the ID, title and first author of every kept product in that category.
 */
package com.ixnonia.search.utils;

import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.common.services.product.model.Category;
import com.ixnonia.android.common.services.product.model.Contributor;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryBooksMapper {
	
	private String label;
	private List<Book> books;
	
	private static final String DOWNLOADED_BOOKS = "Downloaded Books";
	private static final String ALL_BOOKS = "All Books";
	private static final String RECENTLY_READ = "Recently Read";
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public List<Book> getBooks() {
		return books;
	}
	public void setBooks(List<Book> books) {
		this.books = books;
	}
	
	/**
	 * This is a non-static inner class, so each Book belongs to an enclosing CategoryBooksMapper
	 * instance.
	 */
	public class Book {
		private String contentID;
		private String title;
		private String authorName;
		
		public String getContentID() {
			return contentID;
		}
		public void setContentID(String contentID) {
			this.contentID = contentID;
		}
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getAuthorName() {
			return authorName;
		}
		public void setAuthorName(String authorName) {
			this.authorName = authorName;
		}
		
	}
	
	/**
	 * Makes two passes: it filters the owned products and gathers their categories, then rescans
	 * the kept products once per category. Cost grows with categories times products.
	 */
	public List<CategoryBooksMapper> getCategoryBooksMapping() {
		
		final List<CategoryBooksMapper> retList = new ArrayList<CategoryBooksMapper>();
		
		//Add books by Category
		final Set<Category> categories = new HashSet<Category>();
		final List<Product> localProducts = new ArrayList<Product>();
		List<String> localContentIDs = LocalEPubManager.getLocalEpubContentIDs();
		
		final List<Product> ownedProducts = ProductManager.getInstance().getOwnedProductsList();
		for (Product prod : ownedProducts) {
			if (localContentIDs.contains(prod.getContentId())) {
				categories.addAll(prod.getCategories());
				localProducts.add(prod);
			}
		}
		
		// HashSet iteration order is unspecified, so the categories come back in no fixed order.
		for (Category category : categories) {
			final CategoryBooksMapper categoryBooks = new CategoryBooksMapper();
			categoryBooks.setLabel(category.getDisplayName());
			
			final List<CategoryBooksMapper.Book> booksList = new ArrayList<CategoryBooksMapper.Book>();
			
			for (Product prod : localProducts) {
				// A product tagged with two categories yields a separate Book in each of the two
				// lists.
				if (prod.getCategories().contains(category)) {
					final Book book = new Book();
					book.setContentID(prod.getContentId());
					book.setTitle(prod.getTitle());
					// Takes the first contributor in the collection's iteration order. With no
					// contributors the author is an empty string, not null.
					if (prod.getContributorList().size() > 0)
						book.setAuthorName(((Contributor)prod.getContributorList().toArray()[0]).getDisplayName()); //How do we display multiple authors?
					else
						book.setAuthorName("");
					
					booksList.add(book);
				}
			}
			
			categoryBooks.setBooks(booksList);
			
			retList.add(categoryBooks);
		}
		
		return retList;
	}
	
	public List<String> getPathsForAllDownloadedBooks()
	{
		return LocalEPubManager.getLocalEpubFilePaths();
	}
}
