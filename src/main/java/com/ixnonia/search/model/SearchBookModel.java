/*
 * Holds a book's id, title, author and total hit count, plus its list of per-hit results. The
 * fields are public, and only title and author have setters, so the id and the count are assigned
 * directly. The result list starts empty and is handed out live.
 */
package com.ixnonia.search.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A book with its search hits. contentId is the book's folder name under the books directory.
 */
public class SearchBookModel {

	public String contentId;
	public String title;
	public String authorName;
	public int totalHitCount;
	public List<SearchResultModel> arySearchResultModels = new ArrayList<SearchResultModel>();

	public String getContentId() {
		return contentId;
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

	public int getTotalHitCount() {
		return totalHitCount;
	}

	public List<SearchResultModel> getArySearchResultModels() {
		return arySearchResultModels;
	}
}
