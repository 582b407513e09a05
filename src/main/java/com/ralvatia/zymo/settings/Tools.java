/*
 * Static helpers that return version and device strings: the installed version name of the package
 * that owns a given component, the Android release with its API level, and manufacturer, brand and
 * model joined by spaces.
 */
package com.ralvatia.zymo.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class Tools {

	public static String getVersion(Context ctx, Class componentClass) {
		ComponentName comp = new ComponentName(ctx, componentClass);
		try {
			return ctx.getPackageManager()
					.getPackageInfo(comp.getPackageName(), 0)
					.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Ralvatia", "Could not get version name", e);
			Log.e("ERR", e.getStackTrace().toString());
			// Returns null when the package is not found, so callers must handle a null result.
			return null;
		}
	}

	public static String getAndroidVersion() {
		return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

	public static String getDeviceModel() {
		return 	Build.MANUFACTURER + " " +
				Build.BRAND + " " +
				Build.MODEL;
	}
}
