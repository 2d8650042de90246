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
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.alrano.android.track.AppTracker;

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
	private List<String> heard;

	@Before
	public void start() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		serverUrl = serverUrl(game);
		inventory = Files.createTempDirectory("inventory").toFile();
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
		ActivityController<AppModuleActivity> shown = shownAd(game);
		WebView page = (WebView) find(shown.get().getWindow().getDecorView(), WebView.class, "");
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		return page;
	}

	@Test
	public void htmlAdIsShownClickedAndClosed() throws Exception {
		serve("welcome", "{\"config\": {\"shouldClickTrack\": true, \"clickTrackUrls\": {\"\": \"" + serverUrl
				+ "click\"}, \"closeTrackingUrl\": \"" + serverUrl + "close\"}, \"html\": \"<a href='https://x.test/'>Go</a>\"}");
		loader.loadingModule(game, "welcome");
		WebView page = showAndLoad();
		assertEquals("<a href='https://x.test/'>Go</a>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(AppModuleLoader.isModuleVisible());

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://x.test/"));
		assertEquals("https://x.test/", shadowOf(game).getNextStartedActivity().getDataString());
		script(page).close();
		waitFor(() -> server.requests.size() == 3);
		assertEquals(Arrays.asList("/module?placement=welcome&cache=false", "/click", "/close"), server.requests);
		assertTrue(((Activity) page.getContext()).isFinishing());
		assertFalse(AppModuleLoader.isModuleVisible());
		assertEquals(Arrays.asList("onModuleLoaded welcome", "onModuleClicked welcome", "onModuleClosed welcome"), heard);
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		serve("broken", "not json");
		serve("empty", "{\"config\": null}");
		loader.loadingModule(game, "none");
		loader.loadingModule(game, "refused");
		waitFor(() -> heard.size() == 1);
		loader.loadingModule(game, "broken");
		waitFor(() -> heard.size() == 2);
		loader.loadingModule(game, "empty");
		waitFor(() -> heard.size() == 3);
		server.stop();
		loader.loadingModuleToCache(game, "down");
		waitFor(() -> heard.size() == 4);
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		loader.loadingModule(game, "offline");
		assertEquals(Arrays.asList("onModuleFailed none \"no fill\" cache=false",
				"onModuleFailed broken \"data error\" cache=false", "onModuleFailed empty \"no fill\" cache=false",
				"onModuleFailed down \"network error\" cache=true", "onModuleFailed offline \"network error\" cache=false"), heard);
		assertEquals(3, server.requests.size());
	}

	@Test
	public void cachedAdIsShownWithoutAskingUntilItExpires() throws Exception {
		serve("level", "{\"\": [{\"html\": \"<p>cached</p>\"}]}");
		serve("bonus", "{\"config\": {\"cacheExpiry\": 0}, \"html\": \"<p>stale</p>\"}");
		loader.loadingModuleToCache(game, "level");
		waitFor(() -> heard.size() == 1);
		loader.loadingModuleToCache(game, "bonus");
		waitFor(() -> heard.size() == 2);
		new File(inventory, "level.json").delete();
		new File(inventory, "bonus.json").delete();

		loader.loadingModule(game, "level");
		WebView page = showAndLoad();
		assertEquals("<p>cached</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertEquals(2, server.requests.size());
		loader.destroyModule();

		loader.loadingModule(game, "bonus");
		waitFor(() -> heard.size() == 5);
		assertEquals(Arrays.asList("onModuleCached level", "onModuleCached bonus", "onModuleLoaded level",
				"onModuleClosed level", "onModuleFailed bonus \"no fill\" cache=false"), heard);
		assertEquals("/module?placement=bonus&cache=false", server.requests.get(2));
		assertEquals(0, new File(game.getCacheDir(), "modules").list().length);
	}
}
