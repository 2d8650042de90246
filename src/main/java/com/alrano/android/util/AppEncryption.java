package com.alrano.android.util;

import com.alrano.android.module.AppModuleControllerBase;

public class AppEncryption {
	public static String G(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}

	public static String decode(String s) {
		return AppModuleControllerBase.xorDecode(s);
	}
}
