package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;

public class InterstitialBackendSuperSonic implements InterstitialBackend, SuperSonicCurrencyUpdateListener, OnRewardedVideoListener {
	private static final String LOG_TAG = "InterstitialBackend-Supersonic";
	
	/** The key for enabling/disabling debug logs on Supersonic. */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
	/** The key for specifiying the SuperSonic application identifier. There is NO default value. */
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
	/** The key for specifiying the SuperSonic application name. There is NO default value. */
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
	/** The key for enabling/disabling test mode on Supersonic. Default is false. */
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
	
	private String mModuleIdentifier;
	
	private boolean mEnableDebugLogs;
	private boolean mEnableTestMode;
	private boolean mHasValidData;
	private SSAPublisher mAdsAgent;
	private String mApplicationIdentifier;
	private String mApplicationName;
	
	private enum InitState {
		INIT_NOT_STARTED,
		INIT_IN_PROGRESS,
		INIT_INVALID_DATA,
		INIT_FAILED,
		INIT_SUCCESS;
	}
	
	private	InitState	mInitState;
	private	boolean		mHasPendingRequest;
	private volatile boolean	mHasOffersReady;
	private volatile boolean	mHasInterstitalRequested;
	private	int			mFirstAdCredits;
	
	@SuppressLint("NewApi")
	private void initAdAgent() {
		// Make sure we're on SDK 11 or greater
		if (Build.VERSION.SDK_INT < 11) {
			Log.w(LOG_TAG, "Current Device has API Level " + Build.VERSION.SDK_INT + ". Min for SuperSonic 5.9 is Level 11 (HONEYCOMB)!");
			mHasValidData = false;
		
		} else {
			try {
				// Clear any pending advertisement agent
				if (mAdsAgent != null) {
					SuperSonicManager.sharedInstance().releasePublisher();
					mAdsAgent = null;
				}
				mAdsAgent = SuperSonicManager.sharedInstance().createPublisher();
				
				HashMap<String, String> extraParameters = null;
				if (mEnableTestMode) {
					extraParameters = new HashMap<String, String>();
					extraParameters.put("demoCampaigns", "1");
				}
				
				mInitState = InitState.INIT_IN_PROGRESS;
				
				mAdsAgent.initRewardedVideo(mApplicationIdentifier, getUserIdentifier(), extraParameters, this);
				SuperSonicManager.sharedInstance().registerCurrencyUpdateListener(this);
				
				if (mEnableDebugLogs) {
					SuperSonicManager.sharedInstance().enableDebugLogs();
				}
				
				mHasValidData = true;
			} catch (Exception e) {
				mAdsAgent = null;
				mInitState = InitState.INIT_INVALID_DATA;
				mHasValidData = false;
			}
		}
	}
	
	private void requestInterstitialAd() {
		switch (mInitState) {
		case INIT_SUCCESS:
			if (mHasValidData && mHasOffersReady && mFirstAdCredits > 0) {
				// Only tell the caller we have an ad if we have verified offer
				InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, mFirstAdCredits);
			} else {
				// If no hasOffer was made, we need to tell the caller an error
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			break;
			
		case INIT_IN_PROGRESS:
			mHasPendingRequest = true;
			break;
			
		case INIT_FAILED:
			mHasPendingRequest = true;
			if (mAdsAgent != null) {
				initAdAgent();
			} else {
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			}
			break;
			
		case INIT_INVALID_DATA:
		case INIT_NOT_STARTED:
		default:
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			break;
		}
		
	}
	
	/**
	 * (Re-)initialize the plugin with the given configuration data.
	 * @param backendData The backend specific configuration.
	 */
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
		Application.getInstance().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// cache the identifier of the module this backend operates in
						mModuleIdentifier = moduleIdentifier;
						
						mEnableDebugLogs = Utility.getBooleanProperty(moduleIdentifier + "." + BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, true, false);
						
						mHasValidData = false;
						mInitState = InitState.INIT_NOT_STARTED;
						mHasPendingRequest = false;
						mHasOffersReady = false;
						mHasInterstitalRequested = false;
						mFirstAdCredits = 0;
						
						// Retrieve the Supersonic specific configuration data 
						mApplicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true, null);
						
						mEnableTestMode = Utility.getBooleanProperty(moduleIdentifier + "." + BACKEND_KEY_ENABLE_TESTMODE, backendData, true, false);
						
						mApplicationName = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_NAME, backendData, true, null);
						
						// Check that all required data was given
						if (mApplicationIdentifier != null && mApplicationName != null && getUserIdentifier().length() > 0) {
							initAdAgent();
						}
						
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
							Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
							Log.i(LOG_TAG, "    Application Name: " + mApplicationName);							
							Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
							Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
							Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
						}
						
						if (!mHasValidData) {
							Log.e(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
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
							if (mAdsAgent == null) {
								Log.e(LOG_TAG, "    There was an error initializing the SuperSonic ad publisher");							
							}
						}
					}
				});
	}

	/**
	 * Called after the initialization of all modules has been completed.
	 * This is useful when two interstitials want to cooperate.
	 */
	@Override
	public void postInit() {
		// empty on purpose
	}

	/**
	 * Dispose the backend and free up any resources which are owned by the backend
	 */
	@Override
	public void dispose() {
		Application.getInstance().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): dispose()");
							Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
						}
						
						if (mHasValidData) {
							SuperSonicManager.sharedInstance().releasePublisher();
							SuperSonicManager.sharedInstance().unregisterCurrencyUpdateListener(InterstitialBackendSuperSonic.this);
						}
					}
				});
	}

	@Override
	public void requestInterstitial() {
		Application.getInstance().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): requestInterstitial()");
							Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
						}
						
						if (!mHasValidData) {
							InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
							return;
						}
						
						mHasInterstitalRequested = true;
						requestInterstitialAd();
					}
				});
	}

	/**
	 * @return true if there is an interstitial ready to be presented.
	 * Note that some advertisement networks might require that you call {@link #requestInterstitial()}
	 * before this returns true.
	 */
	@Override
	public boolean isInterstitialReady() {
		boolean interstitialReady = false;
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		interstitialReady = mHasOffersReady && mHasInterstitalRequested;
		return interstitialReady;
	}
	
	/** Shows the interstitial */
	@Override
	public void showInterstitial() {
		Application.getInstance().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): showInterstitial()");
							Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
						}
						if (mHasValidData && mHasOffersReady && mHasInterstitalRequested) {
							mHasInterstitalRequested = false;
							mAdsAgent.showRewardedVideo();
						} else {
							mHasInterstitalRequested = false;
							// Theres no ad to show, so we tell native code that we close it to let the 
							// control flow return to native
							InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
						}
					}
				});
	}
	
	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}

		String userId = null;
		if (mEnableTestMode) {
			userId = "SampleStudio";
		} else {
			// Retrieve the unique identifier for this user/installation
			userId = Utility.getUuid();
		}		
		return userId;
	}
	
	
	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		
		return mApplicationName;
	}
	
	//////////////////// Rewarded Video specific /////////////////////////////////////////////////////
	
	
	
	/**
	 * Called when the ad is closed.
	 */
	@Override
	public void onRVAdClosed() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdClosed()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		SuperSonicManager.sharedInstance().requestCurrencyUpdate();
	}

	/**  Called when the ad wants to call credit.
	 * @param creditAmount The credits the user should get.
	 */
	@Override
	public void onRVAdCredited(int creditAmount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + creditAmount);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		SuperSonicManager.sharedInstance().requestCurrencyUpdate();
	}

	
	/**
	 * Called on every event that isn't typed.
	 * @param arg0 The event.
	 * @param arg1 The errorString.
	 */
	@Override
	public void onRVGeneric(String arg0, String arg1) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + arg0);
			Log.i(LOG_TAG, "    Arg1: " + arg1);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}

	/**
	 * Called if the AdUnitsReady request has failed.
	 * @param rewardedVideoErrorDescription Contains the error description.
	 */
	@Override
	public void onRVInitFail(String rewardedVideoErrorDescription) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitFail()");
			Log.i(LOG_TAG, "    Description: " + rewardedVideoErrorDescription);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		mInitState = InitState.INIT_FAILED;
		mHasOffersReady = false;
		mFirstAdCredits = 0;
		
		if (mHasPendingRequest) {
			// Inform the user in case there is a pending request
			mHasPendingRequest = false;
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}
	}

	/**
	 * Called when the plugin has been inited successfuly.
	 * @param adUnitsReady Return parameter specifying several facts
	 */
	@Override
	public void onRVInitSuccess(AdUnitsReady adUnitsReady) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitSuccess()");
			Log.i(LOG_TAG, "    Available Ads: " + adUnitsReady.getNumOfAdUnits());
			Log.i(LOG_TAG, "    Total Credits: " + adUnitsReady.getTotalNumberCredits());
			Log.i(LOG_TAG, "    TFirst Ad Credits: " + adUnitsReady.getFirstCampaignCredits());
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		mInitState = InitState.INIT_SUCCESS;
		
		int availableAds = 0;
		int firstAdCredits = 0;
		try
		{
			availableAds = Integer.parseInt(adUnitsReady.getNumOfAdUnits());
			firstAdCredits = Integer.parseInt(adUnitsReady.getFirstCampaignCredits());
		} catch (NumberFormatException e) {
			// Unparsable values count as no offers
		}
		
		if (availableAds > 0 && firstAdCredits > 0) {
			mHasOffersReady = true;
			mFirstAdCredits = firstAdCredits;
		} else {
			mHasOffersReady = false;
			mFirstAdCredits = 0;			
		}
		
		// Fire a new request if init was done due to a pending request 
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestInterstitialAd();
		}
	}

	/** Called when there are no more offers available, and the ad will not be shown. */
	@Override
	public void onRVNoMoreOffers() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVNoMoreOffers()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		mHasOffersReady = false;
		mFirstAdCredits = 0;
	}

	/**
	 * Called when the user has received currency.
	 * @param currencyAmount The amount of currency received
	 */
	@Override
	public void onReceivedCurrency(int currencyAmount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + currencyAmount);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		if (currencyAmount > 0) {
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, currencyAmount); 
		}
	}
} // end of class InterstitialBackendSuperSonic
