/*
 * Loads the launching intent's data string as a URL in a web view whose chrome client can move
 * video into a separate full-screen layout. When the client reports full screen, the window gains
 * the full-screen and keep-screen-on flags and, from API 14, a system UI visibility value; leaving
 * full screen clears them again. Back does nothing while video is full screen, otherwise goes back
 * in the page history and closes the activity only when there is none.
 */
package com.brabevo.ubiquity.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabevo.ubiquity.R;
import com.brabevo.ui.ThemeActivity;
import com.brabevo.widget.VideoEnabledChromeClient;
import com.brabevo.widget.VideoEnabledWebView;

public class ViewHtmlActivity extends ThemeActivity {

	private VideoEnabledWebView webView;
	private VideoEnabledChromeClient fullscreenHelper;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_html);

		webView = (VideoEnabledWebView) findViewById(R.id.webView);

		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
		View loadingView = (View)getLayoutInflater().inflate(R.layout.view_video_loading, null);
		// The empty onProgressChanged means page-load progress is not shown anywhere.
		fullscreenHelper = new VideoEnabledChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		};
		fullscreenHelper.setFullscreenToggleListener(new VideoEnabledChromeClient.FullscreenToggleListener() {
			@Override
			public void onFullscreenToggled(boolean fullscreen) {
				if (fullscreen) {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= 14) {
						getWindow().getDecorView().setSystemUiVisibility(1);
					}
				}
				else {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~ WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~ WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= 14) {
						getWindow().getDecorView().setSystemUiVisibility(0);
					}
				}
			}
		});
		webView.setWebChromeClient(fullscreenHelper);
		// A WebViewClient keeps link navigation inside this web view instead of handing URLs to
		// another app.
		webView.setWebViewClient(new WebViewClient() {});

		Intent intent = getIntent();
		String data = intent.getDataString();
		webView.loadUrl(data);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while video fills the screen, so it neither leaves the page nor closes
		// the activity.
		if (fullscreenHelper.isVideoFullscreen()) {
			// nothing to do while the video is fullscreen
		}
		else if (webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}
}
