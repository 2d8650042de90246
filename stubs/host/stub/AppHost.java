// Stand-in for the device: under Robolectric, Android's host, it does what the launcher, the Unity
// engine's scripts, the app's ad calls, the media player and the ads' web pages would do, and prints
// what the app shows. It is the README's start command: mvn -q test -Dtest=AppHost
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.module.AppModuleActivity;
import com.alrano.android.module.AppModuleLoader;
import com.alrano.android.track.AppTracker;
import com.melviren.fuelPushManager.MainActivity;
import com.melviren.fuelPushManager.MyService;
import com.unity3d.player.UnityPlayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppHost {

	@Test
	public void a_game() {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("== The game starts: the launcher opens MainActivity");
		launchGame(app);
		System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity.getClass().getSimpleName());

		System.out.println("== The game exits: its script calls appExit(2500, 3)");
		MainActivity.appExit(2500, 3);
		printTimers(app);
		ServiceController<MyService> service = startedService(app);
		int posted = 0;
		for (int second = 1; second <= 6 && !shadowOf(service.get()).isStoppedBySelf(); second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.print("after " + second + " s:");
			printTimers(app);
			List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications();
			for (; posted < all.size(); posted++) {
				Notification n = all.get(posted);
				System.out.println("  notification posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", "\\n"));
			}
		}
		System.out.println("service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());

		System.out.println("== The game exits again: appExit(60000, 600), then its script calls StopService()");
		MainActivity.appExit(60000, 600);
		service = startedService(app);
		MainActivity.StopService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.print("after 1 s:");
		printTimers(app);
		System.out.println("service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void b_htmlAds() throws Exception {
		File inventory = startAds();
		Files.writeString(new File(inventory, "welcome.json").toPath(), "{\"config\": {\"shouldClickTrack\": true,"
				+ " \"clickTrackUrls\": {\"\": \"" + server + "track/click\"}, \"closeTrackingUrl\": \"" + server
				+ "track/close\"}, \"html\": \"<a href='https://example.com/offer'>Offer</a>\"}");
		Files.writeString(new File(inventory, "level.json").toPath(),
				"{\"\": [{\"html\": \"<p>Level ad</p>\", \"width\": 300, \"height\": 250}]}");
		Files.writeString(new File(inventory, "broken.json").toPath(), "not json");

		System.out.println("== HTML ad: loadingModule(\"welcome\")");
		loader.loadingModule(game, "welcome");
		ActivityController<AppModuleActivity> shown = shownAd(game);
		WebView page = (WebView) find(shown.get(), WebView.class, "");
		System.out.println("AppModuleActivity shows: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
		// Android's WebView calls its client's onPageStarted and onPageFinished itself as a page
		// loads. Robolectric's WebView loads nothing, so the host calls them here.
		shadowOf(page).getWebViewClient().onPageStarted(page, "about:blank", null);
		System.out.println("the page is loading; visible: " + (page.getVisibility() == View.VISIBLE));
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		System.out.println("the page has loaded; visible: " + (page.getVisibility() == View.VISIBLE)
				+ "; isModuleVisible: " + AppModuleLoader.isModuleVisible());
		System.out.println("the user taps the page's link");
		// On Android a tap on a link reaches shouldOverrideUrlLoading through the WebView. Here
		// the host calls it directly with the link's URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/offer");
		System.out.println("Android opens: " + shadowOf(game).getNextStartedActivity().getData());
		System.out.println("the page's script closes the ad");
		// On Android the page's script would reach this bridge from inside the WebView. Here the
		// host calls the Java object registered under AppJSInterface.NAME directly.
		script(page).close();
		waitFor(() -> adServer.requests.size() >= 3);
		System.out.println("AppModuleActivity finishing: " + shown.get().isFinishing() + "; isModuleVisible: "
				+ AppModuleLoader.isModuleVisible());

		System.out.println("== Caching: loadingModuleToCache(\"level\"), then loadingModule(\"level\")");
		loader.loadingModuleToCache(game, "level");
		waitFor(() -> heard.size() >= 4);
		loader.loadingModule(game, "level");
		shown = shownAd(game);
		page = (WebView) find(shown.get(), WebView.class, "");
		System.out.println("AppModuleActivity shows from the cache: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		System.out.println("the app calls destroyModule()");
		loader.destroyModule();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== Failures: an unknown placement, an unreadable answer, no connection");
		loader.loadingModule(game, "nothing");
		waitFor(() -> heard.size() >= 7);
		loader.loadingModule(game, "broken");
		waitFor(() -> heard.size() >= 8);
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		loader.loadingModule(game, "welcome");
		adServer.stop();
		printHeard();
	}

	@Test
	public void c_videoAds() throws Exception {
		File inventory = startAds();
		Files.write(new File(inventory, "intro.mp4").toPath(), new byte[4096]);
		Files.writeString(new File(inventory, "intro.json").toPath(), "{\"\": [{\"mediaUrl\": \"" + server
				+ "intro.mp4\", \"orientation\": 1, \"width\": 640, \"height\": 360, \"allowSkip\": 5,"
				+ " \"startingHtml\": \"<button onclick='AppJSInterface.media(\\\"start\\\")'>Play</button>\","
				+ " \"overlayHtml\": \"<button onclick='AppJSInterface.media(\\\"skip\\\")'>Skip</button>\","
				+ " \"endingHtml\": \"<button onclick='AppJSInterface.close()'>Close</button>\","
				+ " \"shouldClickTrack\": true, \"mediaStartUrl\": \"" + server + "track/start\", \"mediaSkipUrl\": \""
				+ server + "track/skip\", \"mediaEndUrl\": \"" + server + "track/end\"}]}");

		System.out.println("== Video ad: loadingModuleToCache(\"intro\") downloads the video");
		loader.loadingModuleToCache(game, "intro");
		waitFor(() -> heard.size() >= 1);
		System.out.println("== loadingModule(\"intro\") plays it");
		loader.loadingModule(game, "intro");
		ActivityController<AppModuleActivity> shown = shownAd(game);
		AppModuleActivity activity = shown.get();
		System.out.println("AppModuleActivity requested orientation: " + activity.getRequestedOrientation()
				+ " (landscape is " + android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + ")");
		VideoView video = (VideoView) find(activity, VideoView.class, "");
		System.out.println("the video: " + shadowOf(video).getVideoPath());
		WebView card = (WebView) find(activity, WebView.class, "Play");
		System.out.println("the starting card: " + shadowOf(card).getLastLoadDataWithBaseURL().data);
		shadowOf(card).getWebViewClient().onPageFinished(card, "about:blank");
		System.out.println("the starting card's script sends \"start\"");
		script(card).media("start");
		shadowOf(Looper.getMainLooper()).idle();
		// Android's VideoView hands onPrepared the MediaPlayer that plays the video. Here a new,
		// unconnected MediaPlayer is passed instead, and the duration is fixed at 15000 ms rather
		// than read from the 4096-byte file. The volume read below is therefore only what the app
		// set on this object.
		MediaPlayer player = new MediaPlayer();
		shadowOf(video).setDuration(15000);
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		WebView overlay = (WebView) find(activity, WebView.class, "Skip");
		System.out.println("the media player is prepared; playing: " + video.isPlaying() + "; the overlay shows: "
				+ shadowOf(overlay).getLastLoadDataWithBaseURL().data + " (visible: " + (overlay.getVisibility() == View.VISIBLE) + ")");
		System.out.println("the overlay's script sends \"config\" and \"mute\"");
		script(overlay).media("config");
		script(overlay).media("mute");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("the volume: " + shadowOf(player).getLeftVolume());
		shown.pause();
		System.out.println("the activity pauses; playing: " + video.isPlaying());
		shown.resume();
		System.out.println("the activity resumes; playing: " + video.isPlaying());
		activity.onBackPressed();
		System.out.println("the back key; finishing: " + activity.isFinishing());
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		shown.configurationChange(portrait);
		System.out.println("the device rotates to portrait; the ad is laid out again: "
				+ ((View) overlay.getParent()).getLayoutParams().width + " x " + ((View) overlay.getParent()).getLayoutParams().height);
		System.out.println("the video completes");
		// Completion is also reported by hand, with the same unconnected player. Android's
		// VideoView would report it when playback actually ends.
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		WebView end = (WebView) find(activity, WebView.class, "Close");
		System.out.println("the end card: " + shadowOf(end).getLastLoadDataWithBaseURL().data);
		System.out.println("the end card's script closes the ad");
		script(end).close();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> adServer.requests.size() >= 4);
		System.out.println("AppModuleActivity finishing: " + activity.isFinishing() + "; cached files left: "
				+ new File(app.getCacheDir(), "modules").list().length);
		adServer.stop();
		printHeard();
	}

	private Application app;
	private String server;
	private AdServer adServer;
	private Activity game;
	private AppModuleLoader loader;
	private List<String> heard;

	// the game, the ad server stand-in at the app's setting, the app's key and loader; returns the server's folder
	private File startAds() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = serverUrl(app);
		File inventory = Files.createTempDirectory("inventory").toFile();
		adServer = new AdServer(inventory, server);
		game = launchGame(app);
		AppTracker.setApiKey("demo-key");
		loader = new AppModuleLoader();
		heard = listen(loader);
		return inventory;
	}

	private static Activity launchGame(Application app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static ServiceController<MyService> startedService(Application app) {
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("Android creates the started service " + started.getComponent().getShortClassName());
		// Android numbers each start request it delivers. Here every service that is built gets
		// flags 0 and start id 1.
		return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
	}

	private static void printTimers(Context context) {
		System.out.println(" TimeToNotify " + new TreeMap<String, Object>(context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).getAll()));
	}

	// the app's ad server setting, from the manifest
	public static String serverUrl(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.alrano.android.SERVER_URL");
	}

	// lets the main looper run until the condition holds, for at most ten seconds
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the ad activity that the library has asked Android to start, created as Android would
	public static ActivityController<AppModuleActivity> shownAd(Activity game) throws InterruptedException {
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		// Robolectric only records the activity start that the library asks for, whereas Android
		// would create and show the activity. So the host builds the activity from the recorded
		// intent and sets it up.
		return Robolectric.buildActivity(AppModuleActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	// what the app's listener hears, one line an event
	public static List<String> listen(AppModuleLoader loader) {
		final List<String> heard = new ArrayList<String>();
		loader.setListener(new AppModuleListener() {
			public void onModuleLoaded(String placement) { heard.add("onModuleLoaded " + placement); }
			public void onModuleCached(String placement) { heard.add("onModuleCached " + placement); }
			public void onModuleClicked(String placement) { heard.add("onModuleClicked " + placement); }
			public void onModuleClosed(String placement) { heard.add("onModuleClosed " + placement); }
			public void onModuleFailed(String placement, String error, boolean cache) {
				heard.add("onModuleFailed " + placement + " \"" + error + "\" cache=" + cache);
			}
		});
		return heard;
	}

	private void printHeard() {
		System.out.println("the app's listener heard:");
		for (String event : heard) {
			System.out.println("  " + event);
		}
		System.out.println("the ad server had:");
		for (String request : adServer.requests) {
			System.out.println("  " + request);
		}
	}

	// the page's script bridge, that the page's script calls
	public static AppJSInterface script(WebView page) {
		return (AppJSInterface) shadowOf(page).getJavascriptInterface(AppJSInterface.NAME);
	}

	// the first view of the given class that the activity shows, a web view the first whose page holds text
	public static View find(Activity activity, Class<?> type, String text) {
		return find(activity.getWindow().getDecorView(), type, text);
	}

	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (!(view instanceof WebView) || (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
				&& shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains(text)))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
