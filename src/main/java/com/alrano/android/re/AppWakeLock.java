/*
 * Passes a string to AppModuleControllerBase.xorDecode and returns its result.
 */
package com.alrano.android.re;

import com.alrano.android.module.AppModuleControllerBase;

public class AppWakeLock {
	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}
}
