/*
 * Robolectric tests drive AppModuleLoader end to end against a local AdServer that serves
 * placement JSON and media from a temporary inventory folder and records request paths. Each test
 * writes placement files, calls loadingModule or loadingModuleToCache, and checks three things:
 * the listener events gathered in heard, the paths in server.requests, and what AppModuleActivity
 * shows. Requests run on background threads, so the tests call waitFor before reading heard or
 * requests. Calls posted by the script bridge run only once the main looper is idled.
 */
package com.alrano.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.AppHost.find;
import static stub.AppHost.listen;
import static stub.AppHost.script;
import static stub.AppHost.serverUrl;
import static stub.AppHost.shownAd;
import static stub.AppHost.waitFor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alrano.android.track.AppTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppModuleLoaderTest {

	private File inventory;
	private AdServer server;
	private String serverUrl;
	private Activity game;
	private AppModuleLoader loader;
	/**
	 * Listener events as strings such as "onModuleLoaded welcome", in the order they arrived.
	 */
	private List<String> heard;

	@Before
	public void start() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		serverUrl = serverUrl(game);
		inventory = Files.createTempDirectory("inventory").toFile();
		// Served as clip.mp4 to the video tests, which cache it next to their ad.
		Files.write(new File(inventory, "clip.mp4").toPath(), new byte[1024]);
		server = new AdServer(inventory, serverUrl);
		AppTracker.setApiKey("test-key");
		loader = new AppModuleLoader();
		heard = listen(loader);
	}

	@After
	public void stop() {
		server.stop();
	}

	private void serve(String placement, String json) throws Exception {
		Files.writeString(new File(inventory, placement + ".json").toPath(), json);
	}

	private WebView showAndLoad() throws Exception {
		// Robolectric loads no page, so onPageFinished is fired by hand; that is what makes the
		// controller report onModuleLoaded.
		ActivityController<AppModuleActivity> shown = shownAd(game);
		WebView page = (WebView) find(shown.get(), WebView.class, "");
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		return page;
	}

	@Test
	public void htmlAdIsShownClickedAndClosed() throws Exception {
		// The empty key in clickTrackUrls makes /click the tracking URL for any link, and
		// closeTrackingUrl adds /close when the page closes.
		serve("welcome", "{\"config\": {\"shouldClickTrack\": true, \"clickTrackUrls\": {\"\": \"" + serverUrl
				+ "click\"}, \"closeTrackingUrl\": \"" + serverUrl + "close\"}, \"html\": \"<a href='https://x.test/'>Go</a>\"}");
		loader.loadingModule(game, "welcome");
		WebView page = showAndLoad();
		assertEquals("<a href='https://x.test/'>Go</a>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(AppModuleLoader.isModuleVisible());

		// True because the link is not the view's loadingURL; the view keeps its page and the link
		// goes out as an ACTION_VIEW intent.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://x.test/"));
		assertEquals("https://x.test/", shadowOf(game).getNextStartedActivity().getDataString());
		script(page).close();
		// Three requests: the module fetch, then the click and close tracking, which run on
		// background threads and must be waited for.
		waitFor(() -> server.requests.size() == 3);
		assertEquals(Arrays.asList("/module?placement=welcome&cache=false", "/click", "/close"), server.requests);
		assertTrue(((Activity) page.getContext()).isFinishing());
		assertFalse(AppModuleLoader.isModuleVisible());
		assertEquals(Arrays.asList("onModuleLoaded welcome", "onModuleClicked welcome", "onModuleClosed welcome"), heard);
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		// The outcomes asserted below: broken and odd give "data error", empty gives "no fill".
		serve("broken", "not json");
		serve("empty", "{\"config\": null}");
		serve("odd", "{\"\": 5}");
		loader.loadingModule(game, "odd");
		waitFor(() -> heard.size() == 1);
		// none has no file and gives "no fill"; refused makes neither an event nor a request, as
		// the count of 2 here and the total of 4 requests show.
		loader.loadingModule(game, "none");
		loader.loadingModule(game, "refused");
		waitFor(() -> heard.size() == 2);
		loader.loadingModule(game, "broken");
		waitFor(() -> heard.size() == 3);
		loader.loadingModule(game, "empty");
		waitFor(() -> heard.size() == 4);
		// With the server stopped, a cache load reports "network error" with cache=true.
		server.stop();
		loader.loadingModuleToCache(game, "down");
		waitFor(() -> heard.size() == 5);
		// With no active network, the failure is reported at once, without waitFor and without a
		// request.
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		loader.loadingModule(game, "offline");
		assertEquals(Arrays.asList("onModuleFailed odd \"data error\" cache=false", "onModuleFailed none \"no fill\" cache=false",
				"onModuleFailed broken \"data error\" cache=false", "onModuleFailed empty \"no fill\" cache=false",
				"onModuleFailed down \"network error\" cache=true", "onModuleFailed offline \"network error\" cache=false"), heard);
		assertEquals(4, server.requests.size());
	}

	@Test
	public void cachedAdIsShownWithoutAskingUntilItExpires() throws Exception {
		// level gives the ad as a list under the empty key; bonus uses config with cacheExpiry 0,
		// so it expires as soon as it is stored.
		serve("level", "{\"\": [{\"html\": \"<p>cached</p>\"}]}");
		serve("bonus", "{\"config\": {\"cacheExpiry\": 0}, \"html\": \"<p>stale</p>\"}");
		loader.loadingModuleToCache(game, "level");
		waitFor(() -> heard.size() == 1);
		loader.loadingModuleToCache(game, "bonus");
		waitFor(() -> heard.size() == 2);
		// Deleting the files shows that the next loads come from the cache, not the server.
		new File(inventory, "level.json").delete();
		new File(inventory, "bonus.json").delete();

		loader.loadingModule(game, "level");
		WebView page = showAndLoad();
		assertEquals("<p>cached</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		// Still 2: level was shown from its cached file without a request.
		assertEquals(2, server.requests.size());
		// Closing deletes level's cached files.
		loader.destroyModule();

		// bonus's cached copy has expired, so it is deleted and the loader asks the server, whose
		// missing file gives "no fill".
		loader.loadingModule(game, "bonus");
		waitFor(() -> heard.size() == 5);
		assertEquals(Arrays.asList("onModuleCached level", "onModuleCached bonus", "onModuleLoaded level",
				"onModuleClosed level", "onModuleFailed bonus \"no fill\" cache=false"), heard);
		assertEquals("/module?placement=bonus&cache=false", server.requests.get(2));
		// Both cached ads are gone: level was deleted on close, bonus on expiry.
		assertEquals(0, new File(game.getCacheDir(), "modules").list().length);
	}

	// caches a video ad of the placement, with its tracking and overlay and the given fields
	private void cacheVideoAd(String placement, String fields) throws Exception {
		serve(placement, "{\"\": [{\"mediaUrl\": \"" + serverUrl
				+ "clip.mp4\", \"shouldClickTrack\": true, \"mediaStartUrl\": \"" + serverUrl + "start\", \"mediaSkipUrl\": \""
				+ serverUrl + "skip\", \"mediaEndUrl\": \"" + serverUrl + "end\", \"overlayHtml\": \"Skip\", " + fields + "}]}");
		loader.loadingModuleToCache(game, placement);
		waitFor(() -> heard.contains("onModuleCached " + placement));
		// Cleared so that each test counts only the requests made while showing the ad.
		server.requests.clear();
	}

	@Test
	public void videoAdIsCachedPlayedAndClosed() throws Exception {
		cacheVideoAd("intro", "\"orientation\": 1, \"startingHtml\": \"Play\", \"endingHtml\": \"Close\"");
		// Two files: the serialized ad and its downloaded video.
		assertEquals(2, new File(game.getCacheDir(), "modules").list().length);

		loader.loadingModule(game, "intro");
		ActivityController<AppModuleActivity> shown = shownAd(game);
		AppModuleActivity activity = shown.get();
		// Orientation 1 requests landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		WebView card = (WebView) find(activity, WebView.class, "Play");
		shadowOf(card).getWebViewClient().onPageFinished(card, "about:blank");
		// The starting card's script starts the video; the posted call runs when the main looper
		// idles.
		script(card).media("start");
		shadowOf(Looper.getMainLooper()).idle();
		VideoView video = (VideoView) find(activity, VideoView.class, "");
		assertTrue(video.isPlaying());
		// The overlay, here the Skip page, is visible once playback has started.
		assertEquals(View.VISIBLE, find(activity, WebView.class, "Skip").getVisibility());

		// Both the activity's lifecycle and the loader's pause and resume stop and restart
		// playback.
		shown.pause();
		assertFalse(video.isPlaying());
		shown.resume();
		assertTrue(video.isPlaying());
		loader.pause();
		assertFalse(video.isPlaying());
		loader.resume();
		assertTrue(video.isPlaying());

		// Completion brings in the ending card holding the Close page.
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		WebView end = (WebView) find(activity, WebView.class, "Close");
		assertEquals(View.VISIBLE, end.getVisibility());
		script(end).close();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> server.requests.size() == 2);
		// /start and /end only: the video was not skipped and no closeTrackingUrl is set.
		assertEquals(Arrays.asList("/start", "/end"), server.requests);
		assertTrue(activity.isFinishing());
		assertEquals(0, new File(game.getCacheDir(), "modules").list().length);
		assertEquals(Arrays.asList("onModuleCached intro", "onModuleLoaded intro", "onModuleClosed intro"), heard);
	}

	@Test
	public void skipWithoutEndCardTracksSkipAndOpensLandingPage() throws Exception {
		// Unlike the intro test, no endingHtml and a landingUrl; with autoPlay, the Skip page is
		// present without starting from a card.
		cacheVideoAd("bonus", "\"autoPlay\": true, \"landingUrl\": \"https://x.test/landing\"");
		loader.loadingModule(game, "bonus");
		AppModuleActivity activity = shownAd(game).get();
		script((WebView) find(activity, WebView.class, "Skip")).media("skip");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> server.requests.size() == 1);
		assertEquals(Arrays.asList("/skip"), server.requests);
		// Without an ending card, skipping opens landingUrl, counts as a click and finishes the
		// activity.
		assertEquals("https://x.test/landing", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("onModuleCached bonus", "onModuleLoaded bonus", "onModuleClicked bonus",
				"onModuleClosed bonus"), heard);
	}

	@Test
	public void videoNotDownloadedGivesNoFill() throws Exception {
		cacheVideoAd("level", "\"autoPlay\": true");
		// Removing the .mp4 leaves a cached ad whose video is missing.
		for (File file : new File(game.getCacheDir(), "modules").listFiles()) {
			if (file.getName().endsWith(".mp4")) {
				file.delete();
			}
		}
		loader.loadingModule(game, "level");
		// heard.get(0) is the cache event; the failure comes without any request.
		assertEquals("onModuleFailed level \"no fill\" cache=false", heard.get(1));
		assertEquals(0, server.requests.size());
	}

	@Test
	public void layoutParamsKeepTheOffset() {
		// The arguments read as width, height, left and top: 300, 30 and 40 come back as width,
		// leftMargin and topMargin.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) new AppModuleController(game, loader).createLayoutParams(300, 200, 30, 40);
		assertEquals(300, params.width);
		assertEquals(30, params.leftMargin);
		assertEquals(40, params.topMargin);
	}

	@Test
	public void activityFollowsTheAdsOrientationAndIgnoresBack() throws Exception {
		// Pairs of ad orientation and the screen orientation the activity requests: 2 gives
		// portrait, 0 follows the sensor.
		int[][] orientations = { { 2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }, { 0, ActivityInfo.SCREEN_ORIENTATION_SENSOR } };
		for (int[] orientation : orientations) {
			AppAd ad = AppAd.createWithJsonData(new JSONObject().put("orientation", orientation[0]).put("html", "ad"));
			new AppModuleController(game, loader).loadingModule(game, "menu", ad);
			AppModuleActivity activity = shownAd(game).get();
			assertEquals(orientation[1], activity.getRequestedOrientation());
			// Back is ignored and the activity stays open.
			activity.onBackPressed();
			assertFalse(activity.isFinishing());
		}
	}
}
