/*
 * Fetches ads for a named placement, either to show one now or to store them for later, and
 * reports the outcome to an AppModuleListener. requestPlacement serves a cached ad when one
 * exists, except for the welcome placement; otherwise it asks the server. The JSON reply is parsed
 * into AppAd objects, and showLoadedAds shows one through a new controller and caches the rest.
 * The idle, caching and moduleVisible flags and the timestamp counter are static, so they are
 * shared by all loader instances. While idle is false, new requests are refused; onModuleCompleted
 * and each failure path set it back to true.
 */
package com.alrano.android.module;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppDeviceParamaters;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {

	private static final String PLACEMENT_WELCOME = "welcome";
	
	private AppModuleListener listener;
	private String placement;
	private static boolean caching = false;
	private List<AppAd> ads;
	private int timeoutSeconds;
	private static boolean idle = true;
	/**
	 * The last timestamp handed out by cacheAd. It is shared so that consecutive cached ads get
	 * distinct file names.
	 */
	static long lastTimeStamp = 0;
	private static boolean moduleVisible = false;
	private AppModuleControllerBase currentModule;
	private Context context;

	private final boolean enabled;

	/**
	 * Bound to the looper of the thread that first loads this class. The timeout runnable is
	 * posted here.
	 */
	private static Handler handler = new Handler();
	public AppModuleLoader() {
		enabled = false;
		timeoutSeconds = 0;
	}

	/**
	 * Used when the response lacks the ad-list key. It builds at most one ad from the "config"
	 * object and attaches the "html" string. A failed lookup is only logged and leaves that value
	 * null. A zero width or height is replaced by the screen size.
	 */
	private List<AppAd> buildHtmlAds(JSONObject json)
	{
		Rect rect = this.getScreenRect();
		int rectHeight = rect.height();
		int rectWidth = rect.width();
		String html = null;
		JSONObject config_json = null;

		try {
			config_json = json.getJSONObject( "config" );
		} catch (Exception e) {
			AppLog.e("AlraNo",
					AppRequest.decode("") + e);
		}
		try {
			AppLog.d("AlraNo",
					AppRequest.decode("") + json.toString());
			html = (String)json.get("html");
			
		} catch (Exception e) {
			AppLog.e("AlraNo",
					AppRequest.decode(""));
		}

		List<AppAd> list = new ArrayList<AppAd>();
		AppAd ad = AppAd.createWithJsonData(config_json);
		if (ad != null)
		{
			if (ad.getHeight() == 0) ad.setHeight( rectHeight );
			if (ad.getWidth() == 0) ad.setWidth( rectWidth );
			ad.setHtml(html);
		}
		
		if (ad != null) 
			list.add(ad);

		return list;
	}
	
	private void showLoadedAds() {
		boolean showed = false;
		boolean isVideoDownloading = AppVideoModuleController.isPlacementDownloading(placement);
		// In caching mode every ad is marked cache 1 and stored. Success is reported if any ad is
		// non-video. For video-only results, a "connection timeout" is scheduled after
		// timeoutSeconds; it has no effect if idle was already reset, and nothing is scheduled
		// when timeoutSeconds is 0.
		if (caching) {
			for (final AppAd ad:ads) {
				if (ad.isVideo() == false) {
					showed = true;
				}
				ad.setCache(1);
				cacheAd(ad, isVideoDownloading);
			}
			if (showed) {
				this.onModuleCompleted("ad download ok");
			}
			else if (timeoutSeconds != 0) {
				handler.postDelayed(new Runnable() {
					public void run() {
						onModuleCompleted("connection timeout");
					}
				}, timeoutSeconds * 1000);
			}
			return;
		}
		// In display mode, the first pass shows the first non-video ad with cache 0. The second
		// pass skips cache-0 ads, shows the first non-video ad whose cache is neither 0 nor 1 if
		// none is shown yet, and caches the rest. For example, with [video cache 0, banner cache
		// 1, banner cache 2], the video is skipped, the cache-1 banner is stored and the cache-2
		// banner is shown.
		for (final AppAd ad:ads) {
			if ((ad.getCache() == 0) && (ad.isVideo() == false)) {
				showAd(ad);
				showed = true;
				break;
			}
		}
		for (final AppAd ad:ads) {
			if (ad.getCache() == 0) {
				continue;
			}
			if ((ad.getCache() != 1) && (showed == false) && (ad.isVideo() == false)) {
				showAd(ad);
				showed = true;
			}
			else {
				cacheAd(ad, isVideoDownloading);
			}
		}
		if (showed == false) {
			this.onModuleCompleted("no fill");
		}
	}
	
	private AppModuleControllerBase createController(AppAd ad)
	{
		if (ad.isVideo())
			return new AppVideoModuleController(context, this);
		else
			return new AppModuleController(context, this);
	}

	// reads one of two asset files into a single string, or returns null on failure
	private String loadAssetContent(boolean alternate) {
		StringBuilder builder = new StringBuilder();
		InputStream stream;
		try {
			stream = !alternate
					? context.getAssets().open(AppRequest.decode(""))
					: context.getAssets().open(AppRequest.decode(""));
		} catch (IOException e) {
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			return builder.toString();
		} catch (IOException e) {
			return null;
		}
	}

	public void destroyModule() {
		if (currentModule != null)
			currentModule.destroyModule();
	}

	/**
	 * Only the first element is used; an empty list throws IndexOutOfBoundsException.
	 */
	public String getContentFromResponse(List<String> response_contents) {
		return response_contents.get(0);
	}

	public void loadingModule(Context context,String place) {
		requestPlacement(context,place,false);
	}

	public void loadingModuleToCache(Context context,String place) {
		requestPlacement(context,place,true);
	}

	@Override
	public void onModuleCompleted(String reason) {
		// These reasons are acted on only in caching mode while a request is active; in display
		// mode this branch changes nothing.
		if((reason.equals("data error")) || (reason.equals("connection timeout"))){
			if ((caching) && (idle == false)) {
				idle = true;
				AppLog.e("AlraNo", reason);
				onFailed(listener, placement, reason, caching);
			}
		} 		
		else if(reason.equals("ad download ok")){
			// The idle guard reports a cached success once, so a later scheduled timeout finds
			// idle true and is ignored.
			if((caching == true) && (idle == false)){
				AppLog.e("AlraNo",
						AppRequest.decode(""));
				idle = true;
				if(listener != null)listener.onModuleCached(placement);
			}
		} 
		else if(reason.equals("no fill")){
			AppLog.e("AlraNo",
					AppRequest.decode(""));
			idle = true;
			onFailed(listener, placement, "no fill",caching);		
		}
		else {
			// Any other reason, such as one passed in by a controller, only ends the request.
			idle = true;
		}

	}

	@Override
	public void onModuleDisplayed(boolean isVisible) {
		moduleVisible=isVisible;
	}

	public void pause() {
		if(currentModule != null)currentModule.pause();
	}

	public void resume() {
		if(currentModule != null)currentModule.resume();
	}
	
	private void cacheAd(final AppAd ad, boolean isVideoDownloading) {
		// The ad keeps its own timestamp if it has one; otherwise it takes the current time. The
		// value is bumped by 1 when it equals the previous one: two ads stamped 1000 in the same
		// millisecond become 1000 and 1001. Only the immediately preceding value is compared.
		// Video ads start a download unless the placement is already downloading, and other ads
		// are written to a file named from the placement and timestamp.
		long t = ad.getTimeStamp();
		if (t == 0) t = System.currentTimeMillis();
		if (lastTimeStamp == t) t = t + 1;
		lastTimeStamp = t;
		ad.setTimeStamp(t);
		if (ad.isVideo()) {
			if (!isVideoDownloading)
				AppVideoModuleController.loadVideoFile(ad, placement, this, caching);
		}
		else {
			String adName = AppModuleCache.getAdFileName(placement, ad.getTimeStamp());
			AppModuleCache.saveAdToFile(adName, ad);					
		}
	}
	
	/**
	 * Reflects the most recent onModuleDisplayed call from any controller.
	 */
	public static boolean isModuleVisible(){
		return moduleVisible;
	}
	
	private Rect getScreenRect()
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Rect(0,0,metrics.widthPixels,metrics.heightPixels);
	}

	/**
	 * A missing or unreadable timeout keeps the previous timeoutSeconds, since the field is not
	 * reset per request. A missing ad array throws JSONException, and the method returns null,
	 * which the caller reports as "data error". Entries that AppAd cannot build are skipped.
	 */
	private List<AppAd> parseAds(JSONObject json)
	{
		Rect rect = this.getScreenRect();
		int rectHeight = rect.height();
		int rectWidth = rect.width();
		String adid_key = AppRequest.decode("");
		String cacheexpire_key = AppRequest.decode("");
		String timeout_key = AppRequest.decode("");
		List<AppAd> list = new ArrayList<AppAd>();
		try {
			if (json.has(timeout_key)) {
			    try {
			        this.timeoutSeconds = json.getInt(timeout_key);
			    }
			    catch (JSONException exp) {
			        AppLog.e("AlraNo",
			        		AppRequest.decode("")+exp);    
			    }
			}
			// 21*60*60*24 = 1,814,400, which is 21 days when read as seconds.
			long cacheExpiryTime = 21*60*60*24;
			if (json.has(cacheexpire_key)) {
			    try {
			        cacheExpiryTime = json.getLong(cacheexpire_key);
			    }
			    catch (JSONException exp) {
			        AppLog.e("AlraNo",
			        		AppRequest.decode("")+exp);    
			    }
			}
			JSONArray arr = json.getJSONArray(adid_key);
			int count = arr.length();
			for (int i=0; i<count; i++) {
				JSONObject ad_json = arr.getJSONObject(i);
				AppAd parsedAd = AppAd.createWithJsonData(ad_json);
				if (parsedAd != null)  {
					parsedAd.setCacheExpirye(cacheExpiryTime);
					if (parsedAd.getHeight() == 0) parsedAd.setHeight( rectHeight );
					if (parsedAd.getWidth() == 0) parsedAd.setWidth( rectWidth );
				}
				if (parsedAd != null)
					list.add(parsedAd);	
			}
		} catch (JSONException e) {
			AppLog.e("AlraNo",
					AppRequest.decode(""));
			list = null;					
		}
		
		return list;
	}
	
	
	private List<AppAd> parseResponse(JSONObject json) {
		List<AppAd> adsList;
		String ads_key = AppRequest.decode("");
		String sessionData_key = AppRequest.decode("");
		String stored_key = AppRequest.decode("");
		// Session data is read only when the ads key is present. A failure there is logged and
		// parsing continues.
		if (json.has(ads_key)) {
			if (json.has(sessionData_key)) {
					try {
						String stored_json = json.getJSONObject(sessionData_key).getString(stored_key);
						if (stored_json != null) {
							AppTracker.setSessionStore(stored_json);
						}
					} catch (Exception e) {
						AppLog.e("AlraNo",
								AppRequest.decode("") + e);
					}
			}
			adsList = parseAds(json);
		} else {
			adsList = buildHtmlAds(json);
		}
		return adsList;
	}
	
	// creates a controller for the ad and starts loading it
	private boolean showAd(AppAd ad) {
		boolean result = false;
		if (ad == null) {
			AppLog.e("AlraNo",
					AppRequest.decode(""));
		}
		else {
			// The cache flag and listener are set before loadingModule so the controller has them
			// when loading starts.
			currentModule = createController(ad);
			currentModule.setModuleToCacheRequest(caching);
			if(listener != null)currentModule.setListener(listener);
			currentModule.loadingModule(context,placement,ad);
			result =true;
		}
		return result;
	}
	
	// serves the placement from the cache or requests it from the server
	private void requestPlacement(Context context, String placement, boolean cache) {
		// context and placement are stored before the idle check, so they are replaced even when
		// the request is then refused.
		this.context = context;
		this.placement = placement;
		if (idle == false) {
			AppLog.e("AlraNo",
					AppRequest.decode(""));
		}
		else {
			idle = false;
			caching = cache;
			// Drops any timeout still pending from an earlier caching request, so it cannot report
			// against this one.
			handler.removeCallbacksAndMessages(null);
			AppModuleCache.init(this.context);
			if (AppTracker.isInternetAvailable(this.context) == false) {
				idle = true;
				onFailed(listener, placement,"network error", caching);
			}
			else {
				boolean displayed = false;
				// The welcome placement always goes to the server.
				if (placement.equalsIgnoreCase(PLACEMENT_WELCOME) == false) {
					final AppAd availableAd = AppModuleCache.getAvailableAdFromCache(placement);
					if (availableAd != null) {
						this.showAd(availableAd);
						displayed = true;
					}				
				}
				if (displayed == false) {
					AppRequest.requestModule(this.context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey() , placement, cache, 
							new AppListener() {
								@Override
								public void onServerSync(ArrayList<String> response) {
									// Outcomes: a null response gives "network error", an empty
									// body gives "no fill", a null parse result gives "data
									// error", and zero ads give "no fill". Otherwise showLoadedAds
									// runs. Any exception thrown while parsing or showing is
									// reported as "data error".
									if(response != null) {
										String json = getContentFromResponse(response);
										if (json.length() > 0) {
											try {
												ads = parseResponse(new JSONObject(json));
												if (ads == null) {
													idle = true;
													onFailed(listener, placement, "data error",caching);
												}
												else if (ads.size() == 0) {
													onModuleCompleted("no fill");
												}
												else {
													showLoadedAds();
												}
											} catch (Exception e) {
												AppLog.e("AlraNo",
														AppDeviceParamaters.decode(""));
												idle = true;
												onFailed(listener, placement, "data error",caching);
											}
										}
										else {
											AppLog.e("AlraNo",
													AppWakeLock.decode(""));
											idle = true;
											onFailed(listener, placement, "no fill", caching);
										}
									}
									else {
										AppLog.e("AlraNo",
												AppDeviceParamaters.decode(""));
										idle = true;
										onFailed(listener, placement, "network error",caching);
									}
								}
							});
				}				
			}
		}
	}
	
	public void setListener(AppModuleListener l) {
		listener = l;
	}
	
	/**
	 * Static so that the failure can be reported from any path. With a null listener, the failure
	 * is dropped.
	 */
	public static void onFailed(AppModuleListener listener, String placement, String error, boolean cache){
		if(listener!=null){
			listener.onModuleFailed(placement,error, cache);
		}
	}
}
