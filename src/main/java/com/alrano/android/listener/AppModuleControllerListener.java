/*
 * Calls that an ad's page, its script bridge and its WebViewClient make into the controller, each
 * naming the WebView it came from.
 */
package com.alrano.android.listener;

import android.webkit.WebView;

public interface AppModuleControllerListener {
	public void hideElements(WebView webview);

	public void showElements(WebView webview);

	public void onModuleLoaded(WebView webview);

	public void onCloseClick(WebView webView);

	public void destroyAd(WebView webView);

	public void controlMedia(WebView webview, String cmd);

	public void onLinkClick(WebView webView, String link);

	public void setLoading(WebView loadingWebView, boolean loading);
}
