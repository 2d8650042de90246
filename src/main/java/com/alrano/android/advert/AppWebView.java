/*
 * A WebView for ad pages: it turns on JavaScript, installs AppJSInterface under its NAME, and
 * reports load start, load finish and link clicks to the given AppModuleControllerListener.
 * Navigation to any URL other than loadingURL leaves the view: the listener hears of the click and
 * the URL opens with an ACTION_VIEW intent. With visibilityControl set, the view is invisible from
 * page start to page finish.
 */
package com.alrano.android.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrano.android.listener.AppModuleControllerListener;

/**
 * A WebView that reports its page to the ad's controller, and lets the page's script reach it
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class AppWebView extends WebView {

	private boolean visibilityControl;
	private String loadingURL;

	public AppWebView(Activity activity, final AppModuleControllerListener listener) {
		super(activity);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new AppJSInterface(this, listener), AppJSInterface.NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (visibilityControl) {
					setVisibility(INVISIBLE);
				}
				listener.setLoading(view, true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.setLoading(view, false);
				if (visibilityControl) {
					setVisibility(VISIBLE);
				}
				// Runs after visibility is restored, so the listener sees a visible view once the
				// page counts as loaded.
				listener.onModuleLoaded(view);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the set loadingURL stays in the view; with none set, equals(null) is false
				// and every URL opens outside.
				if (url.equals(loadingURL)) {
					return false;
				}
				listener.onLinkClick(view, url);
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	// when set, the view hides while its page loads and shows once it has loaded
	public void setVisibilityControl(boolean visibilityControl) {
		this.visibilityControl = visibilityControl;
	}

	public void setLoadingURL(String loadingURL) {
		this.loadingURL = loadingURL;
	}
}
