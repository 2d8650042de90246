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
import android.os.Looper;
import android.view.View;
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
public class AppVideoModuleControllerTest {

	private File inventory;
	private AdServer server;
	private String serverUrl;
	private Activity game;
	private AppModuleLoader loader;
	private List<String> heard;

	@Before
	public void start() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		serverUrl = serverUrl(game);
		inventory = Files.createTempDirectory("inventory").toFile();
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

	// caches a video ad of the placement, with its tracking and overlay and the given fields
	private void cacheVideoAd(String placement, String fields) throws Exception {
		Files.writeString(new File(inventory, placement + ".json").toPath(), "{\"\": [{\"mediaUrl\": \"" + serverUrl
				+ "clip.mp4\", \"shouldClickTrack\": true, \"mediaStartUrl\": \"" + serverUrl + "start\", \"mediaSkipUrl\": \""
				+ serverUrl + "skip\", \"mediaEndUrl\": \"" + serverUrl + "end\", \"overlayHtml\": \"Skip\", " + fields + "}]}");
		loader.loadingModuleToCache(game, placement);
		waitFor(() -> heard.contains("onModuleCached " + placement));
		server.requests.clear();
	}

	private static View view(Activity activity, Class<?> type, String text) {
		return find(activity.getWindow().getDecorView(), type, text);
	}

	@Test
	public void videoAdIsCachedPlayedAndClosed() throws Exception {
		cacheVideoAd("intro", "\"orientation\": 1, \"startingHtml\": \"Play\", \"endingHtml\": \"Close\"");
		assertEquals(2, new File(game.getCacheDir(), "modules").list().length);

		loader.loadingModule(game, "intro");
		ActivityController<AppModuleActivity> shown = shownAd(game);
		AppModuleActivity activity = shown.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		WebView card = (WebView) view(activity, WebView.class, "Play");
		shadowOf(card).getWebViewClient().onPageFinished(card, "about:blank");
		script(card).media("start");
		shadowOf(Looper.getMainLooper()).idle();
		VideoView video = (VideoView) view(activity, VideoView.class, "");
		assertTrue(video.isPlaying());
		assertEquals(View.VISIBLE, view(activity, WebView.class, "Skip").getVisibility());

		shown.pause();
		assertFalse(video.isPlaying());
		shown.resume();
		assertTrue(video.isPlaying());
		loader.pause();
		assertFalse(video.isPlaying());
		loader.resume();
		assertTrue(video.isPlaying());

		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		WebView end = (WebView) view(activity, WebView.class, "Close");
		assertEquals(View.VISIBLE, end.getVisibility());
		script(end).close();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> server.requests.size() == 2);
		assertEquals(Arrays.asList("/start", "/end"), server.requests);
		assertTrue(activity.isFinishing());
		assertEquals(0, new File(game.getCacheDir(), "modules").list().length);
		assertEquals(Arrays.asList("onModuleCached intro", "onModuleLoaded intro", "onModuleClosed intro"), heard);
	}

	@Test
	public void skipWithoutEndCardTracksSkipAndOpensLandingPage() throws Exception {
		cacheVideoAd("bonus", "\"autoPlay\": true, \"landingUrl\": \"https://x.test/landing\"");
		loader.loadingModule(game, "bonus");
		AppModuleActivity activity = shownAd(game).get();
		script((WebView) view(activity, WebView.class, "Skip")).media("skip");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> server.requests.size() == 1);
		assertEquals(Arrays.asList("/skip"), server.requests);
		assertEquals("https://x.test/landing", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("onModuleCached bonus", "onModuleLoaded bonus", "onModuleClicked bonus",
				"onModuleClosed bonus"), heard);
	}

	@Test
	public void videoNotDownloadedGivesNoFill() throws Exception {
		cacheVideoAd("level", "\"autoPlay\": true");
		for (File file : new File(game.getCacheDir(), "modules").listFiles()) {
			if (file.getName().endsWith(".mp4")) {
				file.delete();
			}
		}
		loader.loadingModule(game, "level");
		assertEquals("onModuleFailed level \"no fill\" cache=false", heard.get(1));
		assertEquals(0, server.requests.size());
	}

	@Test
	public void activityFollowsTheAdsOrientationAndIgnoresBack() throws Exception {
		int[][] orientations = { { 2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }, { 0, ActivityInfo.SCREEN_ORIENTATION_SENSOR } };
		for (int[] orientation : orientations) {
			AppAd ad = AppAd.createWithJsonData(new JSONObject().put("orientation", orientation[0]).put("html", "ad"));
			new AppModuleController(game, loader).loadingModule(game, "menu", ad);
			AppModuleActivity activity = shownAd(game).get();
			assertEquals(orientation[1], activity.getRequestedOrientation());
			activity.onBackPressed();
			assertFalse(activity.isFinishing());
		}
	}
}
