/*
 * Runs one video ad from the cache check to close. loadingModule stores the ad, and
 * playIfDownloaded either reports a cache-only load or launches the module activity. That activity
 * later calls displayModuleInCurrentActivity, which builds a black masked root layout holding the
 * video view and a fixed-size container of web views. The web views call back through controlMedia
 * and the click, close and load callbacks, which move playback along and fire tracking URLs. A
 * static map of downloads in progress, keyed by placement and ad timestamp, lets the static
 * helpers answer without an instance. Skip times are sent only after both the player's prepared
 * event and the overlay's config command have arrived, in either order.
 */
package com.alrano.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.advert.AppVideoView;
import com.alrano.android.advert.AppWebView;
import com.alrano.android.listener.AppModuleControllerListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.util.AppDeviceParamaters;
import com.alrano.android.util.AppEncryption;
import com.alrano.android.util.AppExceptionHandler;
import com.alrano.android.util.AppFileEncryption;
import com.alrano.android.util.AppLog;
import com.alrano.android.util.AppMediaDownloader;
import com.alrano.android.util.AppMediaDownloader.AppMediaDownloaderListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Handles the application video control
 */
public class AppVideoModuleController extends AppModuleControllerBase implements AppModuleControllerListener {

	/**
	 * Keys are the placement name, a decoded separator and then the ad timestamp. loadVideoFile
	 * adds an entry when a download is queued and its completion callback removes it. The map is
	 * static, so every controller instance shares it.
	 */
	private static HashMap<String, AppAd> downloadingAds = new HashMap<String, AppAd>();

	/**
	 * Set in displayModuleInCurrentActivity; destroyAd finishes it only when launchModuleActivity
	 * ran.
	 */
	private Activity activity = null;
	/**
	 * The overlay and end card web views sit in adContainer, while the background web view sits
	 * directly in rootLayout.
	 */
	private AppWebView overlayWebView;
	private AppWebView endWebView;
	private AppWebView backgroundWebView;
	private RelativeLayout adContainer;
	private RelativeLayout rootLayout;
	/**
	 * Set by the player's error listener and cleared again when the player reports prepared.
	 */
	private boolean videoError;
	private Context context;
	private AppVideoView videoView;
	private boolean videoPlaying;
	private String placement;
	private int adHeight;
	private AppModuleListener listener;
	private AppModuleLoaderListener loaderListener;
	/**
	 * True only after pause() interrupted a playing video, so resume() acts only on a pause it
	 * caused.
	 */
	private boolean paused;
	
	/**
	 * These three flags form the skip-time handshake: whichever of onPrepared or the config
	 * command arrives second sends the skip times, and skipTimeSet keeps it to once until
	 * replayVideo clears them.
	 */
	private boolean videoPrepared;
	private boolean skipTimeSet;
	private boolean configReceived;
	
    private boolean activityStarted;
	/**
	 * Makes destroyModule run its close path at most once per controller.
	 */
	private boolean destroyed = false;
	/**
	 * Guards the single loaded notification, whether it comes from auto play or from the start
	 * card finishing its load.
	 */
	private boolean loadedNotified;
	private int adWidth;
	
	/**
	 * The three tracked flags below keep start, skip and end tracking to one hit each per load;
	 * loadingModule resets them.
	 */
	private boolean startTracked;
	
	private boolean skipTracked;
	
	private boolean endTracked;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param listener  Listener used to get call backs for external module states
	 */
	public AppVideoModuleController(Context context, AppModuleLoaderListener listener){
		super();
		this.context = context;
		// Placeholder container only; displayModuleInCurrentActivity replaces it with one built on
		// the activity.
		this.adContainer = new RelativeLayout(context);
		this.loaderListener = listener;
	}
	
	/**
	 * Used to check if an ad for the placement is downloading
	 * 
	 * @param placementName
	 * @return boolean
	 */
	public static boolean isPlacementDownloading(String placementName) {
		// indexOf == 0 means the key begins with the placement name plus the separator, so every
		// timestamp queued for that placement counts.
		for (Entry<String, AppAd> entry : downloadingAds.entrySet()) {
		    if(entry.getKey().indexOf(placementName + AppWakeLock.decode("")) == 0){
		    	return true;
		    }
		}
	    return false;
	}
	
	/**
	 * Used to check if video file has already been downloaded
	 * 
	 * @param ad AppAd object
	 * @return boolean
	 */
	
	public static boolean isVideoDownloaded(AppAd ad, String placementName) {


			// The cached file must exist, and its name must contain the ad timestamp after the
			// first character. For example, timestamp 1234 needs "1234" somewhere past index 0, so
			// a file left by another timestamp fails the check.
			if (ad.getMediaLocalPath() != null) {
				File file = new File(ad.getMediaLocalPath());
				if (file.exists() && file.getName().indexOf(ad.getTimeStamp() + "") > 0) {

					return true;
				}
		}

		return false;
	}
	
	/**
	 * Used to check if video file is being downloaded
	 *   
	 * @param placementName 
	 * @param mediaUrl
	 * @return boolean
	 */
	public static boolean isVideoDownloading(String placementName, String mediaUrl) {

		for (Entry<String, AppAd> entry : downloadingAds.entrySet()) {
			// Matches only when the key starts with this placement and the queued ad has exactly
			// this media URL.
			if (entry.getKey().indexOf(placementName + AppJSInterface.decode("")) == 0 && mediaUrl.equals(entry.getValue().getMediaUrl())) {
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Used to download the video file to local cache
	 * 
	 * @param placementName 
	 */
	public static boolean loadVideoFile(final AppAd ad, final String placementName, final AppModuleLoader loader, boolean cache) {
		// On completion the map entry is dropped first. A null path reports "data error".
		// Otherwise the local path is stored and the ad is saved to its cache file, so later loads
		// pass isVideoDownloaded.
		AppMediaDownloaderListener downloadListener = new AppMediaDownloaderListener() {
			@Override
			public void onCompleted(String downloadedPath) {
				if(downloadingAds.get(placementName + AppFileEncryption.decode("") + ad.getTimeStamp()) != null) {
					downloadingAds.remove(placementName + AppEncryption.decode("") + ad.getTimeStamp());
				}
				if (downloadedPath == null) {
					AppLog.e("AlraNo", AppFileEncryption.decode(""));
					if (loader != null) {
						loader.onModuleCompleted("data error");
					}
					
				} else {
					ad.setMediaLocalPath(downloadedPath);

					AppModuleCache.saveAdToFile(AppModuleCache.getAdFileName(placementName, ad.getTimeStamp()), ad);
					if (loader != null) {
						loader.onModuleCompleted("ad download ok");
					}
				}
			}
		};
		
		// A zero timestamp queues nothing and adds no map entry, so the loader gets no completion
		// call in that case.
		if(ad.getTimeStamp() != 0) {
			File videoFileName = AppModuleCache.getVideoFileName(placementName, ad.getTimeStamp());
			AppMediaDownloader.getInstance().downloadFileInBackground(ad.getMediaUrl(), videoFileName.getParent(), videoFileName.getName(), downloadListener);
			downloadingAds.put(placementName + AppJSInterface.decode("") + ad.getTimeStamp(), ad);
		}
		// The result comes later, through loader.onModuleCompleted in the callback.
		return false;
	}
	
	boolean deleteCachedAd() {
		boolean ret = false;
		try {
			// Removes the cache files tied to this ad's timestamp; any exception leaves the result
			// false.
			ret = AppModuleCache.deleteFilesByTimeStampOfAdFile(AppModuleCache.getAdFileName(placement, ad.getTimeStamp()));
		} catch (Exception e) {
			
		}
			
		return ret;
	}
	
	boolean showBackground() {
		String backgroundHtml = ad.getBackgroundHtml();
		
		// No background html means no background view, and false is returned.
		if (backgroundHtml == null || backgroundHtml.length() == 0) {
			return false;
		}
		
		if (backgroundWebView == null) {
			backgroundWebView = new AppWebView(activity, this);
			backgroundWebView.setVisibilityControl(false);
		}
		
		// Android refuses to add a view that still has a parent, so a reused web view is detached
		// first.
		ViewGroup parent = (ViewGroup)backgroundWebView.getParent();
		if(parent != null)
			parent.removeView(backgroundWebView);
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(backgroundWebView, layoutParam);
		
		backgroundWebView.setLoadingURL(null);
		loadHtml(backgroundWebView, backgroundHtml);
		
		return true;
	}

	/**
	 * skipped is true for the "skip" command and false for natural completion. When the ad has no
	 * ending html, the finish counts as a click: the listener is told, the ad is torn down and the
	 * landing URL is opened in a new activity. Any failure there is only logged.
	 */
	void onVideoFinished(boolean skipped) {
		stopVideo();
		if (!showEndCard(true)) {
			try {
				if (listener != null) {
					listener.onModuleClicked(placement);
				}
				destroyAd();
				
				Intent i = new Intent(AppWakeLock.decode(""), Uri.parse(ad.getLandingUrl()));
				activity.startActivity(i);
			} catch (Exception e) {
				AppLog.printStackTrace("AlraNo", e);
			}
		}
		
		// Skip and end tracking are mutually exclusive per call, and each fires at most once per
		// load.
		if (skipped) {
			boolean shouldTrack = ad.isShouldClickTrack();
			String trackUrl = ad.getMediaSkipUrl();
			if(shouldTrack && trackUrl != null && trackUrl.length() > 0 && !skipTracked) {
				skipTracked = true;
				trackClick(context, trackUrl, true);
			}
		} else {
			boolean shouldTrack = ad.isShouldClickTrack();
			String trackUrl = ad.getMediaEndUrl();
			if(shouldTrack && trackUrl != null && trackUrl.length() > 0 && !endTracked) {
				endTracked = true;
				trackClick(context, trackUrl, true);
			}
		}
	}
	
	boolean replayVideo() {
		// Passing false makes the video visible again, and setVideoVisibility also hides the
		// overlay.
		setVideoVisibility(false);
		videoView.seekTo(0);
		videoView.start();
		// Clearing the handshake flags lets the skip times be sent again once prepare and config
		// both arrive anew.
		configReceived = false;
		videoPrepared = false;
		skipTimeSet = false;
		
		if(overlayWebView != null) {
			String overlayHtml = ad.getOverlayHtml();
			if (overlayHtml != null && overlayHtml.length() > 0) {
				
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, overlayHtml);
			}
		}
		videoPlaying = true;
		return true;
	}
	
	boolean showOverlay() {
		String overLayHtml = ad.getOverlayHtml();
		// Returns false without building anything when the ad has no overlay html.
		if (overLayHtml == null || overLayHtml.length() == 0) {
			return false;
		}
		
		if(overlayWebView == null) {
			overlayWebView = new AppWebView(activity, this);
			overlayWebView.setVisibilityControl(false);
			overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		ViewGroup parent = (ViewGroup)overlayWebView.getParent();
		if(parent != null)
			parent.removeView(overlayWebView);
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The overlay goes into adContainer so it shares the ad's size and position. It starts
		// hidden and is revealed by the runnable handed to AppVideoView in createVideoView.
		adContainer.addView(overlayWebView, layoutParam);
		
		overlayWebView.setLoadingURL(null);
		loadHtml(overlayWebView, overLayHtml);
		setOverlayHidden(true);
		
		return true;
	}
	
	/**
	 * Always discards any previous end card and builds a new one. With isEnded true it needs the
	 * ending html and returns false without a view if there is none. With isEnded false it uses
	 * the starting html, or a formatted default filled with adHeight and adWidth, and still
	 * returns true only when the ad supplied the html.
	 */
	boolean showEndCard(boolean isEnded) {
		String endCardHtml;
		if (endWebView != null) {
			adContainer.removeView(endWebView);
			endWebView = null;
		}
		
		
		boolean ret = false; // true when the card comes from the ad's own html
		
		if (isEnded) {
			endCardHtml = ad.getEndingHtml();
			if (endCardHtml == null || "".equals(endCardHtml)) {
				return ret;
			}
			ret = true;
		} else {
			endCardHtml = ad.getStartingHtml();
			if (endCardHtml == null || "".equals(endCardHtml)) {
				endCardHtml = String.format(AppJSInterface.decode(""), adHeight, adWidth);
			} else {
				ret = true;
			}
		}
		
		// endWebView was just cleared above, so a fresh view is created on every call that gets
		// this far.
		if (endWebView == null) {
			endWebView = new AppWebView(activity, this);
			endWebView.setBackgroundColor(Color.TRANSPARENT);
			endWebView.setVisibilityControl(false);
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewGroup parent = (ViewGroup)(endWebView.getParent());
			if(parent != null) {
				parent.removeView(endWebView);
			}
			
			adContainer.addView(endWebView, layoutParam);		
			endWebView.requestFocus();
		}
		
		// false here means shown; the "start" and "replay" commands hide the card again.
		setEndCardVisibility(false);
		endWebView.setLoadingURL(null);
		loadHtml(endWebView, endCardHtml);

		// Only the ending card closes the ad on the back key, and it clears the overlay so no
		// stale counters remain.
		if (isEnded) {
			endWebView.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean validEvent = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						validEvent = true;
						destroyAd();
						
					}
					return validEvent;
				}
			});	
			
			if (overlayWebView != null) {
				overlayWebView.clearView();
			}
		}
		return ret;
	}
	
	void stopVideo() {
		// Clears the saved position before playback stops, so onPrepared's countdown math starts
		// from zero next time.
		videoView.setLastPausedPosition(0);
		setVideoVisibility(true);
		videoView.stopPlayback();
		videoPlaying = false;
	}
	
	void setOverlayHidden(boolean isHidden) {
		Log.d(AppWakeLock.decode(""),AppJSInterface.decode("") + isHidden);
		// Does nothing until showOverlay has built the overlay.
		int overlayVisibility = isHidden ? WebView.GONE : WebView.VISIBLE;
		if (overlayWebView != null) {
			overlayWebView.setVisibility(overlayVisibility);
		}
	}
	
	boolean playIfDownloaded() {
		boolean ret = true;
		// A cached file plays or caches at once. Otherwise false is returned, and a display
		// request reports "no fill" while a cache request stays silent.
		if (isVideoDownloaded(ad,placement)) {
			
			onVideoCached();
		} else {
			ret = false;
			
			if (!this.cacheRequest) {
				notifyCompleted("no fill");
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Builds the player, wires its callbacks and adds it to rootLayout. It needs activity,
	 * rootLayout and a cached local path, so it runs only from displayModuleInCurrentActivity.
	 */
	@SuppressLint("NewApi")
	void createVideoView() {
		videoView = new AppVideoView(activity, ad, new Runnable() {

			@Override
			public void run() {
				AppLog.d("AlraNo", AppModuleControllerBase.xorDecode(""));
				setOverlayHidden(false);
			}
			
		});
		
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.w("AlraNo", AppAd.decode("") + what + AppRequest.decode("") + extra);
				// The error and prepared callbacks hand the MediaPlayer to the view; setMuted
				// depends on it.
				videoView.setMediaPlayer(mp);
				videoError = true;
				return false;
			}
		});
		
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AppLog.d("AlraNo", AppModuleControllerBase.xorDecode(""));
				videoView.setMediaPlayer(mp);
				videoError = false;
				videoPrepared = true;
				
				// The config command came first, so prepare completes the handshake here; whole
				// seconds come from the duration in milliseconds.
				if (configReceived && !skipTimeSet) {
					skipTimeSet = true;
					int allow = ad.getAllowSkip();
					int total =  videoView.getDuration() / 1000;
					setSkipTimes(allow, total);
				}
				
				// Example: a duration of 30000 ms paused at 12000 ms gives 18 seconds remaining;
				// integer division drops any fraction.
				final int remainingSeconds = 
						(videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
				updateRemainingTime(remainingSeconds);
				
				// Example: a skip time of 5 s paused at 2000 ms gives (5000-2000)/1000 = 3. A
				// position past the skip time gives a negative value, so no skip counter is sent.
				final int skipSeconds = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
				
				if (skipSeconds >= 0) {
					updateSkipTime(skipSeconds);
				}
				
				// Refresh the counters again after two seconds
				if (remainingSeconds > 2) {
					// One-shot refresh only, not a repeating timer. Remaining 18 becomes 16, and a
					// skip value of 3 becomes 1; a skip value of 2 or less is not refreshed.
					videoView.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateRemainingTime(remainingSeconds - 2);
							
							if (skipSeconds > 2) {
								updateSkipTime(skipSeconds - 2);
							}
						}		
					}, 2000);
				}
			}
		});
		
		// The platform VideoView gained setOnInfoListener in API 17, so older devices skip it;
		// info events are only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// 17 API
			videoView.setOnInfoListener(new OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					
					AppLog.w("AlraNo", AppFileEncryption.decode("") +what +AppFileEncryption.decode("")+ extra);
					return false;
				}
				
			});
		}
		
		videoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				AppLog.d("AlraNo", AppExceptionHandler.decode(""));
				// Natural completion counts as not skipped, which selects end tracking.
				onVideoFinished(false);
			}
			
		});
		
		// The controller is attached but hidden, so playback is driven only through the web view
		// commands.
		MediaController mediaController = new MediaController(activity);
		mediaController.setVisibility(View.GONE);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Keeping the aspect ratio centres the view; otherwise it is pinned to all four edges of
		// rootLayout.
		if (ad.isKeepAspectRatio()) {
			layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		rootLayout.addView(videoView,layoutParam);
		videoView.setVideoPath(ad.getMediaLocalPath());
	}

	void updateSkipTime(int seconds) {
		if (overlayWebView != null) {
			// Passes the seconds to the overlay page by loading a URL built around the number.
			overlayWebView.loadUrl(AppJSInterface.decode("") + seconds + AppWakeLock.decode(""));
		}
	}

	void loadHtml(WebView webView, String htmlStr) {
		// Loads the html string directly, with no base URL and no history URL.
		webView.loadDataWithBaseURL(null, htmlStr, AppJSInterface.decode(""), AppWakeLock.decode(""), null);
	}
	
	/**
	 * Both values must be non-negative. For example, allowSkip 5 and total 30 are sent together,
	 * while -1 is only logged and returns false.
	 */
	boolean setSkipTimes(int allowSkip, int total) {
		boolean ret = true;
		if (allowSkip >= 0 &&  total >= 0 ) {
			String seekUrl = AppWakeLock.decode("") + allowSkip + AppJSInterface.decode("") + total + AppWakeLock.decode("");
			
			overlayWebView.loadUrl(seekUrl);
		} else {
			ret = false;
			AppLog.e("AlraNo", AppWakeLock.decode("") + allowSkip + AppJSInterface.decode("") + total);
		}
		return ret;
	}
	
	boolean saveAd(String placementName, AppAd ad) {
		return AppModuleCache.saveAdToFile(AppModuleCache.getAdFileName(placementName, ad.getTimeStamp()),ad);
	}
	
	/**
	 * Volume is 1.0 or 0 on both channels. Returns false while no player has been captured, and
	 * true once one exists, even if setVolume then throws and is only logged.
	 */
	boolean setMuted(boolean isMuted) {
		boolean ret = false;
		
		if(videoView != null) {
			MediaPlayer mp = videoView.getMediaPlayer();
			
			if (mp != null){
				ret = true;
				float left = 1.0f;
				float right = left;
			
				if(isMuted) {
					left = right = 0;
				}
				
				try {
					mp.setVolume(left, right);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.printStackTrace("AlraNo", e);
				}
			}
		}
		
		return ret;
	}
	
	boolean onVideoCached() {
		// Nothing happens without a local path, yet true is still returned. A cache request
		// reports completion and onModuleCached; a display request starts the module.
		if (ad.getMediaLocalPath() != null) {
			if (this.cacheRequest) {
				notifyCompleted("");
				if (this.listener != null) {
					this.listener.onModuleCached(placement);
				}
			} else {
				startModule();
			}
		}
		return true;
	}

	boolean startModule() {
		// Tells the loader the module is on screen before the activity is launched.
		loaderListener.onModuleDisplayed(true);
		launchModuleActivity();
		return true;
	}
	
	void removeAdContainer() {
		// Children are removed before the container is detached from its parent.
		adContainer.removeAllViews();
		
		try {
			((ViewGroup)adContainer.getParent()).removeView(adContainer);
		} catch (Exception e) {
			// The container may have no parent
			AppLog.e("AlraNo", AppWakeLock.decode("") + e.getMessage());
		}
	}
	
	void updateRemainingTime(int seconds) {
		if(overlayWebView != null) {
			overlayWebView.loadUrl(AppJSInterface.decode("") + seconds + AppWakeLock.decode(""));
		}
	}

	void setEndCardVisibility(boolean isHidden) {
		int visibility = isHidden ? WebView.GONE : WebView.VISIBLE;
		// Needs an existing end card; both callers create or expect one first.
		endWebView.setVisibility(visibility);
	}
	
	boolean notifyCompleted(String str) {
		this.loaderListener.onModuleCompleted(str);
		
		return true;
	}
	
	boolean launchModuleActivity() {
		AppModuleActivity.startActivity(context, this, ad);
		// Recorded so destroyAd knows to finish the module activity.
		activityStarted = true;
		return true;
	}
	
	void setVideoVisibility(boolean isHidden) {
		int visibility = isHidden ? WebView.GONE: WebView.VISIBLE;
		videoView.setVisibility(visibility);
		// Whichever way the video is switched, the overlay is hidden.
		setOverlayHidden(true);
	}

	/**
	 * Per-load flags are reset before the inputs are checked, so even a rejected call clears them.
	 * The ad is stored even when null, and destroyed is only logged, never reset.
	 */
	@Override
	public void loadingModule(Context context, String placementName, AppAd ad) {
		
		this.placement = placementName;
		videoPlaying = false;
		paused = false;
		activityStarted = false;
		loadedNotified = false;
		startTracked = false;
		skipTracked = false;
		endTracked = false;
		if(destroyed) {
			AppLog.d("AlraNo", AppJSInterface.decode(""));
		}
		this.ad = ad;
		
		if (context == null || placementName == null || ad == null) {
			AppLog.e("AlraNo", AppWakeLock.decode(""));
			return;
		}
		
		// The ad's pixel size drives updateLayout and the default start card.
		adHeight = this.ad.getHeight();
		adWidth = this.ad.getWidth();
		
		playIfDownloaded();
		
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}
	
	

	/**
	 * Routing through onCloseClick means a programmatic destroy still fires close tracking.
	 */
	@Override
	public void destroyModule() {
		if(!destroyed) {
			destroyed = true;
			onCloseClick(endWebView);
		}
	}

	@Override
	public void hideElements(WebView webview) {
		if (webview != null) {
			webview.setVisibility(WebView.GONE);
		}
		
	}

	@Override
	public void showElements(WebView webview) {
		if (webview != null) {
			webview.setVisibility(WebView.VISIBLE);
		}
	}
	
	/**
	 * "start" hides the start card, plays, builds the hidden overlay and tracks start once. "skip"
	 * finishes as skipped. "replay" hides the card and restarts. "config" completes the skip-time
	 * handshake if the player is already prepared; otherwise onPrepared does it.
	 */
	@Override
	public void controlMedia(WebView webview, String cmd) {
		AppLog.i("AlraNo", AppJSInterface.decode("") + cmd);
		
		if (cmd.equalsIgnoreCase("start")) {
			setEndCardVisibility(true);
			startPlayback();
			showOverlay();
			setOverlayHidden(true);
			
			boolean shouldTrack = ad.isShouldClickTrack();
			String trackUrl = ad.getMediaStartUrl();
			if(shouldTrack && trackUrl != null && trackUrl.length() > 0 && !startTracked) {
				startTracked = true;
				this.trackClick(context, trackUrl, true);
			}
		} else if (cmd.equalsIgnoreCase("skip")){
			onVideoFinished(true);
		} else if (cmd.equalsIgnoreCase("stop")) {
			stopVideo();
		} else if(cmd.equalsIgnoreCase("mute")) {
			setMuted(true);
		} else if(cmd.equalsIgnoreCase("unmute")) {
			setMuted(false);
		} else if(cmd.equalsIgnoreCase("replay")) {
			setEndCardVisibility(true);
			replayVideo();
		} else if(cmd.equalsIgnoreCase("config")) {
			configReceived = true;
			
			if (!skipTimeSet && videoPrepared && videoView != null) {
				skipTimeSet = true;
				int total = videoView.getDuration() / 1000;
				setSkipTimes(ad.getAllowSkip(), total);
			}
		}
	}

	/**
	 * Records whether the start card came from the ad's own html; it starts true, and auto play
	 * leaves it unchanged.
	 */
	boolean startingShown = true;
	/**
	 * A null activity keeps the one stored earlier, and a new root and container are built on each
	 * call.
	 */
	public boolean displayModuleInCurrentActivity(Activity currentActivity) {
		if (currentActivity != null) {
			this.activity = currentActivity;
		}
		
		rootLayout = new RelativeLayout(activity);
		
		adContainer = new RelativeLayout(activity);
		
		rootLayout.setBackgroundColor(Color.BLACK);  // Set the opaque layer 
		// Example: a mask alpha of 0.5 gives 127, since the cast drops the .5.
		int alpha = (int)(ad.getMaskAlpha() * 255);
		rootLayout.getBackground().setAlpha(alpha);
		
		// Auto play reports loaded at once. Otherwise the loaded report waits until the start card
		// finishes loading in onModuleLoaded.
		if(ad.isAutoPlay()) {
			if (!loadedNotified) {
				loadedNotified = true;
				notifyCompleted("");
				if(listener != null) {
					listener.onModuleLoaded(placement);
				}
			}
			createVideoView();
			startPlayback();
			showOverlay();
			setOverlayHidden(true);
		} else {
			createVideoView();		
			startingShown = showEndCard(false);
		}

		// Added after the video view, so the container and its web views are drawn above it. It
		// must be a child before updateLayout, because updateViewLayout rejects views that are not
		// children.
		rootLayout.addView(adContainer);
		updateLayout(activity.getResources().getConfiguration().orientation);
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		activity.addContentView(rootLayout, layoutParam);
		return true;
	}
	
	/* ad - WebView (end or start) */
	@Override
	public void onModuleLoaded(WebView webview) {
		if (webview == endWebView && !loadedNotified) {
			loadedNotified = true;
			notifyCompleted("");
			
			if(listener != null) {
				listener.onModuleLoaded(placement);
			}
		}
	}

	/* ad - WebView (end or start) */
	@Override
	public void onCloseClick(WebView webView) {
		AppLog.d("AlraNo", AppWakeLock.decode(""));
		boolean shouldTrackClose = ad.isShouldClickTrack();
		boolean realtimeClick = ad.isRealTimeCloseTracking();
		String trackUrl = ad.getCloseTrackingUrl();
		if (shouldTrackClose) {
			if (trackUrl != null && trackUrl.length() > 0) {
				AppLog.d("AlraNo", AppJSInterface.decode("") + trackUrl);
				trackClick(context, trackUrl, realtimeClick);
			}
		} else {
			AppLog.d("AlraNo", AppWakeLock.decode(""));
		}
		
		this.destroyAd();
	}

	@Override
	public void onLinkClick(WebView webView, String link) {
		AppLog.d("AlraNo",
				AppJSInterface.decode("") + link);
		
		// Clicks from the overlay are ignored
		if (webView != overlayWebView) {
			if (webView == endWebView) {
				if (listener != null) {
					listener.onModuleClicked(placement);
				}
			}
			
			boolean shouldClickTrack = ad.isShouldClickTrack();
			boolean realtimeClick = ad.isRealTimeClickTracking();
			
			HashMap<String, String> clickTrackingUrls = ad.getClickTrackUrls();
			
			if (shouldClickTrack && clickTrackingUrls != null) {
				
				AppLog.d("AlraNo", AppWakeLock.decode(""));
				String url = clickTrackingUrls.get(link);
				
				if (url == null) {
					String defaultUrl = clickTrackingUrls.get("");
					
					if (defaultUrl != null) {
						AppLog.d("AlraNo", AppJSInterface.decode(""));
						trackClick(context, defaultUrl, realtimeClick);
					}
				} else {

					AppLog.d("AlraNo", AppWakeLock.decode("") + link);
					trackClick(context, url, realtimeClick);
				}
			} else {
				AppLog.d("AlraNo", AppJSInterface.decode(""));
			}
		}
		
		
	}

	@Override
	public void setLoading(WebView loadingWebView, boolean loading) {
	}
	/**
	 * Launch video
	 */
	boolean startPlayback() {
		videoView.start();
		// The flag lets pause() know there is playback to interrupt.
		videoPlaying = true;
		return true;
	}
	
	@Override
	public void pause() {
		if (videoView != null && videoPlaying) {
			paused = true;
			videoView.onPause();
		}
	}
	
	@Override
	public void resume() {
		if (videoView != null && paused) {
			paused = false;
			videoView.onResume();
		}
	}
	
	/**
	 * Used to update layout based on orientation
	 */
	public void updateLayout(int orientation) {
		
		// Centres the ad container on the screen, swapping width and height when the ad's shape
		// disagrees with the orientation. Example: a 720x1280 portrait screen and a 640x360 ad
		// give a 360x640 container with margins of 180 left and 320 top. An ad larger than the
		// screen gets negative margins.
		int[] wh = AppDeviceParamaters.getScreenWidthHeight(activity);
		int w = wh[0];
		int h = wh[1];
		
		if ((orientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight) ||
				(orientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
			
			MarginLayoutParams marginLayoutParam = new MarginLayoutParams(adHeight, adWidth);
			marginLayoutParam.setMargins((w - adHeight)/2, (h - adWidth)/2, 0, 0);

			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(marginLayoutParam);
			rootLayout.updateViewLayout(adContainer, layoutParam);
		} else {
			MarginLayoutParams marginLayoutParam = new MarginLayoutParams(adWidth, adHeight);
			marginLayoutParam.setMargins((w - adWidth)/2, (h - adHeight)/2, 0, 0);

			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(marginLayoutParam);
			rootLayout.updateViewLayout(adContainer, layoutParam);
		}
	
	}	
	
	/**
	 * Destroy video object and close module
	 */
	public void destroyAd() {
		// Teardown order: views, cached files, the loader's display state, the module activity if
		// launched, then the closed callback.
		removeAdContainer();
		deleteCachedAd();
		
		loaderListener.onModuleDisplayed(false);
		
		if(activityStarted) {
			activity.finish();
		}
		
		if (listener != null) {
			listener.onModuleClosed(placement);
		}
	}
	
	@Override
	public void destroyAd(WebView webView) {
		// The web view argument is ignored; every caller gets the same full teardown.
		AppLog.i("AlraNo", AppWakeLock.decode(""));
		destroyAd();
	}
}
