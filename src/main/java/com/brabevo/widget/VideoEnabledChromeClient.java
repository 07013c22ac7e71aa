/*
 * WebView hands its full-screen view to onShowCustomView, which stores the view and its callback,
 * hides nonVideoLayout and fills videoLayout with it. onHideCustomView undoes this and returns
 * control to WebView through the callback. videoView doubles as the full-screen flag.
 */
package com.brabevo.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in videoLayout in place of nonVideoLayout, and tells the
 * listener when full screen starts and ends.
 */
public class VideoEnabledChromeClient extends WebChromeClient {

    public interface FullscreenToggleListener {
        void onFullscreenToggled(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private View videoView;
    private CustomViewCallback videoCallback;
    private FullscreenToggleListener listener;

    public VideoEnabledChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenToggleListener(FullscreenToggleListener listener) {
        this.listener = listener;
    }

    public boolean isVideoFullscreen() {
        return videoView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        // INVISIBLE keeps the page's layout in place while the video covers it.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onFullscreenToggled(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide with no video shown does nothing, so repeated calls neither remove the view twice
        // nor notify twice.
        if (videoView != null) {
            videoLayout.setVisibility(View.INVISIBLE);
            videoLayout.removeView(videoView);
            nonVideoLayout.setVisibility(View.VISIBLE);
            // Tells WebView the custom view is gone; clearing videoView afterwards makes
            // isVideoFullscreen false.
            videoCallback.onCustomViewHidden();
            videoView = null;
            if (listener != null) {
                listener.onFullscreenToggled(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Shown by WebView while the video loads.
        return loadingView;
    }
}
