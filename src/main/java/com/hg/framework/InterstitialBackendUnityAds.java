/*
 * Interstitial backend that loads and shows Unity Ads full-screen ads for one placement,
 * configured from the parameter map. The constructor reads the ids and options and refuses to
 * build without both a game id and an ad unit id. init starts the SDK, and the initialization
 * listener sets the initialized flag that doRequestInterstitial checks before it calls load. The
 * load listener reports availability or failure to the base class, and doShowInterstitial plays
 * the ad. The show listener turns a completed show into a reward or dismissal event, and show
 * errors into InterstitialErrors values.
 */
package com.hg.framework;

import android.util.Log;

import com.hg.framework.manager.AbstractInterstitialBackend;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.InterstitialManager.InterstitialErrors;
import com.hg.framework.manager.InterstitialManager.InterstitialRequestStatus;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;

/**
 * This is a wrapper class for the Unity Ads SDK
 */
public class InterstitialBackendUnityAds extends AbstractInterstitialBackend
{

    public InterstitialBackendUnityAds(String placement, HashMap<String, String> parameters)
    {
        super(placement, parameters);
        // Each property falls back to a default when absent: debug logs off, no ids, a reward of 0
        // and plain rather than rewarded interstitials.
        debugLogging = FrameworkWrapper.getBooleanProperty("unityads.debug.logs", parameters, false);
        gameId = FrameworkWrapper.getStringProperty("unityads.game.id", parameters, null);
        adUnitId = FrameworkWrapper.getStringProperty("unityads.ad.unit.id", parameters, null);
        rewardAmount = FrameworkWrapper.getIntegerProperty("unityads.reward.amount", parameters, 0);
        useRewarded = FrameworkWrapper.getBooleanProperty("unityads.use.rewarded.interstitial", parameters, false);
        // Both ids are required. The message names each missing id, and the exception stops
        // construction, so a built instance starts with a non-null game id and ad unit id.
        if (gameId == null || adUnitId == null)
        {
            StringBuilder msg = new StringBuilder();
            msg.append(AdBackendSDKName).append("(").append(this.placement).append("): ctor()\n");
            msg.append("    ERROR creating the plugin");
            if (gameId == null)
            {
                msg.append("\n    Missing Unity Ads Android Game ID, use ").append(UNITY_ADS_GAME_ID).append("to set a valid id");
            }
            if (adUnitId == null)
            {
                msg.append("\n    Missing Unity Ads Ad Unit ID, use ").append("unityads.ad.unit.id").append("to set a valid id");
            }
            FrameworkWrapper.logError(msg.toString());
            throw new IllegalArgumentException("Failed to create UnityAds backend.");
        }
    }

    @Override
    public void dispose()
    {
        if (debugLogging)
        {
            FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): dispose()" +
                    "\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // With the ad unit id cleared, hasInterstitialReady and doShowInterstitial both return
        // false.
        adUnitId = null;
    }

    @Override
    public InterstitialRequestStatus doRequestInterstitial()
    {
        // Requests fail until initialized is true; initListener sets it when the SDK reports that
        // initialization is complete.
        if (!initialized)
        {
            if (debugLogging)
            {
                Log.d(AdBackendSDKName, "UnityAds.requestInterstitial("  + "):\n    the plugin is not initialized. Make sure the init() function is called properly.");
            }
            return InterstitialRequestStatus.INTERSTITIAL_FAILED;
        }
        if (debugLogging)
        {
            FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): doRequestInterstitial()\n    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The outcome arrives later through loadListener, so INTERSTITIAL_REQUESTED only means the
        // load was started.
        UnityAds.load(adUnitId, loadListener);
        return InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
    }

    @Override
    public boolean doShowInterstitial()
    {
        if (debugLogging)
        {
            FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): doShowInterstitial()"
                    + "\n    mInterstitialUnitId: " + adUnitId
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (adUnitId == null)
            return false;

        // The present event fires before UnityAds.show, so it is sent even when the show later
        // fails through showListener.
        InterstitialManager.fireOnPresentInterstitial(placement);
        UnityAds.show(FrameworkWrapper.getActivity(), adUnitId, showListener);
        return true;
    }

    @Override
    public int getInterstitialReward()
    {
        // Example: with rewarded mode on and a reward amount of 5 this returns 5. With rewarded
        // mode off it returns 0, whatever the amount.
        return useRewarded ? rewardAmount : 0;
    }

    @Override
    public boolean hasInterstitialReady()
    {
        // Readiness only checks that an ad unit id is held; it does not check that a load has
        // finished.
        return adUnitId != null;
    }

    @Override
    public void init()
    {
        // Once initialized is true, further calls return at once. While it is false, super.init
        // and UnityAds.initialize run on every call.
        if (initialized)
        {
            return;
        }
        super.init();

        // Initialization uses the application context rather than the activity, and passes
        // testMode, which starts as false.
        UnityAds.initialize(FrameworkWrapper.getActivity().getApplicationContext(), gameId, testMode, initListener);

        if (debugLogging)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("UnityAds(").append("): init()\n");
            msg.append("    Android Game ID: ").append(gameId).append("\n");
            msg.append("    Ad Unit ID: ").append(adUnitId).append("\n");
            msg.append("    Use Rewarded: ").append(useRewarded ? "true" : "false").append("\n");
            msg.append("    Reward amount: ").append(rewardAmount).append("\n");
            msg.append("    SDK Version: ").append(UnityAds.getVersion()).append("\n");
            msg.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(msg.toString());
        }
    }


    /**
     * On success this sets the initialized flag. On failure it clears the flag, maps the SDK error
     * to an InterstitialErrors value and reports it as a request failure.
     */
    private IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete()
        {
            initialized = true;
        }


        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message)
        {
            initialized = false;
            InterstitialErrors error;
            switch (unityAdsInitializationError)
            {
            // Invalid arguments become an invalid-request error, ad blocker detection keeps its
            // own code, and internal or unlisted errors become UNKNOWN.
            case INVALID_ARGUMENT:
                error = InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST;
                break;

            case AD_BLOCKER_DETECTED:
                error = InterstitialErrors.INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED;
                break;

            case INTERNAL_ERROR:
            default:
                error = InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN;
                break;
            }
            handleRequestFailure(error);
        }
    };


    /** Handles the results of ad load requests.
     */
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener()
    {

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onRequestNotFilled()"
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            // every load error is reported as a network error
            error.ordinal();
            adUnitId = placementId;
            handleRequestFailure(InterstitialErrors.INTERSTITIAL_ERROR_NETWORK);
        }


        @Override
        public void onUnityAdsAdLoaded(String placementId)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onUnityAdsAdLoaded()"
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            // The id reported by the SDK replaces the stored ad unit id before the base class is
            // told an ad is available.
            adUnitId = placementId;
            handleRequestAvailable();
        }
    };

    /** Handles the events of a shown ad.
     */
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener()
    {

        @Override
        public void onUnityAdsShowClick(String placementId)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onUnityAdsShowClick()"
                        + "\n" + AdBackendSDKName + "    placementId: " + placementId
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onUnityAdsShowComplete()"
                        + "\n" + AdBackendSDKName + "    mUseRewarded: " + useRewarded
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }

            // A reward is reported only in rewarded mode when the state is COMPLETED. Any other
            // state, and every plain interstitial, is reported as a dismissal.
            if (useRewarded && (state == UnityAds.UnityAdsShowCompletionState.COMPLETED))
            {
                InterstitialManager.fireOnRewardedInterstitialFinished(placement, getInterstitialReward());
            }
            else
            {
                InterstitialManager.fireOnInterstitialDismissed(placement);
            }
        }

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onUnityAdsShowFailure("
                        + placementId + ", " + error + ")\n" +
                        "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            InterstitialErrors interstitialError;
            // Each show error maps to an InterstitialErrors value, and any value not listed falls
            // through to UNKNOWN.
            switch (error)
            {
            // both errors below are reported as initialization failures
            case NOT_INITIALIZED:
            case NOT_READY:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_INITIALIZE_FAILED;
                break;

            case NO_CONNECTION:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_NETWORK;
                break;

            case INTERNAL_ERROR:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN;
                break;

            case INVALID_ARGUMENT:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST;
                break;
            case ALREADY_SHOWING:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_ALREADY_SHOWING;
                break;

            default:
                interstitialError = InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN;
                break;
            }
            // Show failures go through the same handleRequestFailure path as load and
            // initialization failures.
            handleRequestFailure(interstitialError);
        }

        @Override
        public void onUnityAdsShowStart(String placementId)
        {
            if (debugLogging)
            {
                FrameworkWrapper.logDebug(AdBackendSDKName + "(" + placement + "): onUnityAdsShowStart()"
                        + "\n" + AdBackendSDKName + "    placementId: " + placementId
                        + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
            }
        }

    };

    /**
     * Read from parameters, replaced by the id from load callbacks and cleared by dispose; a null
     * value means no ad can be shown.
     */
    private String adUnitId;
    /**
     * Reported to InterstitialManager only when useRewarded is true; otherwise the reward is 0.
     */
    private int rewardAmount;
    private final boolean useRewarded;
    private final String gameId;

    /** Log tag and name of this backend
     */
    private static final String AdBackendSDKName = "HG.UnityAds";


    /** HashMap Key value for the Unity Ads Game ID
     */
    private static final String UNITY_ADS_GAME_ID = "unityads.game.id";

    /**
     * Passed to UnityAds.initialize; no code in this class changes it from false.
     */
    private boolean testMode = false;
}
