/*
 * Drives the static Chartboost SDK as an interstitial backend, always using the single location
 * "Game Screen". The constructor requires both an application identifier and a signature and
 * throws if either is missing. init sets data-use consent, starts the SDK, turns off automatic
 * caching, installs the delegate, issues onCreate and onStart, and registers this object for
 * activity lifecycle events, which it then forwards to Chartboost. Requests only ask the SDK to
 * cache an ad; the delegate reports caching, failure, display, click and dismissal back through
 * the base class and InterstitialManager. dispose unregisters the lifecycle listener and calls
 * Chartboost.onDestroy.
 */
package com.hg.framework;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.hg.framework.manager.AbstractInterstitialBackend;
import com.hg.framework.manager.InterstitialManager;

import java.util.HashMap;

public class InterstitialBackendChartboost extends AbstractInterstitialBackend implements IActivityLifecycleListener {
	private final String applicationIdentifier;
	private final String applicationSignature;
	
	/**
	 * Created anew on every init and installed as the SDK's delegate.
	 */
	private ChartboostDelegateImpl listener;
	
	public InterstitialBackendChartboost(String instanceName, HashMap<String, String> properties) {
		super(instanceName, properties);
		
		logPrefix = "IntersititialBackendChartboost";
		debugLogging = FrameworkWrapper.getBooleanProperty("chartboost.debug.logs", properties, false);
		
		applicationIdentifier = FrameworkWrapper.getStringProperty("chartboost.application.identifier", properties, null);
		applicationSignature = FrameworkWrapper.getStringProperty("chartboost.application.signature", properties, null);
	
		requestTimeout = FrameworkWrapper.getFloatProperty("chartboost.request.timeout", properties, requestTimeout);
		
		// Both values are required; the error message names each one that is missing before the
		// constructor throws.
		if((applicationIdentifier == null) || (applicationSignature == null)) {
			StringBuilder builder = new StringBuilder();
			builder.append("IntersititialBackendChartboost");
			builder.append("(");
			builder.append(this.placement);
			builder.append("): ctor()\n");
			builder.append("    ERROR creating the plugin");
			if(applicationIdentifier == null) {
				builder.append("\n    Missing application identifier, use ");
				builder.append("chartboost.application.identifier");
				builder.append(" to set a valid identifier");
			}
			if(applicationSignature == null) {
				builder.append("\n    Missing application signature, use ");
				builder.append("chartboost.application.signature");
				builder.append(" to set a valid signature");
			}
			FrameworkWrapper.logError(builder.toString());
			throw new IllegalArgumentException("Failed to create InterstitialBackend-Chartboost module: " + this.placement);
		}
	}

	@Override
	public void dispose() {
		if(debugLogging) {
			StringBuilder builder = new StringBuilder();
			builder.append("IntersititialBackendChartboost");
			builder.append("(");
			builder.append(placement);
			builder.append("): dispose()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//unregister our activity lifecycle listener
		PluginRegistry.unregisterActivityLifecycleListener(this);
		//take care of the Chartboost stuff
		Chartboost.onDestroy(FrameworkWrapper.getActivity());
	}

	@Override
	public InterstitialManager.InterstitialRequestStatus doRequestInterstitial() {
		//request an interstitial
		Chartboost.cacheInterstitial("Game Screen");
		// Returns at once; the outcome arrives later through didCacheInterstitial or
		// didFailToLoadInterstitial.
		return InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
	}

	@Override
	public boolean doShowInterstitial() {
		//show the interstitial
		Chartboost.showInterstitial("Game Screen");
		// Returns true without checking for a cached ad; hasInterstitialReady is the method that
		// checks availability.
		return true;
	}

	@Override
	public boolean hasInterstitialReady() {
		//ask Chartboost if it has an interstitial
		boolean result = Chartboost.hasInterstitial("Game Screen");
		return result;
	}

	@Override
	public void init() {
		super.init();
		//create a fresh listener
		listener = new ChartboostDelegateImpl();
		//get the current activity
		Activity activity = FrameworkWrapper.getActivity();
		
		// Set data use consent
		Chartboost.setPIDataUseConsent(activity, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
		
		//configure Chartboost specific stuff
		Chartboost.startWithAppId(activity, applicationIdentifier, applicationSignature);
		// With automatic caching off, ads are fetched only when doRequestInterstitial asks, which
		// keeps loading tied to the base class request flow.
		Chartboost.setAutoCacheAds(false);
		Chartboost.setDelegate(listener);
		
		//notify chartboost that we start
		Chartboost.onCreate(activity);
		// The more verbose SDK logging is turned on only when debug logging is configured.
		if(debugLogging) {
			Chartboost.setLoggingLevel(CBLogging.Level.INTEGRATION);
		}
		// onCreate and onStart are issued once here; later lifecycle events reach the SDK through
		// the listener methods at the end of the class.
		Chartboost.onStart(activity);
		
		//register our activity lifecycle listener
		PluginRegistry.registerActivityLifecycleListener(this);
		if(debugLogging) {
			StringBuilder builder = new StringBuilder();
			builder.append("IntersititialBackendChartboost");
			builder.append("(");
			builder.append(placement);
			builder.append("): init()");
			builder.append("\n    Identifier: ");
			builder.append(applicationIdentifier);
			builder.append("\n    Signature: ");
			// The signature is masked in the log, while the identifier is printed.
			builder.append("<hidden>");
			builder.append("\n    SDK Version: ");
			builder.append(Chartboost.getSDKVersion());
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
	}
	
	/**
	 * Chartboost delegate implementation
	 */
	private class ChartboostDelegateImpl extends ChartboostDelegate {
		@Override
		public void didCacheInterstitial(String location) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append("IntersititialBackendChartboost");
				builder.append("(");
				builder.append(placement);
				builder.append("): didCacheInterstitial()");
				builder.append("\n    Location: ");
				builder.append(location);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			// Every callback reports this backend's placement; the location passed in is only
			// written to the debug log.
			handleRequestAvailable();
		}

		@Override
		public void didClickInterstitial(String location) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append("IntersititialBackendChartboost");
				builder.append("(");
				builder.append(placement);
				builder.append("): didClickInterstitial()");
				builder.append("\n    Location: ");
				builder.append(location);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			// A click is reported to the framework as leaving the application.
			InterstitialManager.fireOnLeaveApplication(placement);
		}

		@Override
		public void didDismissInterstitial(String location) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append("IntersititialBackendChartboost");
				builder.append("(");
				builder.append(placement);
				builder.append("): didDismissInterstitial()");
				builder.append("\n    Location: ");
				builder.append(location);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			InterstitialManager.fireOnInterstitialDismissed(placement);
		}

		@Override
		public void didDisplayInterstitial(String location) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append("IntersititialBackendChartboost");
				builder.append("(");
				builder.append(placement);
				builder.append("): didDisplayInterstitial()");
				builder.append("\n    Location: ");
				builder.append(location);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			InterstitialManager.fireOnPresentInterstitial(placement);
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append("IntersititialBackendChartboost");
				builder.append("(");
				builder.append(placement);
				builder.append("): didFailToLoadInterstitial()");
				builder.append("\n    Location: ");
				builder.append(location);
				builder.append("\n    Error: ");
				builder.append(error.name());
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			// Every load failure is reported as no fill; the SDK's error value is only logged.
			handleRequestFailure(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
		}
	}

	/**
	 * Chartboost.onCreate is issued from init, so this event is left empty.
	 */
	@Override
	public void onCreate() {
		// do nothing
	}

	@Override
	public void onDestroy() {
		//notify Chartboost of our activity lifecycle event
		Chartboost.onDestroy(FrameworkWrapper.getActivity());
	}

	@Override
	public void onPause() {
		//notify Chartboost of our activity lifecycle event
		Chartboost.onPause(FrameworkWrapper.getActivity());
	}

	/**
	 * No restart call is made to the SDK; the following onStart event is forwarded instead.
	 */
	@Override
	public void onRestart() {
		// do nothing
	}

	@Override
	public void onResume() {
		//notify Chartboost of our activity lifecycle event
		Chartboost.onResume(FrameworkWrapper.getActivity());
	}

	@Override
	public void onStart() {
		//notify Chartboost of our activity lifecycle event
		Chartboost.onStart(FrameworkWrapper.getActivity());
	}

	@Override
	public void onStop() {
		//notify Chartboost of our activity lifecycle event
		Chartboost.onStop(FrameworkWrapper.getActivity());
	}
}
