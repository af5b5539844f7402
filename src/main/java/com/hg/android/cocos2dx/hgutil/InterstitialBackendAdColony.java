/*
 * Adapts the AdColony SDK to the interstitial backend interface so one ad module can be driven by
 * a module identifier and a property map. init reads that module's settings and records its zone
 * id in a shared static list. postInit configures the SDK once per process with every zone id
 * collected so far and registers this object for SDK callbacks. requestInterstitial builds a plain
 * video or rewarded ad object, and showInterstitial plays it. The SDK callbacks then report
 * progress back through InterstitialManager. Most state changes are posted to the UI thread, while
 * isInterstitialReady reads the same fields on whatever thread calls it.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing the lifecycle listener lets pause and resume reach the SDK. The AdColony listener
 * interfaces let this one object receive availability, playback and reward callbacks.
 */
public class InterstitialBackendAdColony implements IActivityLifecycleListener, InterstitialBackend, AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
    
    private static final String LOG_TAG = "InterstitialBackend-AdColony";
    
    /**
     * Used by createClientOptions when no store name property is supplied or it is empty.
     */
    private static final String DEFAULT_STORENAME = "google";
    
    // Keys in the backend property bag (prefixed with the module identifier)
    public static final String BACKEND_KEY_APPLICATION_IDENTIFIER         = "adcolony.application.identifier";
    /**
     * Each key is looked up with the module identifier and a dot in front. For example, module
     * "video1" reads its zone from "video1.adcolony.zone.identifier".
     */
    public static final String BACKEND_KEY_ZONE_IDENTIFIER                = "adcolony.zone.identifier";
    public static final String BACKEND_KEY_CLIENT_OPTIONS                 = "adcolony.client.options";
    public static final String BACKEND_KEY_USE_REWARDED_INTERSTITIAL      = "adcolony.use.rewarded.interstitial";
    public static final String BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG     = "adcolony.reward.show.confirm.dialog";
    public static final String BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG     = "adcolony.reward.show.results.dialog";
    public static final String BACKEND_KEY_STORE_NAME                     = "adcolony.store";
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS              = "adcolony.debug.logs";
    
    // the module identifier (used for looking up the correct property set in the property bag)
    private String                 mModuleIdentifier;
    
    /**
     * Both mApp_id and mZone_id must be non-null for the backend to count as configured. The app
     * id is also passed to AdColony.configure if this instance is the first to run postInit.
     */
    private String                 mApp_id;
    private String                 mClient_options;
    private String                 mZone_id;
    private String                 mStoreName;
    
    /**
     * Holds an AdColonyV4VCAd when mUseRewarded is set and an AdColonyVideoAd otherwise. The casts
     * in isAdReady and showInterstitial rely on this pairing, and mUseRewarded is only assigned in
     * init.
     */
    private AdColonyAd             mInterstitial_ad;
    
    // status booleans (for debugging and other purposes)
    private boolean                mAdsAvailable;
    /**
     * Set only in init, and true only when both the app id and the zone id were found.
     */
    private boolean                mHasValidData;
    
    private boolean                mUseRewarded;
    private boolean                mShowConfirmDialog;
    private boolean                mShowResultsDialog;
    
    private boolean                mEnableDebugLogs;
    /**
     * Guards postInit so this instance adds its SDK listeners only once, even if postInit is
     * called repeatedly.
     */
    private boolean                isInitialized;

    /**
     * Shared by all instances and kept free of duplicates. Every zone that will be passed to
     * AdColony.configure must be added by an init that runs before the first postInit.
     */
    private static List<String>    zoneIdsToConfigure         = new ArrayList<String>();
    /**
     * Makes AdColony.configure run only once per process. Later instances reuse that
     * configuration, including the first caller's app id and client options.
     */
    private static boolean         isAdColonyConfigured       = false;
    
    
    /*
     * helper to create a AdColony-style client option string
     * @return a valid formatted client option string
     */
    private String createClientOptions() {
        Context context = Application.getInstance();
        
        // A null or empty store name is replaced and written back into mStoreName, so later reads
        // see "google".
        if (TextUtils.isEmpty(mStoreName)) {
            mStoreName = DEFAULT_STORENAME;
        }
        
        // Kept as the version if the package lookup throws.
        String version = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        // For example, versionName "2.3" with the default store gives "version:2.3,store:google".
        return String.format("version:%s,store:%s", version, mStoreName);
    }
    
    /*
     * helper to check if our interstitial is ready for display
     * @return true if ready, false if not
     */
    private boolean isAdReady() {
        boolean result = false;
        if (mUseRewarded) {
            // An ad counts as ready only when config is valid, an ad object exists, the SDK
            // reports it ready and it has not been shown yet. Before the first requestInterstitial
            // the ad is null, so this returns false.
            result = mHasValidData && mInterstitial_ad != null && ((AdColonyV4VCAd)mInterstitial_ad).isReady() && !mInterstitial_ad.shown();
        } else {
            result = mHasValidData && mInterstitial_ad != null && ((AdColonyVideoAd)mInterstitial_ad).isReady() && !mInterstitial_ad.shown();
        }
        return result;
    }
    
    /*
     * helper to print the current status of the ad object
     */
    private void printAdInfo() {
        AdColonyAd ad = mInterstitial_ad;
        
        Log.i(LOG_TAG, "Ad Info");
        if (ad == null) {
            Log.i(LOG_TAG, "\tAd is null");
            return;
        }
        
        Log.i(LOG_TAG, "\tAd Shown:       " + ad.shown() );
        Log.i(LOG_TAG, "\tAd Skipped:     " + ad.skipped() );
        Log.i(LOG_TAG, "\tAd Canceled:    " + ad.canceled() );
        Log.i(LOG_TAG, "\tAvailable Views:" + ad.getAvailableViews() );
    }
    
    /*
     * helper to print the current status of the application object
     */
    private void printAppInfo() {
        Log.i(LOG_TAG, "App Info");
        Log.i(LOG_TAG, "\tApp Id:              " + mApp_id );
        Log.i(LOG_TAG, "\tZone Id:             " + mZone_id );
        Log.i(LOG_TAG, "\tClient Options:      " + mClient_options );    
        // Logs the calling thread, which shows whether a caller reached this code on the UI thread
        // or elsewhere.
        Log.i(LOG_TAG, "\tThread:              " + Thread.currentThread().getName()+ "/" + Thread.currentThread().getId());
        
        Log.i(LOG_TAG, "\tmAdsAvailable:       " + mAdsAvailable);
        Log.i(LOG_TAG, "\tmHasValidData:       " + mHasValidData);
        Log.i(LOG_TAG, "\tmUseRewarded:        " + mUseRewarded);
        Log.i(LOG_TAG, "\tmShowConfirmDialog:  " + mShowConfirmDialog);
        Log.i(LOG_TAG, "\tmShowResultsDialog:  " + mShowResultsDialog);
    }

    @Override
    public void onResume() {
        // Only reaches the SDK for instances that registered in init, which happens only with
        // valid data.
        AdColony.resume(Application.getInstance());
    }

    @Override
    public void onPause() {
        AdColony.pause();
    }
    
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void dispose() {
        // Clears the ad, removes the SDK listeners and stops lifecycle forwarding on the UI
        // thread. The static zone list and the configured flag are left untouched, so the SDK is
        // not configured again afterwards.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, " ");
                    Log.i(LOG_TAG, "InterstitialBackendAdColony: dispose()");
                    printAppInfo();
                }

                mInterstitial_ad = null;
                
                AdColony.removeAdAvailabilityListener(InterstitialBackendAdColony.this);
                AdColony.removeV4VCListener(InterstitialBackendAdColony.this);
                
                PluginRegistry.unregisterActivityLifecycleListener(InterstitialBackendAdColony.this);
            }
        });
    }

    @Override
    public void init(final String moduleId, final HashMap<String, String> backendData) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mModuleIdentifier = moduleId;
                // The debug flag is read first so the logging later in this same run can use it.
                mEnableDebugLogs  = Utility.getBooleanProperty(moduleId+ "."+BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false, false);    
                // Reset before validation so a re-init with missing ids leaves the backend
                // invalid.
                mHasValidData = false;
    
                mApp_id         = Utility.getStringProperty(moduleId+ "."+BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true,  null);
                mZone_id             = Utility.getStringProperty(moduleId+ "."+BACKEND_KEY_ZONE_IDENTIFIER,        backendData, true,  null);
                mClient_options = Utility.getStringProperty(moduleId+ "."+BACKEND_KEY_CLIENT_OPTIONS, backendData, true,  null);
                mStoreName           = Utility.getStringProperty(moduleId+ "."+BACKEND_KEY_STORE_NAME, backendData, true,  null);
                mUseRewarded         = Utility.getBooleanProperty(moduleId+ "."+BACKEND_KEY_USE_REWARDED_INTERSTITIAL, backendData, true,  false);
                mShowConfirmDialog        = Utility.getBooleanProperty(moduleId+ "."+BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG, backendData, true,  false);
                mShowResultsDialog         = Utility.getBooleanProperty(moduleId+ "."+BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG, backendData, true,  false);
                
                // Supplied client options are used verbatim; otherwise a version/store string is
                // built.
                if (TextUtils.isEmpty(mClient_options)) {
                    mClient_options = createClientOptions();
                }
                
                // Lifecycle registration happens only when both ids are present. Otherwise, pause
                // and resume are not forwarded for this instance.
                if (mApp_id != null && mZone_id != null) {
                    mHasValidData = true;
                    // Two modules sharing a zone id pass it to configure only once.
                    if (!zoneIdsToConfigure.contains(mZone_id)) {
                            zoneIdsToConfigure.add(mZone_id);
                    }
                    
                    // lifecycle listening
                    PluginRegistry.registerActivityLifecycleListener(InterstitialBackendAdColony.this);
                }
                
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "InterstitialBackendAdColony("+ mModuleIdentifier+ "): init()");
                    printAppInfo();
                }
                
                // Configuration errors are logged whether or not debug logging is enabled, naming
                // each missing key.
                if (!mHasValidData) {
                    Log.e(LOG_TAG, "InterstitialBackendAdColony("+ mModuleIdentifier+ "): init()");
                    Log.e(LOG_TAG, "    ERROR initializing the plugin");
                    if (mApp_id == null) {
                        Log.e(LOG_TAG, "    Missing app id, use "+ BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
                    }
                    if (mZone_id == null) {
                        Log.e(LOG_TAG, "    Missing zone id, use "+ BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
                    }
                }
            }
        });
    }

    @Override
    public void postInit() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated postInit calls for this instance do nothing after the first.
                if (!isInitialized) {
                    if (mEnableDebugLogs) {
                        Log.i(LOG_TAG, "InterstitialBackendAdColony: postInit("+ mModuleIdentifier+ ")"); 
                    }
                    // Only the first instance to reach this point configures the SDK. It passes
                    // the zone list as it is at that moment, so zones from instances whose init
                    // runs later are not included.
                    if (!isAdColonyConfigured) {
                        AdColony.configure(Application.getInstance(), mClient_options, mApp_id, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
                        isAdColonyConfigured = true;
                        if (mEnableDebugLogs) {
                            Log.i(LOG_TAG, "AdColony configured with " + zoneIdsToConfigure.size() + " Zone Ids.");
                        }
                    }
                    // Listeners are added even when mHasValidData is false. The callbacks filter
                    // by zone or ad object rather than by validity.
                    AdColony.addAdAvailabilityListener(InterstitialBackendAdColony.this);
                    AdColony.addV4VCListener(InterstitialBackendAdColony.this);
                    isInitialized = true;
                }
            }
        });
    }

    @Override
    public boolean isInterstitialReady() {
        // Runs directly on the caller's thread instead of being posted to the UI thread like the
        // other entry points.
        boolean result = isAdReady();
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, " ");
            Log.i(LOG_TAG, "InterstitialBackendAdColony: isInterstitialReady("+ mModuleIdentifier+ ")" + result);
            printAppInfo();
        }
        
        return result;
    }

    @Override
    public void requestInterstitial() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mAdsAvailable is only set by onAdColonyAdAvailabilityChange. Until the SDK
                // reports availability for this zone, every request fails.
                if (!mAdsAvailable) {
                    if (mEnableDebugLogs) {
                        Log.i(LOG_TAG, " ");
                        Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial("+ mModuleIdentifier+ ")"); 
                        Log.i(LOG_TAG, "No Ads for zone_id (" + mZone_id + ") available");
                        printAppInfo();
                    }
    
                    InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
                } else {
                    if (mEnableDebugLogs) {
                        Log.i(LOG_TAG, " ");
                        Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial("+ mModuleIdentifier+ ")"); 
                        printAppInfo();
                    }
    
                    if (!mHasValidData) {
                        InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
                    } else {
                        if (mUseRewarded) {
                            // The received event is fired right after the ad object is created,
                            // not after any load completes. Actual readiness is checked later
                            // through isAdReady when showing.
                            mInterstitial_ad = new AdColonyV4VCAd(mZone_id).withListener(InterstitialBackendAdColony.this);
                            
                            //ask the user for reward
                            if (mShowConfirmDialog) {
                                ((AdColonyV4VCAd)mInterstitial_ad).withConfirmationDialog();
                            }
                            if (mShowResultsDialog) {
                                ((AdColonyV4VCAd)mInterstitial_ad).withResultsDialog();
                            }
    
                            // The reward amount reported here comes from the new ad object before
                            // it has been shown.
                            InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, ((AdColonyV4VCAd)mInterstitial_ad).getRewardAmount());
                        } else {
                            // The non-rewarded path uses the same zone with a plain video ad and
                            // no dialogs.
                            mInterstitial_ad = new AdColonyVideoAd(mZone_id).withListener(InterstitialBackendAdColony.this);
                            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void showInterstitial() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, " ");
                    Log.i(LOG_TAG, "InterstitialBackendAdColony: showInterstitial("+ mModuleIdentifier+ ")"); 
                    printAppInfo();
                }
    
                // An ad that has already been shown reports dismissal at once, so the caller does
                // not wait for a playback that will not start.
                if (mInterstitial_ad != null && mInterstitial_ad.shown()) {
                    InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
                } else if (mHasValidData && mInterstitial_ad != null && isAdReady()) {
                    if (mUseRewarded) {
                        ((AdColonyV4VCAd)mInterstitial_ad).show();
                    } else {
                        ((AdColonyVideoAd)mInterstitial_ad).show();                        
                    }
                    // Present is signalled right after show is called. Dismissal follows later
                    // from onAdColonyAdAttemptFinished.
                    InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
                } else {
                    // No usable ad: the caller gets an immediate dismissal instead of a
                    // presentation.
                    InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
                }
            }
        });
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        // Callbacks for ad objects other than the current one are ignored. This comparison also
        // makes a null mInterstitial_ad never match.
        if (ad.equals(mInterstitial_ad)) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdStarted("+ mModuleIdentifier+ ")"); 

                printAppInfo();
                printAdInfo();
            }
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Dismissal is sent for every finished attempt on the current ad. Reward results arrive
        // separately through onAdColonyV4VCReward.
        if (ad.equals(mInterstitial_ad)) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAttemptFinished("+ mModuleIdentifier+ ")"); 
                printAppInfo();
                printAdInfo();
            }
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward v4vc) {
        // No zone or ad check is made here, so each rewarded instance that ran postInit forwards
        // every reward callback it receives.
        if (mUseRewarded) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "InterstitialBackendAdColonyRewarded: onAdColonyV4VCReward("+ mModuleIdentifier+ ")"); 
                Log.i(LOG_TAG, "Success:  " + v4vc.success() );
                Log.i(LOG_TAG, "Reward:   " + v4vc.amount() + " " + v4vc.name() );
                printAppInfo();
            }
            // A failed reward reports zero. For example, success with amount 50 reports 50, while
            // a failure reports 0 whatever the amount.
            InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, v4vc.success() ? v4vc.amount() : 0);
        }
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
        // Availability changes for other zones are ignored, which lets several instances share the
        // SDK's single listener list.
        if (zone_id.equals(mZone_id)) {
            // This flag is the gate checked first by requestInterstitial.
            mAdsAvailable = available;
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, " ");
                Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAvailabilityChange("+ mModuleIdentifier+ ") -> " + mAdsAvailable);
                if (!mAdsAvailable) {
                    Log.i(LOG_TAG, "No Ads for Zone Id (" + zone_id + ") available");
                } else {
                    Log.i(LOG_TAG, "Ads can now be Requested for Zone Id (" + zone_id + ").");
                }
    
                printAppInfo();
            }
        }
    }

}
