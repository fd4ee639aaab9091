/*
 * Holds the outcome of one asynchronous fetch: an exception if one was thrown, and a string result
 * that starts empty rather than null.
 */
package com.ixnonia.android.epubviewer.parser;

public class ResultWrapper {

	private Exception				exception;
	private String result							= "";
	
	public ResultWrapper() {
	}
	
	public void setException(Exception e) {
		exception = e;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public String getResult() {
		return result;
	}

}
