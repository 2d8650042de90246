/*
 * Drives the exit-time reminder flow: MainActivity.appExit stores timers in the TimeToNotify
 * preferences and starts MyService, which counts them down on the main looper and posts
 * notifications. Each test first creates MainActivity and then calls the static appExit. It then
 * takes the started-service intent that Robolectric recorded, builds the service from it and
 * advances time in one-second ticks. Posted notifications are read back by id through the shadow
 * NotificationManager.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		// The shadow keeps every notification posted, so tests can read one by its id or count
		// them.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The activity is set up before any test calls MainActivity's static methods.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	private MyService exitGame(int timeInMilis, int timeReminder) {
		MainActivity.appExit(timeInMilis, timeReminder);
		// appExit must have asked Android to start MyService. Robolectric only records that
		// request, so the test builds the service itself from the recorded intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		// Only create() runs, not onStartCommand, so the countdown checked by the tests must start
		// from onCreate.
		return Robolectric.buildService(MyService.class, started).create().get();
	}

	private void tick() {
		// Moves the main looper's clock on by one second and runs everything that falls due in
		// that time, such as the service's per-second work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void appExitSavesTimersAndStartsService() {
		exitGame(2500, 3);
		SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		assertEquals(2500, prefs.getInt("TimeInMilis", 0));
		assertEquals(3, prefs.getInt("ReminderCallDuration", 0));
		assertEquals(-2, prefs.getInt("healthTimer", 0));
	}

	@Test
	public void serviceNotifiesEachOnceThenStops() {
		MyService service = exitGame(2500, 3);
		tick();
		tick();
		// After two ticks the 2500 ms energy timer has not yet run out, so nothing has been
		// posted.
		assertEquals(0, notifications.size());
		tick();
		// On the third tick the energy notice is posted under id 1, and its content intent opens
		// MainActivity.
		assertEquals("Energy is Full", title(notifications.getNotification(1)));
		assertEquals(MainActivity.class.getName(),
				shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(notifications.getNotification(2));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Everything was cancelled just before this tick, so a notification under id 1 now could
		// only be a new post.
		tick();
		assertNull("energy is not notified again", notifications.getNotification(1));
		assertEquals("Come Back!", title(notifications.getNotification(2)));
		// After four ticks the stored value is 2500 - 4 × 1000 = -1500. The countdown goes on
		// below zero and is written back each second.
		assertEquals(-1500, app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).getInt("TimeInMilis", 0));
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick();
		// On the fifth tick nothing new is posted, so only the reminder remains, and the service
		// has stopped itself.
		assertEquals(1, notifications.size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopServiceZeroesTimersAndStops() {
		MyService service = exitGame(60000, 600);
		tick();
		MainActivity.StopService();
		tick();
		SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		// The default of -1 tells a stored zero apart from a missing key, so these checks prove
		// that StopService wrote the zeros.
		assertEquals(0, prefs.getInt("TimeInMilis", -1));
		assertEquals(0, prefs.getInt("ReminderCallDuration", -1));
		assertEquals(0, prefs.getInt("MonthlyLeaderBoardTimer", -1));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
