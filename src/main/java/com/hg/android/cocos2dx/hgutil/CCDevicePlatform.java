package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.hg.android.cocos2dx.Application;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Device related functions. Most functions are direct wrappers for the
 * Android API.
 */
public class CCDevicePlatform {

	/**
	 * Returns the handsets current locale.
	 */
	public static String getCurrentLocale() {
		Locale locale = Locale.getDefault();
		String localString = locale.getLanguage();
		// Map the legacy ISO 639 codes used by Java to their current form
		if ("in".equals(localString)) {
			localString = "id";
		} else if ("ji".equals(localString)) {
			localString = "yi";
		} else if("iw".equals(localString)) {
			localString = "he";
		}
		String returnString = localString + "_" + locale.getCountry();
		return returnString;
	}
	
	/**
	 * Returns the handset's model name.
	 */
	public static String getDeviceName() {
		return Build.MODEL;
	}
	
	public static String getPackageName() {
		return Cocos2dxActivity.getInstance().getPackageName();
	}
	
	/**
	 * Returns the Android API level of the device.
	 */
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Returns the name of the handset vendor.
	 */
	public static String getVendorName() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Returns the version name of the installed package.
	 * If the package cannot be found, "1.0.0" is used. 
	 */	
	public static String getVersionNumber() {
		String versionName = "1.0.0";
		try {
			Activity ctx = (android.app.Activity) Cocos2dxActivity.getContext();
			versionName = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Queries the operating system for vibration support.
	 */
	@SuppressLint("NewApi")
	public static boolean isVibraSupported() {
		Vibrator v = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		boolean hasVibrator = false;
		if (Build.VERSION.SDK_INT >= 11) {
			hasVibrator = v.hasVibrator();
		} else {
			hasVibrator = true;
		}
		return hasVibrator;
	}
	
	/**
	 * Parses the string into an URI and opens the URI in a web browser.
	 * @param url An URL formatted as string to a web resource. 
	 */
	public static void openURL(String url) {
		try {
			Utility.openURL(Uri.parse(url));
		} catch (NullPointerException e) {
			// Do nothing
		}
	}
	
	/**
	 * Lets the device vibrate for a given duration.
	 * @param duration The duration of the vibration in seconds.
	 */
	public static void vibrate(float duration) {
		Vibrator v = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate((long)(1000 * duration));
	}
}
