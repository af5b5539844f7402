/*
 * Connects the SponsorPay brand-engage SDK to InterstitialManager as an InterstitialBackend. init
 * validates the prefixed properties on the UI thread, gets an activity-result request code from
 * PluginRegistry, and starts the SDK to obtain a credentials token. requestInterstitial uses that
 * token to ask for an offer intent. The offer callbacks store or clear mInterstitialIntent and
 * fire received or failed events. showInterstitial launches the stored intent with the registered
 * request code, and onActivityResult turns the matching result into a dismissed event. Currency
 * callbacks reach the same object and turn positive coin deltas into rewarded-finished events.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InterstitialBackendSponsorpay implements IActivityResultListener, InterstitialBackend, SPCurrencyServerListener, SPBrandEngageRequestListener {

	/** The key to set the application id in backend properties */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";

	/** The key to set the security token in backend properties */
	public static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";

	/** Sponsorpay's credentials token describing this application */
	private String mCredentials;

	/** Identifier specified in {@link InterstitialManager} for the backend module */
	private String mModuleIdentifier;

	/**
	 * Handed out by PluginRegistry in init. The same code launches the ad activity in
	 * showInterstitial and identifies its result in onActivityResult and dispose.
	 */
	private int mInterstitialRequestCode;

	/** Intent for starting the activity for interstitial display*/
	private volatile Intent mInterstitialIntent;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The work is queued on the UI thread, the same thread on which init registered the result
		// listener. It removes that registration by the request code stored in init.
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendSponsorpay: dispose(" + mModuleIdentifier + ")");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// Unregister ourself from the plugin registry
				PluginRegistry.unregisterActivityResultListener(mInterstitialRequestCode);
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
				// Keys carry the module prefix, for example
				// "<module>.sponsorpay.application.identifier".
				String applicationId = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendProperties, true, null);
				String securityToken = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_SECURITY_TOKEN, backendProperties, true, null);

				// These exceptions are thrown inside the runnable on the UI thread, not back to
				// the caller of init. After a throw, no listener is registered and mCredentials
				// stays unset.
				if (applicationId == null) {
					throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid application identifier. Use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
				}

				if (securityToken == null) {
					throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid security token. Use " + BACKEND_KEY_SECURITY_TOKEN + " to set a valid token");
				}

				if (InterstitialManager.enableLogs) {
					Log.i("InterstitialManager", "InterstitialBackendSponsorpay: init(" + moduleIdentifier + ")");
					Log.i("InterstitialManager", "    ApplicationID: " + applicationId);
					Log.i("InterstitialManager", "    Security Token: ***");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());

					// The SDK's own logging is switched on only when InterstitialManager logging
					// is enabled.
					SponsorPayLogger.enableLogging(true);
				}

				mModuleIdentifier = moduleIdentifier;

				// The listener is registered before the SDK starts, so mInterstitialRequestCode is
				// valid by the time any offer can be shown.
				mInterstitialRequestCode = PluginRegistry.registerActivityResultListener(InterstitialBackendSponsorpay.this);

				// The returned credentials token is kept because every requestInterstitial passes
				// it to the SDK. Utility.getUuid() supplies the user id.
				mCredentials = SponsorPay.start(applicationId, Utility.getUuid(), securityToken, activity);

				// The SDK's own rewards notification is turned off. Rewards reach the game only
				// through onSPCurrencyDeltaReceived.
				SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInterstitialReady() {
		// Ready simply means an offer intent is held. onSPBrandEngageOffersAvailable sets it, and
		// a new request, an error, a no-offer callback or a show clears it. The field is volatile,
		// so this read from any thread sees the latest write.
		final boolean result = (mInterstitialIntent != null);
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: isInterstitialReady(" + mModuleIdentifier + "): " + result);
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		// Results with other request codes belong to other listeners and are ignored. resultCode
		// and data are not checked, so any return from the ad activity counts as a dismissal.
		if (requestCode == mInterstitialRequestCode) {
			// The interstitial has been dismissed
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}

	/* (non-Javadoc)
	 * @see com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener#onSPBrandEngageError(java.lang.String)
	 */
	@Override
	public void onSPBrandEngageError(String errorMessage) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageError(" + mModuleIdentifier + "): " + errorMessage);
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// Every brand-engage error is reported as no fill, whatever the message says.
		mInterstitialIntent = null;
		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	/* (non-Javadoc)
	 * @see com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener#onSPBrandEngageOffersAvailable(android.content.Intent)
	 */
	@Override
	public void onSPBrandEngageOffersAvailable(Intent intent) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageOffersAvailable(" + mModuleIdentifier + ")");
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		// The intent is stored before the event fires, so a handler that calls isInterstitialReady
		// inside fireOnInterstitialReceived already sees true.
		mInterstitialIntent = intent;
		InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener#onSPBrandEngageOffersNotAvailable()
	 */
	@Override
	public void onSPBrandEngageOffersNotAvailable() {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageOffersNotAvailable(" + mModuleIdentifier + ")");
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		mInterstitialIntent = null;
		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	/* (non-Javadoc)
	 * @see com.sponsorpay.publisher.currency.SPCurrencyServerListener#onSPCurrencyDeltaReceived(com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse)
	 */
	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse sponsorPayResponse) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPCurrencyDeltaReceived(" + mModuleIdentifier + "): " + sponsorPayResponse.getDeltaOfCoins());
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		// The coin delta is rounded up: 2.3 gives 3, 0.0 gives 0, and -1.5 gives -1. Only a result
		// above zero fires a reward event.
		final int reward = (int) Math.ceil(sponsorPayResponse.getDeltaOfCoins());
		if (reward > 0) {
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward);
		}
	}

	/* (non-Javadoc)
	 * @see com.sponsorpay.publisher.currency.SPCurrencyServerListener#onSPCurrencyServerError(com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse)
	 */
	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse sponsorPayResponse) {
		if (InterstitialManager.enableLogs) {
			Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPCurrencyServerError(" + mModuleIdentifier + "): " + sponsorPayResponse.getErrorMessage());
			Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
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
					Log.i("InterstitialManager", "InterstitialBackendSponsorpay: requestInterstitial(" + mModuleIdentifier + ")");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// The old intent is cleared first, so it cannot be shown while the new request is
				// in flight, and isInterstitialReady reports false meanwhile.
				mInterstitialIntent = null;
				// This object is passed as both listener arguments, so offer callbacks and
				// currency callbacks both come back here. The two nulls leave the optional
				// arguments unset.
				final boolean requestResult = SponsorPayPublisher.getIntentForMBEActivity(mCredentials, Cocos2dxActivity.getInstance(), InterstitialBackendSponsorpay.this, null, null,
						InterstitialBackendSponsorpay.this);

				// A false result means the request did not start and no offer callback is
				// expected, so the failure is reported here instead.
				if (!requestResult) {
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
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
					Log.i("InterstitialManager", "InterstitialBackendSponsorpay: showInterstitial(" + mModuleIdentifier + ")");
					Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				if (mInterstitialIntent != null) {
					// Launching with the registered request code ties the ad activity's result to
					// onActivityResult. The intent is then dropped, so each offer is shown at most
					// once and the next show needs a new request.
					activity.startActivityForResult(mInterstitialIntent, mInterstitialRequestCode);
					mInterstitialIntent = null;
				} else {
					// If we have not received an intent,
					// we were not able to load an interstitial so we notify the {@link InterstitialManager} of the fact here.
					InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
				}
			}
		});
	}
}
