/*
 * Exposes five methods to the page's script, and each posts the matching
 * AppModuleControllerListener call to the main thread with the WebView the bridge was built for.
 * Script calls arrive on a WebView background thread, so nothing here touches views directly. Each
 * call is queued and runs later, in the order the script made them.
 */
package com.alrano.android.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alrano.android.listener.AppModuleControllerListener;
import com.alrano.android.module.AppModuleControllerBase;

/**
 * The page's script bridge: its calls reach the ad's controller on the main thread
 */
public class AppJSInterface {

	// the name the page's script calls the bridge by
	public static final String NAME = "AppJSInterface";

	private final WebView webView;
	private final AppModuleControllerListener listener;
	/**
	 * Bound to the main looper, so every listener call runs on the UI thread whichever thread the
	 * script called from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AppJSInterface(WebView webView, AppModuleControllerListener listener) {
		this.webView = webView;
		this.listener = listener;
	}

	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	@JavascriptInterface
	public void close() {
		handler.post(() -> listener.onCloseClick(webView));
	}

	@JavascriptInterface
	public void destroy() {
		handler.post(() -> listener.destroyAd(webView));
	}

	@JavascriptInterface
	public void hide() {
		handler.post(() -> listener.hideElements(webView));
	}

	@JavascriptInterface
	public void show() {
		handler.post(() -> listener.showElements(webView));
	}

	@JavascriptInterface
	public void media(final String cmd) {
		handler.post(() -> listener.controlMedia(webView, cmd));
	}
}
