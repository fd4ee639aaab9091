// Small working replacement for the outside VideoEnabledWebView class, written from its callers
// (EPubWebView extends it; EPubPaneFragment hands one to VideoEnabledWebChromeClient). The
// full-screen video work is done by VideoEnabledWebChromeClient; nothing else is called here.
package com.ixnonia.android.epubviewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView whose pages may play video full screen through VideoEnabledWebChromeClient. */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
