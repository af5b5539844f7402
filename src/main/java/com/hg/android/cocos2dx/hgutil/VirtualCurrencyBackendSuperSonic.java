/*
 * Connects the SuperSonic offer wall SDK to the virtual currency layer for one module. The methods
 * init, dispose, requestOffers and requestCurrencyUpdate each post their work to the UI thread.
 * There, init reads module-prefixed settings, creates a publisher through SuperSonicManager, and
 * registers this object for activity lifecycle and currency update callbacks. The mHasValidData
 * flag, set only by a successful init, gates the later SDK calls in those methods. SDK callbacks
 * flow back out through VirtualCurrencyManager: a closed offer wall is reported and triggers a
 * balance refresh, and positive currency amounts are reported as earned coins.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyBackendSuperSonic implements  IActivityLifecycleListener, SuperSonicCurrencyUpdateListener, VirtualCurrencyBackend, OnOfferWallListener
{
	private static final String LOG_TAG = "VirtualCurrencyBackend-Supersonic";
	
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
	
	private String mModuleIdentifier;
	private boolean mEnableDebugLogs;
	/**
	 * Becomes true only after init has a publisher and has registered both listeners; dispose,
	 * requestOffers and requestCurrencyUpdate read it before touching the SDK.
	 */
	private boolean mHasValidData;
	private String mApplicationIdentifier;
	private String mApplicationName;
	private boolean mEnableTestMode;
	/**
	 * Stays null until init creates the publisher, and is reset to null if creation or any later
	 * registration step throws; the pause and resume hooks check it before forwarding.
	 */
	private SSAPublisher mAdsAgent;
	
	@Override
	public void dispose() 
	{
		// Runs on the UI thread like init, so it reads the same fields init wrote there.
		Application.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mEnableDebugLogs)
				{
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): dispose()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Teardown happens only when init completed and set the flag.
				if (mHasValidData)
				{
					SuperSonicManager.sharedInstance().releasePublisher();
					SuperSonicManager.sharedInstance().unregisterCurrencyUpdateListener(VirtualCurrencyBackendSuperSonic.this);
					PluginRegistry.unregisterActivityLifecycleListener(VirtualCurrencyBackendSuperSonic.this);
				}
			}
		});
	}

	@Override
	public String getApplicationName() 
	{
		// The thread check only warns when debug logs are on; the field is returned from any
		// thread.
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread())
		{
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
			
		return mApplicationName;
	}

	@Override
	public String getUserIdentifier() 
	{
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread())
		{
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		
		if (mEnableTestMode)
		{
			// In test mode a constant user id is used
			return "ExampleStudio";
		}
		else
		{
			return Utility.getUuid();
		}
	}

	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) 
	{
		Application.getInstance().runOnUiThread(new Runnable() 
		{
			@SuppressLint("NewApi")
			@Override
			public void run() 
			{
				mModuleIdentifier = moduleIdentifier;
				// Keys are prefixed with the module identifier, so module "vc" reads
				// "vc.supersonic.debug.logs"; debug logs and test mode default to false, while the
				// name and identifier default to null.
				mEnableDebugLogs = Utility.getBooleanProperty(moduleIdentifier + "." + BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, true, false);
				mHasValidData = false;
				
				mApplicationIdentifier = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true, null);
				mApplicationName = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_APPLICATION_NAME, backendData, true, null);
				mEnableTestMode = Utility.getBooleanProperty(moduleIdentifier + "." + BACKEND_KEY_ENABLE_TESTMODE, backendData, true, false);
				
				// SuperSonic requires API level 11 or higher
				boolean validOSVersion = android.os.Build.VERSION.SDK_INT >= 11;
				// All four prerequisites must hold, including a non-empty user id, before the SDK
				// is touched; otherwise mHasValidData stays false and mAdsAgent stays null.
				if (validOSVersion && mApplicationIdentifier != null && mApplicationName != null && getUserIdentifier().length() > 0)
				{
					try 
					{
						mAdsAgent = SuperSonicManager.sharedInstance().createPublisher();
						PluginRegistry.registerActivityLifecycleListener(VirtualCurrencyBackendSuperSonic.this);
						SuperSonicManager.sharedInstance().registerCurrencyUpdateListener(VirtualCurrencyBackendSuperSonic.this);
						if (mEnableDebugLogs == true) {
							SuperSonicManager.sharedInstance().enableDebugLogs();
						}
						
						// Set last, so a throw in any earlier step leaves the backend marked
						// invalid.
						mHasValidData = true;
					} 
					catch (Exception e) 
					{
						mAdsAgent = null;
					}
				}
				
				if (mEnableDebugLogs)
				{
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): init()");
					Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
					Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
					Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
					Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Each failed prerequisite is logged on its own line; the publisher line also
				// appears when creation was never attempted because another check failed.
				if (!mHasValidData)
				{
					Log.e(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + mModuleIdentifier + "): init()");
					Log.e(LOG_TAG, "    ERROR initializing the plugin");
					if (mApplicationIdentifier == null) Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
					if (mApplicationName == null) Log.e(LOG_TAG, "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
					if (getUserIdentifier().length() == 0) Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
					if (mAdsAgent == null) Log.e(LOG_TAG, "    There was an error initializing the SuperSonic ad publisher");
					if (!validOSVersion)Log.e(LOG_TAG, "Current Device has API Level " + android.os.Build.VERSION.SDK_INT + ". Min for SuperSonic 5.9 is Level 11 (HONEYCOMB)!");
				}
			}
		});
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onGetOWCreditsFailed(String description) {
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onGetOWCreditsFailed()");
			Log.i(LOG_TAG, "    Message: " + description);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onOWAdClosed() 
	{
		// Reports the close to native code first, then asks the shared manager for a fresh
		// balance.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		SuperSonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public boolean onOWAdCredited(int credits, int totalCredits, boolean arg2) {
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + credits);
			Log.i(LOG_TAG, "    TotalCredits: " + totalCredits);
			Log.i(LOG_TAG, "    TotalCreditsFlag: " + arg2);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		// Credits are only logged here, and false is returned; coins reach native code only
		// through onReceivedCurrency.
		return false;
	}

	@Override
	public void onOWGeneric(String arg0, String arg1) {
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + arg0);
			Log.i(LOG_TAG, "    Arg1: " + arg1);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onOWShowFail(String description) 
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowFail()");
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onOWShowSuccess() 
	{
		if (mEnableDebugLogs) 
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onOWShowSuccess()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onPause() 
	{
		// Forwards the pause only when a publisher exists; this hook arrives because init
		// registered this object with PluginRegistry.
		if (mAdsAgent != null) mAdsAgent.onPause(Application.getInstance());
	}

	@Override
	public void onReceivedCurrency(int amount) 
	{
		if (mEnableDebugLogs)
		{
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + amount);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}
		
		// Zero or negative amounts are dropped, so a refresh with no new balance sends nothing to
		// native code.
		if (amount > 0) VirtualCurrencyManager.fireOnCoinsEarned(mModuleIdentifier, amount);
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() 
	{
		if (mAdsAgent != null) mAdsAgent.onResume(Application.getInstance());
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void requestCurrencyUpdate() 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mEnableDebugLogs)
				{
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestCurrencyUpdate()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				if (mHasValidData)
				{
					SuperSonicManager.sharedInstance().requestCurrencyUpdate();
				}
			}
		});
	}

	@Override
	public void requestOffers() 
	{
		Application.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mEnableDebugLogs)
				{
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + mModuleIdentifier + "): requestOffers()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}
				
				// Without a working publisher the close callback fires at once, so a caller
				// waiting for the wall to close still gets it.
				if (!mHasValidData)
				{
					VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
				}
				else
				{
					Map<String, String> params = null;
					// Test mode adds the demoCampaigns flag; otherwise null parameters are passed
					// to the SDK.
					if (mEnableTestMode) 
					{
						params = new HashMap<String, String>();
						params.put("demoCampaigns", "1");
					}
					
					// The user id passed here is the same value init checked, which is the fixed
					// test id when test mode is on.
					mAdsAgent.showOfferWall(mApplicationIdentifier, getUserIdentifier(), params, VirtualCurrencyBackendSuperSonic.this);
				}
			}
		});
	}
}
