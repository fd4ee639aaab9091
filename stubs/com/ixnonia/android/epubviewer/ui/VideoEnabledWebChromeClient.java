// Small working replacement for the outside VideoEnabledWebChromeClient class, written from its
// caller (EPubPaneFragment): shows a page's full-screen video in the activity's video layout.
package com.ixnonia.android.epubviewer.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * When the page asks for a full-screen (custom) view, hides the activity's normal content, shows
 * the custom view filling the video layout and reports full screen on; hiding reverses this.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    private View customView;
    private CustomViewCallback customViewCallback;

    /**
     * @param activityNonVideoView the activity's content that the video covers
     * @param activityVideoView    the layout the full-screen video is shown in
     * @param loadingView          shown while a video loads; may be null
     * @param webView              the web view this client serves
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
                                       View loadingView, VideoEnabledWebView webView) {
        // The web view argument is ignored, unlike the library's client, which keeps it.
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(customView);
        activityNonVideoView.setVisibility(View.VISIBLE);
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Returns the view as is, even null; the library's client first makes it visible, and
        // without one falls back to the default.
        return loadingView;
    }
}
