package com.bririfen.google.garfieldsAdventures;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine behind Android's WebView (in Robolectric a WebView loads nothing):
 * each page a WebView is asked to load, by GET or by POST, counts as loaded whole without being
 * fetched, which the WebView's clients hear on the main thread (progress up to 100). The data of
 * the last POST is kept.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
	private byte[] lastPostData;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		lastPostData = postData;
		loadUrl(url, null);
	}

	public byte[] getLastPostData() {
		return lastPostData;
	}
}
