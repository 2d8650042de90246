/*
 * Forwards each call to android.util.Log with the same tag and message; printStackTrace logs a
 * throwable's formatted trace at error level.
 */
package com.alrano.android.util;

import android.util.Log;

public class AppLog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void printStackTrace(String tag, Throwable t) {
		Log.e(tag, Log.getStackTraceString(t));
	}
}
