/*
 * Has a decode wrapper and reads the default display's size in pixels through an activity's window
 * manager.
 */
package com.alrano.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.alrano.android.module.AppModuleControllerBase;

public class AppDeviceParamaters {
	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	// the screen's {width, height} in pixels
	public static int[] getScreenWidthHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width first, then height, the order AppModuleController.updateLayout reads.
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
