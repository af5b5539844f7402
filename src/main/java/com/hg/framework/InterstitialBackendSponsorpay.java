/*
 * Adapts the SponsorPay Brand Engage video service to the framework's interstitial backend
 * contract. The constructor reads configuration and rejects missing credentials. init registers
 * for activity results and starts the SDK, which yields a credentials token that
 * requestInterstitial checks before asking for anything. requestInterstitial asks the SDK for an
 * offer intent, and the SDK listener callbacks store that intent and report success or failure to
 * InterstitialManager, but only while a request is pending. showInterstitial launches the stored
 * intent once, onActivityResult reports its dismissal, and currency callbacks report the reward as
 * whole coins.
 */
package com.hg.framework;

import android.content.Intent;
import android.util.Log;

import com.hg.framework.manager.InterstitialBackend;
import com.hg.framework.manager.InterstitialManager;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class InterstitialBackendSponsorpay implements InterstitialBackend, IActivityResultListener, SPBrandEngageRequestListener, SPCurrencyServerListener {
	
    private static final String LOG_TAG = "IntersititialBackend-Sponsorpay";

    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
    private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
    
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;

    private final String mApplicationIdentifier;
    private final String mApplicationSecret;

    /**
     * Token returned by SponsorPay.start in init; it stays null until init runs, and
     * requestInterstitial fails with INVALID_REQUEST while it is null.
     */
    private String mCredentials;
    
    /**
     * Assigned by PluginRegistry in init and used three ways: to launch the offer activity, to
     * recognise its result in onActivityResult, and to unregister in dispose.
     */
    private int mInterstitialRequestCode;
    /**
     * Non-null means an offer is ready to show. It is volatile so that a write made in an SDK
     * callback is visible to whichever thread later reads it.
     */
    private volatile Intent mInterstitialIntent;

    /**
     * True from an accepted SDK request until the first SDK callback. Callbacks fire manager
     * events only while it is set, so an unsolicited callback updates the cached intent silently.
     */
    private boolean mHasPendingRequest;

    public InterstitialBackendSponsorpay(final String moduleIdentifier, final HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, null);
        
        // Both values are required. A missing one is logged and construction throws
        // IllegalArgumentException, so no backend exists without credentials.
        if ((mApplicationIdentifier == null) || (mApplicationSecret == null)) {

            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    ERROR initializing the plugin");
            
            if (mApplicationIdentifier == null) {
                Log.i(LOG_TAG, "    Missing application identifier, use " +
                        BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
            }
            
            if (mApplicationSecret == null) {
                Log.i(LOG_TAG, "    Missing security token, use " +
                        BACKEND_KEY_SECURITY_TOKEN + " to specifiy a correct token");
            }
            
            throw new IllegalArgumentException("Failed to create InterstitialBackend-Sponsorpay model: ".replace("model", "module") + mModuleIdentifier);
        }
    }

    @Override
    public void init() {
        // Registered before the SDK starts so the request code is valid before any offer can be
        // shown.
        mInterstitialRequestCode = PluginRegistry.registerActivityResultListener(this);
        
        // If this returns null, every later requestInterstitial reports INVALID_REQUEST instead of
        // contacting the SDK.
        mCredentials = SponsorPay.start(mApplicationIdentifier, FrameworkWrapper.getUniqueInstallationID(), mApplicationSecret, FrameworkWrapper.getActivity());
        
        // Turns off the SDK's own reward notification; rewards reach the game only through
        // onSPCurrencyDeltaReceived.
        SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
            Log.i(LOG_TAG, "    Application Secret: <hidden>");
            Log.i(LOG_TAG, "    Credentials: " + mCredentials);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Releases the request code obtained in init, so init and dispose are expected to be
        // called in pairs.
        PluginRegistry.unregisterActivityResultListener(mInterstitialRequestCode);
    }

    @Override
    public void requestInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): requestInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        if (mCredentials == null) {
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST);

            return;
        }
        
        // A repeat call while a request is pending does nothing; the pending SDK callback will
        // answer both calls.
        if (!mHasPendingRequest) {
        	// An intent cached by an earlier callback answers at once, without a new SDK request.
        	if (mInterstitialIntent != null) {
        		InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);

        		return;
        	}
        	
        	// This object serves as both the Brand Engage and the currency listener. A true return
        	// means the SDK accepted the request and a callback will follow; false reports no fill
        	// immediately.
        	mHasPendingRequest = SponsorPayPublisher.getIntentForMBEActivity(mCredentials, FrameworkWrapper.getActivity(), InterstitialBackendSponsorpay.this, null, null, this);
        	if (!mHasPendingRequest) {
	    		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        	}
        }
    }

    @Override
    public void showInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): showInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        if (mInterstitialIntent != null) {
            // The intent is single-use: clearing it makes isInterstitialReady false, so the next
            // requestInterstitial fetches a fresh offer.
            FrameworkWrapper.getActivity().startActivityForResult(mInterstitialIntent, mInterstitialRequestCode);
            
            mInterstitialIntent = null;
        } else {
            // With nothing to show, dismissal is reported at once so the caller does not wait for
            // an activity that never starts.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    @Override
    public boolean isInterstitialReady() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): isInterstitialReady()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        return mInterstitialIntent != null;
    }

	@Override
	public void onSPBrandEngageError(String error) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageError()");
            Log.i(LOG_TAG, "    Error: " + error);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
    	// Any cached offer is discarded on error, so isInterstitialReady returns false afterwards.
    	mInterstitialIntent = null;
    	
        if (mHasPendingRequest) {
        	mHasPendingRequest = false;
        	
    		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }
	}

	@Override
	public void onSPBrandEngageOffersAvailable(Intent offers) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageOffersAvailable()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

    	// The intent is kept even when no request is pending, so a later requestInterstitial can
    	// answer from this cache.
    	mInterstitialIntent = offers;
    	
        if (mHasPendingRequest) {
        	mHasPendingRequest = false;
        	
    		InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
        }
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageOffersNotAvailable()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
    	// As on error, the stale offer is dropped so it cannot be shown.
    	mInterstitialIntent = null;
    	
        if (mHasPendingRequest) {
        	mHasPendingRequest = false;

    		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }
	}

	/**
	 * Currency errors are only logged; no reward or failure event reaches the manager.
	 */
	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse error) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPCurrencyServerError()");
            Log.i(LOG_TAG, "    Response: " + error.getErrorMessage());
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
	}

	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived()");
            Log.i(LOG_TAG, "    Coins: " + response.getDeltaOfCoins());
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // A fractional delta is rounded up, for example 2.3 gives 3 and 2.0 gives 2. A negative
        // delta rounds toward zero, so -1.5 gives -1.
        int reward = (int) Math.ceil(response.getDeltaOfCoins());
		InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This listener may receive results for other request codes, so only its own code is
		// handled.
		if (requestCode == mInterstitialRequestCode) {
	        if (mEnableDebugLogs) {
	            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onActivityResult()");
	            Log.i(LOG_TAG, "    RequestCode: " + requestCode);
	            Log.i(LOG_TAG, "    ResultCode: " + resultCode);
	            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
	        }
	        
			// Dismissal is reported whatever the resultCode is. The reward arrives separately
			// through the currency callback.
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}
}
