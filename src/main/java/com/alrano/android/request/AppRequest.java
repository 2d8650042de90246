/*
 * Sends GET requests for ads and tracking. requestModule reads the server address from the app
 * manifest's meta-data and adds the type, placement and cache; requestBatchAction takes a ready
 * URL. Both end in request, which appends the params as query parameters, makes the call on a new
 * thread and posts the outcome to the listener on the main thread. The listener gets a one-element
 * list holding the body on HTTP 200, and null for any other status or an I/O error.
 */
package com.alrano.android.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.alrano.android.listener.AppListener;
import com.alrano.android.module.AppModuleControllerBase;
import com.alrano.android.util.AppLog;
import com.alrano.android.util.AppMediaDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppRequest {

	// the manifest's <meta-data> that names the ad server
	private static final String SERVER_URL_KEY = "com.alrano.android.SERVER_URL";

	/**
	 * Its lower-cased name becomes the path segment, so MODULE gives /module.
	 */
	public enum TYPE {
		MODULE
	}

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	// asks the ad server for the placement's ads
	public static void requestModule(Context context, TYPE type, HashMap<String, String> params, String apiKey,
			String placement, boolean cache, AppListener listener) {
		String server;
		try {
			// A missing meta-data bundle throws here; the null response then goes to the listener
			// directly on the calling thread, not posted.
			server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_KEY);
		} catch (Exception e) {
			AppLog.e("AlraNo", "no ad server setting: " + e);
			listener.onServerSync(null);
			return;
		}
		// For placement welcome with cache false, the path and query end as
		// /module?placement=welcome&cache=false.
		Uri.Builder uri = Uri.parse(server).buildUpon().appendPath(type.name().toLowerCase())
				.appendQueryParameter("placement", placement)
				.appendQueryParameter("cache", String.valueOf(cache));
		request(context, uri, params, apiKey, false, listener);
	}

	// requests a tracking URL
	public static void requestBatchAction(Context context, String url, HashMap<String, String> params, String apiKey,
			boolean useWebView, AppListener listener) {
		request(context, Uri.parse(url).buildUpon(), params, apiKey, useWebView, listener);
	}

	// works off the main thread and answers on it with the body, or null when the request failed
	private static void request(Context context, Uri.Builder uri, HashMap<String, String> params, final String apiKey,
			boolean useWebView, final AppListener listener) {
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				uri.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		final String address = uri.build().toString();
		// Read on the calling thread; only the WebView case sends a User-Agent header.
		final String userAgent = useWebView ? WebSettings.getDefaultUserAgent(context) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> response = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					// 3 s to connect and 5 s per read; a timeout is an IOException, and the
					// listener gets null.
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(5000);
					if (apiKey != null) {
						conn.setRequestProperty("Api-Key", apiKey);
					}
					if (userAgent != null) {
						conn.setRequestProperty("User-Agent", userAgent);
					}
					// Only 200 counts as success; other 2xx codes such as 204 also give null.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						response = new ArrayList<String>();
						response.add(readBody(conn.getInputStream()));
					}
					conn.disconnect();
				} catch (IOException e) {
					AppLog.e("AlraNo", address + ": " + e);
				}
				// Copied to a final local so that the posted Runnable can capture it.
				final ArrayList<String> result = response;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onServerSync(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Drains the stream through AppMediaDownloader's copyStream and decodes the bytes as UTF-8.
	 */
	private static String readBody(InputStream is) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		AppMediaDownloader.getInstance().copyStream(is, body);
		is.close();
		return body.toString("UTF-8");
	}
}
