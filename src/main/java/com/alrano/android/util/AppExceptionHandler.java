/*
 * Returns AppModuleControllerBase.xorDecode's result for the given string.
 */
package com.alrano.android.util;

import com.alrano.android.module.AppModuleControllerBase;

public class AppExceptionHandler {
	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}
}
