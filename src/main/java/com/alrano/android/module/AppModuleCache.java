/*
 * Stores ads under a modules folder in the app's cache directory. Each AppAd is Java-serialized,
 * and its video shares the file's base name. init must run first, because every path is built on
 * cacheDir. A lookup walks the file names in sorted order, returns the first unexpired ad of the
 * placement, and deletes every expired or unreadable one it passes on the way.
 */
package com.alrano.android.module;

import android.content.Context;

import com.alrano.android.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

// keeps cached ads as files named placement_timeStamp, with their videos beside them
public class AppModuleCache {

	private static final String AD_SUFFIX = ".ad";
	private static final String VIDEO_SUFFIX = ".mp4";

	private static File cacheDir;

	public static void init(Context context) {
		cacheDir = new File(context.getCacheDir(), "modules");
		cacheDir.mkdirs();
	}

	public static String getAdFileName(String placement, long timeStamp) {
		return placement + "_" + timeStamp + AD_SUFFIX;
	}

	public static File getVideoFileName(String placement, long timeStamp) {
		return new File(cacheDir, placement + "_" + timeStamp + VIDEO_SUFFIX);
	}

	public static boolean saveAdToFile(String name, AppAd ad) {
		try {
			// Overwrites any file of that name; a failure is logged and returned as false.
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, name)));
			os.writeObject(ad);
			os.close();
			return true;
		} catch (Exception e) {
			AppLog.e("AlraNo", name + ": " + e);
			return false;
		}
	}

	// an unexpired cached ad of the placement, or null; expired ones are deleted
	public static AppAd getAvailableAdFromCache(String placement) {
		String[] names = cacheDir.list();
		if (names == null) {
			return null;
		}
		// For one placement with timestamps of equal length, name order is time order, oldest
		// first: welcome_100.ad comes before welcome_200.ad.
		Arrays.sort(names);
		for (String name : names) {
			if (!name.startsWith(placement + "_") || !name.endsWith(AD_SUFFIX)) {
				continue;
			}
			AppAd ad = null;
			try {
				ObjectInputStream is = new ObjectInputStream(new FileInputStream(new File(cacheDir, name)));
				ad = (AppAd) is.readObject();
				is.close();
			} catch (Exception e) {
				AppLog.e("AlraNo", name + ": " + e);
			}
			// Expiry is in seconds and the timestamp in milliseconds; with cacheExpiry 60, an ad
			// saved 59000 ms ago is returned and one saved 60000 ms ago is deleted.
			if (ad != null && System.currentTimeMillis() - ad.getTimeStamp() < ad.getCacheExpirye() * 1000) {
				return ad;
			}
			deleteFilesByTimeStampOfAdFile(name);
		}
		return null;
	}

	// deletes the ad's file and its video
	public static boolean deleteFilesByTimeStampOfAdFile(String adFileName) {
		// Stripping .ad gives the base name the video shares; only the ad file's delete result is
		// returned.
		String base = adFileName.substring(0, adFileName.length() - AD_SUFFIX.length());
		new File(cacheDir, base + VIDEO_SUFFIX).delete();
		return new File(cacheDir, adFileName).delete();
	}
}
