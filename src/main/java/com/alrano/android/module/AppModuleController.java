/*
 * Shows an HTML ad full screen. loadingModule stores the placement and the ad, tells the loader
 * the ad is displayed and starts AppModuleActivity. displayModuleInCurrentActivity builds the
 * AppWebView in a given activity and loads the ad's HTML, with this controller as the view's
 * listener. Page load, link clicks and script calls then become loader and app events and click
 * tracking. Every close ends in destroyAd, which deletes the cached files, marks the ad hidden,
 * finishes the activity and reports onModuleClosed.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alrano.android.advert.AppWebView;
import com.alrano.android.listener.AppModuleControllerListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.util.AppDeviceParamaters;
import com.alrano.android.util.AppLog;

import java.util.HashMap;

/**
 * Handles the HTML ad: shows it full screen in AppModuleActivity
 */
public class AppModuleController extends AppModuleControllerBase implements AppModuleControllerListener {

	private Context context;
	private AppModuleLoaderListener loaderListener;
	private AppModuleListener listener;
	private Activity activity;
	private AppWebView webView;
	private String placement;
	/**
	 * Makes destroyModule run its close once; a close from the page's script does not set it.
	 */
	private boolean destroyed = false;

	public AppModuleController(Context context, AppModuleLoaderListener listener) {
		super();
		this.context = context;
		this.loaderListener = listener;
	}

	@Override
	public void loadingModule(Context context, String placementName, AppAd ad) {
		this.placement = placementName;
		this.ad = ad;
		loaderListener.onModuleDisplayed(true);
		AppModuleActivity.startActivity(context, this, ad);
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}

	@Override
	public void destroyModule() {
		if (!destroyed) {
			destroyed = true;
			// Goes through onCloseClick rather than destroyAd, so the close is tracked as if the
			// user had closed the ad.
			onCloseClick(webView);
		}
	}

	public boolean displayModuleInCurrentActivity(Activity currentActivity) {
		activity = currentActivity;
		webView = new AppWebView(activity, this);
		// Invisible until its page finishes, so half-loaded HTML is never shown.
		webView.setVisibilityControl(true);
		activity.setContentView(webView);
		updateLayout(activity.getResources().getConfiguration().orientation);
		// No loadingURL is set, so every navigation the page starts goes to onLinkClick and opens
		// outside the view.
		webView.loadDataWithBaseURL(null, ad.getHtml(), "text/html", "UTF-8", null);
		return true;
	}

	/**
	 * Used to fit the ad, centred, in the screen of the new orientation
	 */
	public void updateLayout(int orientation) {
		// Each side is capped at the screen: a 480x320 ad on a 1080x1920 screen stays 480x320, and
		// a 1200x320 ad becomes 1080x320.
		int[] wh = AppDeviceParamaters.getScreenWidthHeight(activity);
		webView.setLayoutParams(new FrameLayout.LayoutParams(Math.min(ad.getWidth(), wh[0]),
				Math.min(ad.getHeight(), wh[1]), Gravity.CENTER));
	}

	@Override
	public void hideElements(WebView webview) {
		webview.setVisibility(WebView.GONE);
	}

	@Override
	public void showElements(WebView webview) {
		webview.setVisibility(WebView.VISIBLE);
	}

	@Override
	public void onModuleLoaded(WebView webview) {
		loaderListener.onModuleCompleted("");
		if (listener != null) {
			listener.onModuleLoaded(placement);
		}
	}

	@Override
	public void onCloseClick(WebView webView) {
		String trackUrl = ad.getCloseTrackingUrl();
		// Close tracking needs both shouldClickTrack and a non-empty closeTrackingUrl.
		if (ad.isShouldClickTrack() && trackUrl != null && trackUrl.length() > 0) {
			trackClick(context, trackUrl, ad.isRealTimeCloseTracking());
		}
		destroyAd(webView);
	}

	@Override
	public void destroyAd(WebView webView) {
		// Rebuilds the ad's file name from its placement and timestamp, so the files deleted are
		// the ones this ad was cached under.
		AppModuleCache.deleteFilesByTimeStampOfAdFile(AppModuleCache.getAdFileName(placement, ad.getTimeStamp()));
		loaderListener.onModuleDisplayed(false);
		if (activity != null) {
			activity.finish();
		}
		if (listener != null) {
			listener.onModuleClosed(placement);
		}
	}

	@Override
	public void controlMedia(WebView webview, String cmd) {
		AppLog.d("AlraNo", "an HTML ad has no media for " + cmd);
	}

	@Override
	public void onLinkClick(WebView webView, String link) {
		if (listener != null) {
			listener.onModuleClicked(placement);
		}
		HashMap<String, String> clickTrackingUrls = ad.getClickTrackUrls();
		if (ad.isShouldClickTrack() && clickTrackingUrls != null) {
			// An exact match for the link wins; otherwise the entry under the empty key serves
			// every link, and with neither nothing is tracked.
			String url = clickTrackingUrls.containsKey(link) ? clickTrackingUrls.get(link) : clickTrackingUrls.get("");
			if (url != null) {
				trackClick(context, url, ad.isRealTimeClickTracking());
			}
		}
	}

	@Override
	public void setLoading(WebView loadingWebView, boolean loading) {
	}
}
