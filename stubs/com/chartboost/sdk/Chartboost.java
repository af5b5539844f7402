/*
 * Stand-in for the Chartboost SDK's static Chartboost API (com.chartboost.sdk): no ad network is
 * reached. A session starts with a non-empty app id and signature and ends with onDestroy. Answers
 * go to the delegate on the main thread: cacheInterstitial caches the location's interstitial
 * while a session runs (SESSION_NOT_STARTED otherwise); showInterstitial displays a cached one and
 * the player dismisses it at once (NO_AD_FOUND when none is cached).
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
	public enum CBPIDataUseConsent { YES_BEHAVIORAL }

	private static boolean started;
	private static ChartboostDelegate delegate;
	private static final Set<String> cached = new HashSet<String>();

	private Chartboost() {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		started = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
	}

	public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
	}

	/** The stand-in caches only on request, as with auto-caching off. */
	public static void setAutoCacheAds(boolean autoCache) {
	}

	public static void setDelegate(ChartboostDelegate aDelegate) {
		delegate = aDelegate;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
	}

	public static String getSDKVersion() {
		return "stand-in";
	}

	public static void cacheInterstitial(final String location) {
		post(new Runnable() {
			public void run() {
				if (!started) {
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
					return;
				}
				cached.add(location);
				delegate.didCacheInterstitial(location);
			}
		});
	}

	public static boolean hasInterstitial(String location) {
		return cached.contains(location);
	}

	public static void showInterstitial(final String location) {
		post(new Runnable() {
			public void run() {
				if (!cached.remove(location)) {
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
					return;
				}
				delegate.didDisplayInterstitial(location);
				delegate.didDismissInterstitial(location);
			}
		});
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	/** Ends the session: the cache is dropped. */
	public static void onDestroy(Activity activity) {
		started = false;
		cached.clear();
	}
}
