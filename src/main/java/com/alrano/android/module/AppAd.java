/*
 * Holds one ad's settings as read from the server's JSON, plus the timestamp and local video path
 * that caching adds later. createWithJsonData fills the fields with the opt readers, so missing
 * keys become 0, false or null rather than errors. AppModuleCache serializes the whole object to
 * disk, which is why it is Serializable. An ad counts as a video when mediaUrl is non-empty.
 */
package com.alrano.android.module;

import com.alrano.android.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class AppAd implements Serializable {

	/**
	 * Ad files already in the cache fail to read if this changes, and AppModuleCache then deletes
	 * them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * In seconds: 21 * 86400 = 1814400, 21 days; AppModuleCache multiplies it by 1000 before
	 * comparing with milliseconds.
	 */
	private static final long DEFAULT_CACHE_EXPIRY = 21 * 60 * 60 * 24;

	private int orientation;
	private int width;
	private int height;
	private String html;
	private int cache;
	/**
	 * Set by the caller, never from JSON; the cache's expiry check measures age from it in
	 * milliseconds.
	 */
	private long timeStamp;
	private long cacheExpirye = DEFAULT_CACHE_EXPIRY;
	private String mediaUrl;
	/**
	 * Set by the caller once the video is stored; never read from JSON.
	 */
	private String mediaLocalPath;
	private String backgroundHtml;
	private String overlayHtml;
	private String startingHtml;
	private String endingHtml;
	private String landingUrl;
	private boolean shouldClickTrack;
	private boolean realTimeClickTracking;
	private boolean realTimeCloseTracking;
	private String closeTrackingUrl;
	private HashMap<String, String> clickTrackUrls;
	private String mediaStartUrl;
	private String mediaSkipUrl;
	private String mediaEndUrl;
	private int allowSkip;
	private boolean keepAspectRatio;
	private double maskAlpha;
	private boolean autoPlay;

	/**
	 * Hands the string to AppModuleControllerBase.xorDecode and returns its result unchanged.
	 */
	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	// reads an ad from its JSON; null for a null or unreadable JSON
	public static AppAd createWithJsonData(JSONObject json) {
		if (json == null) {
			return null;
		}
		AppAd ad = new AppAd();
		try {
			ad.orientation = json.optInt("orientation");
			ad.width = json.optInt("width");
			ad.height = json.optInt("height");
			// The null fallback keeps a missing key as null rather than an empty string, so later
			// null checks treat it as absent.
			ad.html = json.optString("html", null);
			ad.cache = json.optInt("cache");
			// A missing cacheExpiry keeps the 21-day default. 0 makes the ad expire at once,
			// because the cache check needs an age below 0 ms.
			ad.cacheExpirye = json.optLong("cacheExpiry", DEFAULT_CACHE_EXPIRY);
			ad.mediaUrl = json.optString("mediaUrl", null);
			ad.backgroundHtml = json.optString("backgroundHtml", null);
			ad.overlayHtml = json.optString("overlayHtml", null);
			ad.startingHtml = json.optString("startingHtml", null);
			ad.endingHtml = json.optString("endingHtml", null);
			ad.landingUrl = json.optString("landingUrl", null);
			ad.shouldClickTrack = json.optBoolean("shouldClickTrack");
			ad.realTimeClickTracking = json.optBoolean("realTimeClickTracking");
			ad.realTimeCloseTracking = json.optBoolean("realTimeCloseTracking");
			ad.closeTrackingUrl = json.optString("closeTrackingUrl", null);
			ad.mediaStartUrl = json.optString("mediaStartUrl", null);
			ad.mediaSkipUrl = json.optString("mediaSkipUrl", null);
			ad.mediaEndUrl = json.optString("mediaEndUrl", null);
			ad.allowSkip = json.optInt("allowSkip");
			ad.keepAspectRatio = json.optBoolean("keepAspectRatio");
			// Defaults to 1 when absent, unlike the other numbers, which default to 0.
			ad.maskAlpha = json.optDouble("maskAlpha", 1);
			ad.autoPlay = json.optBoolean("autoPlay");
			// Maps a clicked link to its tracking URL; when the key is absent it stays null, and
			// AppModuleController then tracks no clicks.
			JSONObject urls = json.optJSONObject("clickTrackUrls");
			if (urls != null) {
				ad.clickTrackUrls = new HashMap<String, String>();
				for (Iterator<String> links = urls.keys(); links.hasNext();) {
					String link = links.next();
					// The keys come from urls.keys(), so each lookup finds its value; any
					// JSONException still drops the whole ad through the catch below.
					ad.clickTrackUrls.put(link, urls.getString(link));
				}
			}
		} catch (JSONException e) {
			AppLog.e("AlraNo", "unreadable ad: " + e);
			return null;
		}
		return ad;
	}

	public boolean isVideo() {
		// An empty string counts the same as null.
		return mediaUrl != null && mediaUrl.length() > 0;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getCache() {
		return cache;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getCacheExpirye() {
		return cacheExpirye;
	}

	// in seconds
	public void setCacheExpirye(long cacheExpirye) {
		this.cacheExpirye = cacheExpirye;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public String getLandingUrl() {
		return landingUrl;
	}

	public boolean isShouldClickTrack() {
		return shouldClickTrack;
	}

	public boolean isRealTimeClickTracking() {
		return realTimeClickTracking;
	}

	public boolean isRealTimeCloseTracking() {
		return realTimeCloseTracking;
	}

	public String getCloseTrackingUrl() {
		return closeTrackingUrl;
	}

	/**
	 * Returns the stored map itself, so a caller's changes to it change the ad.
	 */
	public HashMap<String, String> getClickTrackUrls() {
		return clickTrackUrls;
	}

	public String getMediaStartUrl() {
		return mediaStartUrl;
	}

	public String getMediaSkipUrl() {
		return mediaSkipUrl;
	}

	public String getMediaEndUrl() {
		return mediaEndUrl;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public double getMaskAlpha() {
		return maskAlpha;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}
}
