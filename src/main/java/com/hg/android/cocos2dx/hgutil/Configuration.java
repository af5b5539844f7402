package com.hg.android.cocos2dx.hgutil;

/*
 * Helper class to access build flavor configuration.
 */
public class Configuration {
	/**
	 * Is Facebook support compiled in?
	 */
	public static boolean hasFacebook(){
		return jniHasFacebook();
	}
	
	/**
	 * Is MoreGames Splash enabled?
	 */
	public static boolean hasMoregamesIntro(){
		return jniHasMoreGamesIntro();
	}
	
	/**
	 * URL to use for MoreGames support
	 */
	public static String getMoregamesUrl() {
		return jniGetMoregamesUrl();
	}
	
	/**
	 * URL to use for Offline Banner support
	 */
	public static String getOfflineBannerUrl() {
		return jniGetOfflineBannerUrl();
	}
	
	/**
	 * Returns whether the handset's sleep mode shall be overridden.
	 */
	public static boolean getOverrideSleepMode() {
		return jniGetOverrideSleepMode();
	}
	
	private static native boolean jniHasFacebook();
	private static native boolean jniHasMoreGamesIntro();
	private static native String jniGetMoregamesUrl();
	private static native String jniGetOfflineBannerUrl();
	private static native boolean jniGetOverrideSleepMode();
	
}
