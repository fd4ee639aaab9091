/*
 * Acts as the object the page's JavaScript calls into a WebView. Each @JavascriptInterface method
 * logs the call, turns its string arguments into CFI, SFI or long values, and forwards them with
 * the owning WebView to one listener. Android runs these methods on a WebView background thread,
 * not the UI thread, so listener code should not assume the main thread. Most bad input is dropped
 * without telling the listener. onSelectedTextInfo is the exception and still forwards a null CFI.
 */
package com.ixnonia.android.epubviewer.ui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.cfi.CFIException;
import com.ixnonia.android.epublican.epub.cfi.CFIParser;
import com.ixnonia.android.epublican.epub.sfi.SFI;

public class EPubJavascriptInterface {
	private static final String TAG = "EPubJavascriptInterface";

	private WebView webView;
	private EPubJavascriptInterfaceListener listener;

	/**
	 * Both arguments are required up front, so none of the callbacks checks them again.
	 */
	public EPubJavascriptInterface(WebView webView, EPubJavascriptInterfaceListener listener) {
		if(webView == null) {
			throw new NullPointerException("WebView required.");
		} else if(listener == null) {
			throw new NullPointerException("EPubPaneWebViewListener required.");
		}
		this.webView = webView;
		this.listener = listener;
	}

	@JavascriptInterface
	public void log(String message) {
		Log.d(TAG, message);
	}

	@JavascriptInterface
	public void videoFound(String filename, String url) {
		listener.videoFound(webView, filename, url);
	}
	
	@JavascriptInterface
	public void videoStart() {
		listener.videoStart(webView);
	}
	
	@JavascriptInterface
	public void videoFinish() {
		listener.videoFinish(webView);
	}
	
	@JavascriptInterface
	public void videoDecrypted() {
		listener.videoDecrypted(webView);
	}

	@JavascriptInterface
	public void onInitialized() {
		Log.v(TAG, getSpinePrefix() + "onInitialized");
		listener.onInitialized(webView);
	}

	@JavascriptInterface
	public void onCustomCSSChanged() {
		Log.v(TAG, getSpinePrefix() + "onCustomCSSChanged");
		listener.onCustomCSSChanged(webView);
	}

	@JavascriptInterface
	public void onCFILocationChanged(String cfiString) {
		Log.v(TAG, getSpinePrefix() + "onCFILocationChanged:" + cfiString);
		// Catching Exception swallows both a malformed CFI and any exception thrown by the
		// listener, so neither reaches the page.
		try {
			CFI cfi = CFIParser.parse(cfiString);
			listener.onCFILocationChanged(webView, cfi);
		} catch(Exception ex) {
			
		}
	}
	
	@JavascriptInterface
	public void getLastCFIOnPage(String cfiString) {
		Log.v(TAG, getSpinePrefix() + "onLastCFIInDocument:" + cfiString);
		try {
			CFI cfi = CFIParser.parse(cfiString);
			listener.getLastCFIOnPage(webView, cfi);
		} catch(Exception ex) {
			
		}
	}

	
	@JavascriptInterface
	public void onScriptureReferenceClicked(String sfiString) {
		Log.d(TAG, "onScriptureReferenceClicked: " + sfiString);
		// A null or empty reference is ignored before SFI.parse is tried.
		if (sfiString == null || sfiString.length() == 0) {
			return;
		}
		
		SFI sfi = SFI.parse(sfiString);
		listener.onScriptureReferenceClicked(webView, sfi);
	}
	
	@JavascriptInterface
	public void onFootnoteClicked(String cfiString, String title) {
		Log.d(TAG, "onFootnoteClicked: " + cfiString + " title: " + title);
		if (cfiString == null || cfiString.length() == 0) {
			return;
		}

		CFI cfi = null;
		// Only CFIException is caught here. It is logged, and the listener is not called.
		try {
			cfi = CFIParser.parse(cfiString);
		} catch (CFIException e) {
			Log.e(TAG, "", e);
			return;
		}

		listener.onFootnoteClicked(webView, cfi, title);
	}

	@JavascriptInterface
	public void onAnnotationClicked(String annotationIdString) {
		Log.d(TAG, "onAnnotationClicked(" + annotationIdString + ")");
		// A non-numeric or null id makes Long.parseLong throw NumberFormatException, and the click
		// is dropped without a log entry.
		try {
			long annotationId = Long.parseLong(annotationIdString);
			listener.onAnnotationClicked(webView, annotationId);
		} catch (NumberFormatException e) {
		}
	}

	@JavascriptInterface
	public void onWorkbookResponseClicked(String annotationIdString, String questionCFIString, String responseCFIString, String questionText) {
		Log.d(TAG, "onWorkbookResponseClicked: annotationId(" + annotationIdString + "), questionCFI(" + questionCFIString +
			"), responseCFI(" + responseCFIString + "), questionText(" + questionText + ")");

		// Both CFIs are required, but the annotation id is optional.
		if(Utils.isNullOrEmpty(questionCFIString) || Utils.isNullOrEmpty(responseCFIString)) {
			return;
		}

		// Stays null when the id is missing or not numeric. This marks a question with no saved
		// response for the listener.
		Long annotationId = null;
		try {
			 annotationId = Long.parseLong(annotationIdString);
		} catch(NumberFormatException e) {
			//eat it
		}

		// If either CFI fails to parse, the whole click is dropped, because both parses sit inside
		// one try.
		try {
			CFI questionCFI = CFIParser.parse(questionCFIString);
			CFI responseCFI = CFIParser.parse(responseCFIString);
			listener.onWorkbookResponseClicked(webView, annotationId, questionCFI, responseCFI, questionText);
		} catch(CFIException e) {
			//eat it
		}
	}

	@JavascriptInterface
	public void onSelectedTextInfo(String action, final String startCFIString, String text, final String workbookCFIsString) {
		Log.d(TAG, "onSelectedTextInfo: key = " + action +
				", cfi = " + startCFIString +
				", text = " + text +
				", workbookCFIs = " + workbookCFIsString);

		// Stays null when the start CFI is missing or malformed, and it is still forwarded with
		// the action and text.
		CFI cfi = null;
		try {
			cfi = CFIParser.parse(startCFIString);
		} catch (Exception e) {
            // eat it
		}

		// The workbook CFI string is reduced to a single flag that is true when it is non-empty.
		listener.onSelectedTextInfo(webView, action, cfi, text, !Utils.isNullOrEmpty(workbookCFIsString));
	}

	/**
	 * Produces a log prefix such as "Spine[3] " for an EPubPaneWebView. For any other WebView the
	 * prefix is empty.
	 */
	private String getSpinePrefix() {
		String spinePrefix = "";
		if (webView instanceof EPubPaneWebView) {
			spinePrefix = "Spine[" + ((EPubPaneWebView)webView).getSpineIndex() + "] ";
		}
		return spinePrefix;
	}

	/**
	 * Each method mirrors one page callback and receives the WebView the call came from, so one
	 * listener can serve several panes.
	 */
	public interface EPubJavascriptInterfaceListener {
		public void videoFound(WebView webView, String filename, String url);
		public void videoStart(WebView webView);
		public void videoFinish(WebView webView);
		public void videoDecrypted(WebView webView);
		public void onInitialized(WebView webView);
		public void onCustomCSSChanged(WebView webView);
		public void onCFILocationChanged(WebView webView, CFI cfi);
		public void getLastCFIOnPage(WebView webView, CFI cfi);
		public void onScriptureReferenceClicked(WebView webView, SFI sfi);
		public void onFootnoteClicked(WebView webView, CFI cfi, String title);
		public void onAnnotationClicked(WebView webView, long annotationId);
		public void onWorkbookResponseClicked(WebView webView, Long annotationId, CFI questionCFI, CFI responseCFI, String questionText);
		public void onSelectedTextInfo(WebView webView, String action, CFI cfi, String text, boolean hasWorkbookIndexEntries);
	}
}
