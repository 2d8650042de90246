/*
 * Static, memory-only store for the api key and for session and action data used across the
 * library; each setter replaces the previous value. Also checks the network.
 */
package com.alrano.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class AppTracker {

	private static String apiKey;
	private static String sessionStore;
	private static ArrayList<String> storedActions;
	private static int storedActionsType;

	// the library's start: the app hands in its api key once
	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static void storeActions(ArrayList<String> actions, int type) {
		storedActions = actions;
		storedActionsType = type;
	}

	public static void setSessionStore(String store) {
		sessionStore = store;
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Null when no network is active, and the network must be connected, not just present.
		return info != null && info.isConnected();
	}
}
