/*
 * Wraps AdMob interstitials behind the InterstitialBackend interface and reports each AdMob event
 * to InterstitialManager under the module identifier. init reads the settings from the prefixed
 * backend properties. requestInterstitial builds a fresh InterstitialView on the UI thread and
 * registers this object as its listener. The AdListener callbacks then move the adIsLoaded flag
 * and forward events to the manager. isInterstitialReady and showInterstitial both depend on the
 * view and the flag that these steps share.
 */
package com.hg.android.cocos2dx.hgutil;

import android.util.Log;

import com.google.ads.AdRequest;
import com.google.android.gms.ads.AdListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InterstitialBackendAdmob extends AdListener implements InterstitialBackend {

	/** The key to set the application's admob identifier in backend properties */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "admob.application.identifier";

	/** The key to set a list of test devices (by deviceid) that will receive "test ads" in backend properties */
	public static final String BACKEND_KEY_TEST_DEVICES = "admob.test.devices";

	/** The key to enable admob dfp (= use dfp loading calls) in backend properties */
	public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";

	/** The applications adMob indentifier. */
	private String applicationIdentifier;

	/**
	 * Device ids that get test ads. init fills it and passes it to every InterstitialView built in
	 * requestInterstitial.
	 */
	private Set<String> testDevices;

	/** Set this to true to use admob dfp */
	private boolean useDfp;

	/** Set to <tt>true</tt> when an interstital ad has been loaded and is ready to be displayed. */
	private boolean adIsLoaded;

	/** The {@link InterstitialView} object that handles the interstitial ad. */
	private InterstitialView interstitial;

	/** The interstitial module identifier. */
	private String moduleIdentifier;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: dispose()");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(String moduleIdentifier, HashMap<String, String> backendProperties) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: init(" + moduleIdentifier + ")");
		}

		adIsLoaded = false;
		interstitial = null;

		this.moduleIdentifier = moduleIdentifier;
		// Keys carry the module prefix, so module "main" reads
		// "main.admob.application.identifier". A missing identifier yields null, which is only
		// logged here.
		this.applicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendProperties, true, null);

		useDfp = Utility.getBooleanProperty(this.moduleIdentifier + "." + BACKEND_KEY_USE_DFP, backendProperties, true, false);

		// The set is rebuilt on each init and always starts with the emulator id. For the list
		// "a;b;a" it holds the emulator id, "a" and "b", because the set drops the duplicate.
		testDevices = new HashSet<String>();
		testDevices.add(AdRequest.TEST_EMULATOR);
		String testDeviceList = Utility.getStringProperty(this.moduleIdentifier + "." + BACKEND_KEY_TEST_DEVICES, backendProperties, true, null);

		if (testDeviceList != null) {
			String[] testDeviceArray = testDeviceList.split(";");
			if (testDeviceArray != null) {
				for (int i = 0; i < testDeviceArray.length; i++) {
					testDevices.add(testDeviceArray[i]);
				}
			}
		}

		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: ApplicationID       : " + this.applicationIdentifier);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInterstitialReady() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: isInterstitialReady()");
		}
		// The null check matters once showInterstitial has dropped the view, because adIsLoaded
		// can still be true until onAdOpened clears it.
		return interstitial == null ? false : adIsLoaded;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.AdListener#onAdClosed()
	 */
	@Override
	public void onAdClosed() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: onAdClosed()");
		}
		InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.AdListener#onAdFailedToLoad(int)
	 */
	@Override
	public void onAdFailedToLoad(int errorCode) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: onAdFailedToLoad()");
		}
		// errorCode is not mapped, so every load failure is reported as an unknown error.
		InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);

	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.AdListener#onAdLeftApplication()
	 */
	@Override
	public void onAdLeftApplication() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: onAdLeftApplication()");
		}
		InterstitialManager.fireOnLeaveApplication(moduleIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.AdListener#onAdLoaded()
	 */
	@Override
	public void onAdLoaded() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: onAdLoaded()");
		}
		adIsLoaded = true;
		InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.AdListener#onAdOpened()
	 */
	@Override
	public void onAdOpened() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: onAdOpened()");
		}
		// Clearing the flag here means an ad that has opened is not reported as ready again.
		adIsLoaded = false;
		InterstitialManager.fireOnPresentInterstitial(moduleIdentifier);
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
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: requestInterstitial()");
		}

		// The flag is cleared at once on the calling thread, so isInterstitialReady reports false
		// while the new load is queued and pending.
		adIsLoaded = false;

		Cocos2dxActivity activity = Cocos2dxActivity.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new view is built for each request and replaces any earlier one. The listener
				// set on the next line routes load, open, close and leave events back to the
				// methods above.
				interstitial = new InterstitialView(useDfp, applicationIdentifier, testDevices);
				interstitial.setAdListener(InterstitialBackendAdmob.this);
				interstitial.loadRequest();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showInterstitial() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendAdmob: showInterstitial()");
		}

		Cocos2dxActivity activity = Cocos2dxActivity.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A shown view is dropped, so showing another ad needs a new request. When nothing
				// is ready, a dismissed event is fired instead, so the manager still sees the show
				// attempt end.
				if (interstitial != null && interstitial.isReady()) {
					interstitial.show();
					interstitial = null;
				} else {
					InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
				}
			}
		});
	}
}
