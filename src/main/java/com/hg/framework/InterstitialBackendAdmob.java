/*
 * Adapts the Google Mobile Ads interstitial to the framework's interstitial backend. The
 * constructor reads its settings from properties and throws if no application identifier is given.
 * init creates the single ad listener, and each doRequestInterstitial builds a fresh
 * InterstitialAdWrapper, attaches that listener and starts loading. Listener callbacks update
 * adLoaded and report to the base class or InterstitialManager, while doShowInterstitial shows a
 * loaded ad and drops the wrapper. The adListener field is only set in init, so a request made
 * before init passes a null listener to the wrapper.
 */
package com.hg.framework;

import com.google.android.gms.ads.AdListener;
import com.hg.framework.manager.AbstractInterstitialBackend;
import com.hg.framework.manager.InterstitialManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class InterstitialBackendAdmob extends AbstractInterstitialBackend {
	/**
	 * Used both as the base class log prefix and as the tag at the start of every log message
	 * built here.
	 */
	private static String TAG = "InterstitialBackendAdmob";
	
	private final boolean useDfp;
	private final String applicationIdentifier;
	private final Set<String> testDeviceIds;
	
	private AdmobAdListener adListener;
	/**
	 * Replaced on every request and cleared after a show; hasInterstitialReady reads it together
	 * with adLoaded.
	 */
	private volatile InterstitialAdWrapper interstitial;
	
	/**
	 * Set true only by onAdLoaded and cleared by the opened, closed, failed and left-application
	 * callbacks.
	 */
	private boolean adLoaded;
	
	public InterstitialBackendAdmob(String instanceName, HashMap<String, String> properties) {
		super(instanceName, properties);
		logPrefix = TAG;
		debugLogging = FrameworkWrapper.getBooleanProperty("admob.debug.logs", properties, false);
		
		useDfp = FrameworkWrapper.getBooleanProperty("admob.use.dfp", properties, false);
		applicationIdentifier = FrameworkWrapper.getStringProperty("admob.application.identifier", properties, null);
		
		// If the property is absent, the timeout the base class already set is kept.
		requestTimeout = FrameworkWrapper.getFloatProperty("admob.request.timeout", properties, requestTimeout);
		
		testDeviceIds = new HashSet<String>();
		// This fixed id is always in the set, in addition to any configured ids.
		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		String testDevices = FrameworkWrapper.getStringProperty("admob.test.devices", properties, null); 
		if(testDevices != null) {
			// The property is a semicolon-separated list, so "A;B" adds A and B; because the
			// target is a Set, an id listed twice is stored once.
			String[] testDeviceIdsArray = testDevices.split(";");
			if(testDeviceIdsArray != null) {
				for(int i = 0; i < testDeviceIdsArray.length; i++) {
					testDeviceIds.add(testDeviceIdsArray[i]);
				}
			}
		}
		
		interstitial = null;
		adLoaded = false;
	
		// The application identifier is the only required property; construction fails here rather
		// than at the first request.
		if(applicationIdentifier == null) {
			StringBuilder builder = new StringBuilder();
			builder.append(TAG);
			builder.append("(");
			builder.append(this.placement);
			builder.append("): ctor()\n");
			builder.append("    ERROR creating the plugin");
			if(applicationIdentifier == null) {
				builder.append("\n    Missing application identifier, use ");
				builder.append("admob.application.identifier");
				builder.append(" to set a valid identifier");
			}
			FrameworkWrapper.logError(builder.toString());
			throw new IllegalArgumentException("Failed to create InterstitialBackend-Admob module: " + this.placement);
		}
	}

	@Override
	public void dispose() {
		if(debugLogging) {
			StringBuilder builder = new StringBuilder();
			builder.append(TAG);
			builder.append("(");
			builder.append(placement);
			builder.append("): dispose()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
	}

	@Override
	public InterstitialManager.InterstitialRequestStatus doRequestInterstitial() {
		// Each request discards any previous wrapper, so an ad loaded earlier is no longer
		// reachable for showing.
		interstitial = new InterstitialAdWrapper(useDfp, applicationIdentifier, testDeviceIds);
		interstitial.setAdListener(adListener);
		interstitial.loadAd();
		
		return InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
	}

	@Override
	public boolean doShowInterstitial() {
		// Returns false when nothing has been requested yet or the current ad has not finished
		// loading, so the caller knows nothing was shown.
		if(interstitial != null) {
			if(interstitial.isLoaded()) {
				interstitial.show();
				// Dropping the reference makes hasInterstitialReady false immediately, even before
				// onAdOpened clears adLoaded.
				interstitial = null;
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean hasInterstitialReady() {
		// Both checks are needed: adLoaded alone can still be true after a show, because the show
		// clears only the reference.
		return ((interstitial != null) && adLoaded);
	}

	@Override
	public void init() {
		super.init();
		
		// Created once here and reused by every wrapper that later requests build.
		adListener = new AdmobAdListener();
		
		if(debugLogging) {
			StringBuilder builder = new StringBuilder();
			builder.append(TAG);
			builder.append("(");
			builder.append(placement);
			builder.append("): init()");
			builder.append("\n    Application Identifier: ");
			builder.append(applicationIdentifier);
			builder.append("\n    DFP enabled: ");
			builder.append(useDfp ? "true" : "false");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
	}
	
	/**
	 * Admob's Interstitial listener
	 */
	private class AdmobAdListener extends AdListener {
		@Override
		public void onAdClosed() {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append(TAG);
				builder.append("(");
				builder.append(placement);
				builder.append("): onAdClosed()");
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			// Cleared again on close so a stale ready state cannot survive a dismissed ad.
			adLoaded = false;
			InterstitialManager.fireOnInterstitialDismissed(placement);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append(TAG);
				builder.append("(");
				builder.append(placement);
				builder.append("): onAdFailedToLoad()");
				builder.append("\n    Error Code: ");
				builder.append(errorCode);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			adLoaded = false;
			// Every load failure is reported as no fill; the error code is only written to the
			// debug log.
			handleRequestFailure(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
		}

		@Override
		public void onAdLeftApplication() {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append(TAG);
				builder.append("(");
				builder.append(placement);
				builder.append("): onAdLeftApplication()");
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			adLoaded = false;
			InterstitialManager.fireOnLeaveApplication(placement);
		}

		@Override
		public void onAdLoaded() {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append(TAG);
				builder.append("(");
				builder.append(placement);
				builder.append("): onAdLoaded()");
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			adLoaded = true;
			// Set the flag before notifying the base class, so a readiness check made during that
			// notification already sees the ad as ready.
			handleRequestAvailable();
		}

		@Override
		public void onAdOpened() {
			if(debugLogging) {
				StringBuilder builder = new StringBuilder();
				builder.append(TAG);
				builder.append("(");
				builder.append(placement);
				builder.append("): onAdOpened()");
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			adLoaded = false;
			// Opening counts as consuming the ad, so the flag is cleared before presentation is
			// reported.
			InterstitialManager.fireOnPresentInterstitial(placement);
		}
	}
}
