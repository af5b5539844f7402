package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

public class InterstitialBackendChartboost extends ChartboostDelegate implements IActivityLifecycleListener, IBackkeyListener, InterstitialBackend {

	/** The key to set the application id in backend properties */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "chartboost.application.identifier";

	/** The key to set the application signature in backend properties */
	public static final String BACKEND_KEY_APPLICATION_SIGNATURE = "chartboost.application.signature";

	/** <tt>true</tt> if an interstitial request has been issued but has not yet been handled via the chartboost callback. */
	private boolean hasPendingCacheRequest;

	/** Identifier specified in {@link InterstitialManager} for the backend module */
	private String moduleIdentifier;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void didCacheInterstitial(final String identifier) {
		// Notify the {@link InterstitialManager} that we have received an interstitial.
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: didCacheInterstitial(" + moduleIdentifier + ")");
		}

		if (hasPendingCacheRequest) {
			hasPendingCacheRequest = false;
			InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * This is triggered when the user taps the interstitial.
	 */
	@Override
	public void didClickInterstitial(final String identifier) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: didClickInterstitial(" + moduleIdentifier + ")");
		}
		InterstitialManager.fireOnLeaveApplication(moduleIdentifier);
	}

	/**
	 * {@inheritDoc}<br>
	 * This is triggered when the interstitial is dismissed by the user.
	 */
	@Override
	public void didDismissInterstitial(final String identifier) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: didDismissInterstitial(" + moduleIdentifier + ")");
		}

		InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
	}

	/**
	 * {@inheritDoc}<br>
	 * This is triggered when the interstitial appears on the screen of the current device.
	 */
	@Override
	public void didDisplayInterstitial(final String identifier) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: didDisplayInterstitial(" + moduleIdentifier + ")");
		}

		InterstitialManager.fireOnPresentInterstitial(moduleIdentifier);
	}

	/**
	 * {@inheritDoc}<br>
	 * This is triggered when the interstitial failed to be received. If there is connectivity to the network, you can assume
	 * that the reason for failure was "no fill" (there's no new content available).
	 */
	@Override
	public void didFailToLoadInterstitial(final String identifier, final CBError.CBImpressionError error) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: didFailToLoadInterstitial(" + moduleIdentifier + ", " + error.name() + ")");
		}

		if (hasPendingCacheRequest) {
			hasPendingCacheRequest = false;

			InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		Activity activity = Application.getInstance();

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendChartboost: dispose()");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// Unregister native listeners
				PluginRegistry.unregisterActivityLifecycleListener(InterstitialBackendChartboost.this);
				PluginRegistry.unregisterBackkeyListener(InterstitialBackendChartboost.this);

				// Clear internal data
				Chartboost.onDestroy(Application.getInstance());
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendProperties) {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				InterstitialBackendChartboost.this.moduleIdentifier = moduleIdentifier;

				String applicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendProperties, true, null);
				String signature = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_SIGNATURE, backendProperties, true, null);

				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendChartboost: init(" + moduleIdentifier + ")");
					Log.i("InterstitialManager", "    Identifier: " + applicationIdentifier);
					Log.i("InterstitialManager", "    Signature: " + (signature != null ? "***" : null));
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				Chartboost.startWithAppId(Application.getInstance(), applicationIdentifier, signature);
				Chartboost.setImpressionsUseActivities(true);
				Chartboost.setDelegate(InterstitialBackendChartboost.this);
				Chartboost.onCreate(Application.getInstance());
				Chartboost.onStart(Application.getInstance());

				// Register native listeners
				PluginRegistry.registerActivityLifecycleListener(InterstitialBackendChartboost.this);
				PluginRegistry.registerBackkeyListener(InterstitialBackendChartboost.this);
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInterstitialReady() {
		final boolean result = Chartboost.hasInterstitial("Game Screen");
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendChartboost: isInterstitialReady(" + moduleIdentifier + ")" + result);
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IBackkeyListener#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		return Chartboost.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onCreate()
	 */
	@Override
	public void onCreate() {
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Chartboost.onDestroy(Application.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onPause()
	 */
	@Override
	public void onPause() {
		Chartboost.onPause(Application.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onRestart()
	 */
	@Override
	public void onRestart() {
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onResume()
	 */
	@Override
	public void onResume() {
		Chartboost.onResume(Application.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onStart()
	 */
	@Override
	public void onStart() {
		Chartboost.onStart(Application.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener#onStop()
	 */
	@Override
	public void onStop() {
		Chartboost.onStop(Application.getInstance());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postInit() {
		// not used
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void requestInterstitial() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendChartboost: requestInterstitial(" + moduleIdentifier + ")");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				if (Chartboost.hasInterstitial("Game Screen")) {
					// Immediately respond with event if an interstitial is already available
					InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
				} else {
					Chartboost.cacheInterstitial("Game Screen");
					hasPendingCacheRequest = true;
				}
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showInterstitial() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendChartboost: showInterstitial(" + moduleIdentifier + ")");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				if (Chartboost.hasInterstitial("Game Screen")) {
					Chartboost.showInterstitial("Game Screen");
				} else {
					InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
				}
			}

		});
	}
}
