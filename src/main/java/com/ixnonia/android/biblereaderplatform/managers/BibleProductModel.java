/*
 * Read-only holder of a product list; each inner BibleProduct carries a content id, title and
 * short name, exposed only through getters, with no setters in this class.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import java.util.List;

public class BibleProductModel {
	
	private List<BibleProduct> products;
	
	public List<BibleProduct> getProducts() {
		return products;
	}
	
	public class BibleProduct {
		private String contentId;
		private String title;
		private String shortName;
		public String getContentId() {
			return contentId;
		}
		public String getTitle() {
			return title;
		}
		public String getShortName() {
			return shortName;
		}
		
	}
}
