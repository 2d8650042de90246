package com.alrano.android.util;

import com.alrano.android.module.AppModuleControllerBase;

public class AppExceptionHandler {
	public static String M(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}
}
