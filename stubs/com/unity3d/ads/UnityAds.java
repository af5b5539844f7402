/*
 * Stand-in for the Unity Ads SDK's UnityAds (com.unity3d.ads): no ad network is reached. Every
 * answer is posted to the main thread, as the SDK answers. initialize succeeds for a numeric game
 * id and fails with INVALID_ARGUMENT otherwise; load makes an ad unit ready once initialized;
 * show plays a ready ad unit at once: it reports the start and then a COMPLETED end.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
	public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

	public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT }

	public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, NO_CONNECTION, INTERNAL_ERROR, INVALID_ARGUMENT, ALREADY_SHOWING }

	public enum UnityAdsShowCompletionState { COMPLETED }

	private static boolean initialized;
	private static final Set<String> loaded = new HashSet<String>();

	private UnityAds() {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Whether the last initialize succeeded; the banner stand-in loads only then. */
	public static boolean isInitialized() {
		return initialized;
	}

	public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
		post(new Runnable() {
			public void run() {
				loaded.clear();
				initialized = gameId != null && gameId.matches("[0-9]+");
				if (initialized) {
					listener.onInitializationComplete();
				} else {
					listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "game id is not numeric: " + gameId);
				}
			}
		});
	}

	public static void load(final String placementId, final IUnityAdsLoadListener listener) {
		post(new Runnable() {
			public void run() {
				if (!initialized) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
				} else if (placementId == null || placementId.isEmpty()) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "no placement id");
				} else {
					loaded.add(placementId);
					listener.onUnityAdsAdLoaded(placementId);
				}
			}
		});
	}

	public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
		post(new Runnable() {
			public void run() {
				if (!initialized) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
				} else if (!loaded.remove(placementId)) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded: " + placementId);
				} else {
					listener.onUnityAdsShowStart(placementId);
					listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
				}
			}
		});
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static boolean getDebugMode() {
		return false;
	}
}
