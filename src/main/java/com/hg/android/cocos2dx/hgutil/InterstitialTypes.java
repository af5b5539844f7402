/*
 * Error codes for interstitial callbacks; InterstitialManager passes each to native code as its
 * ordinal, so constant order must stay fixed.
 */
package com.hg.android.cocos2dx.hgutil;

public class InterstitialTypes {
	public enum InterstitialErrors {
		INTERSTITIAL_ERROR_NO_ERROR,
        INTERSTITIAL_ERROR_NETWORK,
        INTERSTITIAL_ERROR_NO_FILL,
        INTERSTITIAL_ERROR_INVALID_REQUEST,
        INTERSTITIAL_ERROR_UNKNOWN
	};

	/** The key for enabling/disabling debug logs. */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "interstitialmanager.debug.logs";
}
