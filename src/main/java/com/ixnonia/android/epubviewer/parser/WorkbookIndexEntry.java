/*
 * An index entry carrying two CFI positions, for the question and for the response, plus an image
 * path. A new entry has both CFIs null and the image path set to an empty string, so getImagePath
 * returns non-null until a caller sets null.
 */
package com.ixnonia.android.epubviewer.parser;

import com.ixnonia.android.epublican.epub.cfi.CFI;

public class WorkbookIndexEntry extends EPubIndexEntry {
	
	private CFI mQuestionCFI;
	private CFI mResponseCFI;
	private String mImagePath;
	
	public WorkbookIndexEntry(){
		this.setQuestionCFI(null);
		this.setResponseCFI(null);
		this.setImagePath("");

	}

	public CFI getQuestionCFI() {
		return mQuestionCFI;
	}

	public void setQuestionCFI(CFI mQuestionCFI) {
		this.mQuestionCFI = mQuestionCFI;
	}

	public CFI getResponseCFI() {
		return mResponseCFI;
	}

	public void setResponseCFI(CFI mResponseCFI) {
		this.mResponseCFI = mResponseCFI;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
	}
}
