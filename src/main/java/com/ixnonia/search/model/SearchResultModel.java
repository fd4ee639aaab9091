/*
 * Holds one search hit as four strings: two location identifiers, a text snippet and a
 * table-of-contents title. It is Serializable, so changing its fields affects copies serialized
 * earlier.
 */
package com.ixnonia.search.model;

import java.io.Serializable;

public class SearchResultModel implements Serializable {
	
	// Always keep the serial version as '1' unless you really know what you're doing
	private static final long serialVersionUID = 1L;
	
	/**
	 * These fields are public as well as having accessors, so callers can read or change them
	 * without the setters.
	 */
	public String cfi;
	public String sfi;
	public String snippet;
	public String tocTitle;

	public String getCfi() {
		return cfi;
	}
	public void setCfi(String cfi) {
		this.cfi = cfi;
	}
	
	public String getSfi() {
		return sfi;
	}
	public void setSfi(String sfi) {
		this.sfi = sfi;
	}
	
	public String getSnippet() {
		return snippet;
	}
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	
    public String getTocTitle() {
        return tocTitle;
    }
    public void setTocTitle(String tocTitle) {
        this.tocTitle = tocTitle;
    }

}
