package com.hg.framework;

import android.util.Log;

import com.hg.framework.manager.InterstitialBackend;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.InterstitialManager.InterstitialErrors;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;

public class InterstitialBackendSupersonic implements InterstitialBackend,
		OnRewardedVideoListener, SupersonicCurrencyUpdateListener {
	/**
	 * Key with which to specify the SuperSonic application identifier. This is a
	 * mandatory value to create a valid backend object.
	 */
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
	/**
	 * Key with which to specify the SuperSonic application name. This is a
	 * mandatory value to create a valid backend object.
	 */
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";

	/**
	 * Key with which to enable or disable additional debugging logs. Set to
	 * 'true' to enable the logs, 'false' to disable logging. By default logging
	 * is disabled.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";

	/**
	 * Key with which to enable test mode. Check the SuperSonic documentation
	 * for further informations about the test mode.
	 */
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";

	/**
	 * Log tag for the SuperSonic interstitial backend.
	 */
	private static final String LOG_TAG = "InterstitialBackend-Supersonic";

	/**
	 * State to represent the SuperSonic SDK initialization state.
	 */
	private enum InitState {
		/**
		 * Initial state, before the first init request was made.
		 */
		INIT_NOT_STARTED,
		/**
		 * Intermediate state, when an init request was made but the
		 * success/fail callback was not called yet.
		 */
		INIT_IN_PROGRESS,
		/**
		 * Initialization failed due to invalid application data.
		 */
		INIT_INVALID_DATA,
		/**
		 * Initialization failed for other reasons.
		 */
		INIT_FAILED,
		/**
		 * Initialization was successful.
		 */
		INIT_SUCCESS
	}

	/**
	 * Unique identifier for the module.
	 */
	private final String mModuleIdentifier;
	
	/**
	 * Flag to enable debugging logs.
	 */
	private final boolean mEnableDebugLogs;
	
	/**
	 * SuperSonic application identifier.
	 */
	private final String mApplicationIdentifier;
	
	/**
	 * SuperSonic application name.
	 */
	private final String mApplicationName;
	
	/**
	 * Flag to enable the test mode for the SuperSonic ads.
	 */
	private final boolean mEnableTestMode;

	/**
	 * Current initialization state.
	 */
	private InitState mInitState;
	
	/**
	 * Flag to specifiy if there is an interstitial request pending.
	 */
	private boolean mHasPendingRequest;
	
	/**
	 * Flag to specifiy if there are ads available for the game.
	 */
	private volatile boolean mHasOffersReady;
	
	/**
	 * Flag to specifiy if an interstitial was explizitly requested from the
	 * game. 
	 */
	private volatile boolean mHasInterstitalRequested;
	
	/**
	 * Remembers the rewarded credits for the first available ad.
	 */
	private int mFirstAdCredits;
    
	/**
	 * Reference to the SuperSonic ad agent object.
	 */
	private SSAPublisher mAdsAgent;

	public InterstitialBackendSupersonic(final String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mApplicationName = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);
		mEnableTestMode = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
		
		// Application ID, name and User ID have to be set to be able to use the SuperSonic module.
        if (mApplicationIdentifier == null || mApplicationName == null || getUserIdentifier().length() == 0) {
        	Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
    		Log.e(LOG_TAG, "    ERROR initializing the plugin");
    		if (mApplicationIdentifier == null || mApplicationIdentifier.length() == 0) {
    			Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
    		}
    		if (mApplicationName == null || mApplicationName.length() == 0) {
    			Log.e(LOG_TAG, "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
    		}
    		if (getUserIdentifier().length() == 0) {
    			Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
    		}
    		throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier);
        }
	}
	
    @Override
    public void init() {
        mInitState =  InitState.INIT_NOT_STARTED;
        mHasPendingRequest = false;
        mHasOffersReady = false;
        mHasInterstitalRequested = false;
        mFirstAdCredits = 0;
		initAdAgent();
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
			Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
			Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
    }

    @Override
    public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (mAdsAgent != null) {
			SupersonicManager.sharedInstance().releasePublisher();
			SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
		}
    }

    @Override
    public void requestInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): requestInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (mAdsAgent != null) {
			mHasInterstitalRequested = true;
			requestInterstitialAd();
		} else {
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}
    }
    
    private void requestInterstitialAd() {
		switch (mInitState) {
		case INIT_NOT_STARTED:
			// Only directly after creating the module. This SHOULD not happen.
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			break;
		case INIT_IN_PROGRESS:
			mHasPendingRequest = true;
			break;
		case INIT_INVALID_DATA:
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			break;
		case INIT_FAILED:
			mHasPendingRequest = true;
			if (mAdsAgent != null) {
				initAdAgent();
			} else {
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			break;
		case INIT_SUCCESS:
			if (mAdsAgent != null && mHasOffersReady && mFirstAdCredits > 0) {
				InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, mFirstAdCredits);
			} else {
				// No ads available. Try again later...
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			break;
		}
    }

    private void initAdAgent() {
    	try {
    		// Dispose existing ad agent object.
    		if (mAdsAgent != null) {
    			SupersonicManager.sharedInstance().releasePublisher();
    			mAdsAgent = null;
    		}
    		// Create SuperSonic ad agent object.
    		mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
			HashMap<String, String> additionalData = null;
			if (mEnableTestMode) {
				additionalData = new HashMap<String, String>();
				additionalData.put("demoCampaigns", "1");
			}
    		// Try to init the SuperSonic ad agent object.
    		mInitState = InitState.INIT_IN_PROGRESS;
			mAdsAgent.initRewardedVideo(mApplicationIdentifier, getUserIdentifier(), additionalData, this);
    		// Setup the ad agent for the currency callbacks.
			SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
			// Enable SuperSonic debug logging.
			if (mEnableDebugLogs) {
				SupersonicManager.sharedInstance().enableDebugLogs();
			}
    	} catch (Exception e) {
    		Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): initAdAgent() failed", e);
    		mAdsAgent = null;
    		mInitState = InitState.INIT_INVALID_DATA;
    	}
    }
    
    @Override
    public boolean isInterstitialReady() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
    	return mHasOffersReady && mHasInterstitalRequested;
    }

    @Override
    public void showInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): showInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (mAdsAgent != null && mHasInterstitalRequested) {
	    	mHasInterstitalRequested = false;
			mAdsAgent.showRewardedVideo();
		} else {
	    	mHasInterstitalRequested = false;
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
    }

    @Override
	public void onRVInitSuccess(AdUnitsReady campaign) {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitSuccess()");
    		Log.i(LOG_TAG, "    Available Ads: " + campaign.getNumOfAdUnits());
    		Log.i(LOG_TAG, "    Total Credits: " + campaign.getTotalNumberCredits());
    		Log.i(LOG_TAG, "    TFirst Ad Credits: " + campaign.getFirstCampaignCredits());
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		mInitState =  InitState.INIT_SUCCESS;
		int numAds = 0;
		int firstAdCredits = 0;
		try {
			numAds = Integer.parseInt(campaign.getNumOfAdUnits());
			firstAdCredits = Integer.parseInt(campaign.getFirstCampaignCredits());
		} catch (NumberFormatException e) {
			numAds = 0;
		}
		if (numAds > 0 && firstAdCredits > 0) {
			mHasOffersReady = true;
			mFirstAdCredits = firstAdCredits;
		} else {
			mHasOffersReady = false;
			mFirstAdCredits = 0;
		}
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestInterstitialAd();
		}
	}

	@Override
	public void onRVInitFail(String error) {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitFail()");
    		Log.i(LOG_TAG, "    Description: " + error);
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		mInitState =  InitState.INIT_FAILED;
		mHasOffersReady = false;
		mFirstAdCredits = 0;
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}
	}

	@Override
	public void onRVAdCredited(int amount) {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdCredited()");
    		Log.i(LOG_TAG, "    Credits: " + amount);
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// An ad was completed by the player and he should be rewarded.
		// To update the stored currency amount call the requestCurrencyUpdate method.
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onRVNoMoreOffers() {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVNoMoreOffers()");
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		mInitState =  InitState.INIT_SUCCESS;
		mHasOffersReady = false;
		mFirstAdCredits = 0;
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestInterstitialAd();
		}
	}

	@Override
	public void onRVAdClosed() {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdClosed()");
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The ad is closed by the user and control is returned to the application.
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onRVGeneric(String arg0, String arg1) {
		if (mEnableDebugLogs) {
    		Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVGeneric()");
    		Log.i(LOG_TAG, "    Arg0: " + arg0);
    		Log.i(LOG_TAG, "    Arg1: " + arg1);
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
    		Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
    		Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		return mEnableTestMode ? "ExampleStudio" : FrameworkWrapper.getUniqueInstallationID();
	}
	
	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
    		Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
    		Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		return mApplicationName;
	}
	
	@Override
	public void onReceivedCurrency(int amount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onReceivedCurrency()");
    		Log.i(LOG_TAG, "    Amount: " + amount);
    		Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (amount > 0) {
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, amount);
		}
	}
}
