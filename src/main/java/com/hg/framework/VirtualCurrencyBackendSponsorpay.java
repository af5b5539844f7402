/*
 * Connects the framework's virtual currency backend to the Fyber (SponsorPay) SDK. The constructor
 * requires an application identifier and a security token; init starts the session, creates a
 * Handler and registers for activity results, keeping the returned id as the request code.
 * requestOffers hands this object to an SDK requester: onAdAvailable launches the offerwall for a
 * result, while onAdNotAvailable and onRequestError report the offerwall as closed. When the
 * offerwall activity returns, a currency update is scheduled on the handler using the delay table,
 * and the offerwall is reported closed. handler is only created in init, so requestCurrencyUpdate
 * must not run before init.
 */
package com.hg.framework;

import android.content.Intent;
import android.os.Handler;

import sdk.info.SdkInfo;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestError;
import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

public class VirtualCurrencyBackendSponsorpay implements VirtualCurrencyBackend, IActivityResultListener, com.fyber.requesters.d {
	/**
	 * Delays in seconds for scheduled currency updates; the index stops at the last entry, so
	 * retries never wait longer than 300 seconds.
	 */
	private static final int[] RETRY_DELAYS_SECONDS = {1, 10, 30, 60, 120, 300};
	
	final String instanceName;
	final boolean debugLogs;
	
	private final String applicationId;
	private final String securityToken;
	
	/**
	 * Returned by the registry and used both as the request code for launching the offerwall and
	 * to filter incoming results.
	 */
	private int listenerId;
	/**
	 * Index into RETRY_DELAYS_SECONDS; requestCurrencyUpdate resets it to 0, and
	 * scheduleCurrencyUpdate(true) advances it.
	 */
	private int retryIndex = 0;
	
	private Handler handler;
	/**
	 * The same runnable instance is posted for every scheduled update, so one removeCallbacks call
	 * cancels whatever is pending.
	 */
	private Runnable retryRunnable = new CurrencyUpdateTask(this);
	
	com.fyber.requesters.g requestListener = new CurrencyUpdateListener(this);
	
	public VirtualCurrencyBackendSponsorpay(String instanceName, HashMap<String, String> properties) {
		this.instanceName = instanceName;
		debugLogs = FrameworkWrapper.getBooleanProperty("sponsorpay.debug.logs", properties, false);
		
		applicationId = FrameworkWrapper.getStringProperty("sponsorpay.application.identifier", properties, null);
		securityToken = FrameworkWrapper.getStringProperty("sponsorpay.security.token", properties, null);
	
		if((applicationId == null) || (securityToken == null)) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(this.instanceName);
			builder.append("): ctor()\n");
			builder.append("    ERROR creating the plugin");
			if(applicationId == null) {
				builder.append("\n    Missing application identifier, use ");
				builder.append("sponsorpay.application.identifier");
				builder.append(" to specifiy a correct identifier");
			}
			if(securityToken == null) {
				builder.append("\n    Missing security token, use ");
				builder.append("sponsorpay.security.token");
				builder.append(" to specifiy a correct token");
			}
			FrameworkWrapper.logError(builder.toString());
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + this.instanceName);
		}
	}
	
	/**
	 * With nextInterval true the index moves one step unless it is already at the last entry: from
	 * index 0 the next post waits 10 s, and at index 5 it stays at 5 and waits 300 s. The delay is
	 * converted to milliseconds for postDelayed.
	 */
	final void scheduleCurrencyUpdate(boolean nextInterval) {
		if(nextInterval && (retryIndex < (RETRY_DELAYS_SECONDS.length - 1))) {
			retryIndex++;
		}
		handler.postDelayed(retryRunnable, (1000 * RETRY_DELAYS_SECONDS[retryIndex]));
	}
	
	@Override
	public void dispose() {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): dispose()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//cancel any pending currency update
		if(handler != null) {
			handler.removeCallbacks(retryRunnable);
		}
		
		//stop the api engine
		SponsorpaySession.stop();
		
		//unregister your activity result listener
		PluginRegistry.unregisterActivityResultListener(listenerId);
	}

	@Override
	public void init() {
		//start the SponsorPay SDK
		SponsorpaySession.start(applicationId, securityToken, FrameworkWrapper.getUniqueInstallationID());
		
		// A Handler created without a Looper argument binds to the calling thread's Looper, so
		// init must run on a thread that has one, and every scheduled update runs on that thread.
		handler = new Handler();
		
		//register to the activity result events
		listenerId = PluginRegistry.registerActivityResultListener(this);
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): init()");
			builder.append("\n    Application ID: ");
			builder.append(applicationId);
			builder.append("\n    Application Secret: ");
			builder.append("<hidden>");
			builder.append("\n    SDK Version: ");
			builder.append(SdkInfo.VERSION);
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code belong to other listeners and are ignored.
		if(requestCode == listenerId) {
			if(debugLogs) {
				StringBuilder builder = new StringBuilder();
				builder.append("VirtualCurrencyBackendSponsorpay");
				builder.append("(");
				builder.append(instanceName);
				builder.append("): onActivityResult()");
				builder.append("\n    Request Code: ");
				builder.append(requestCode);
				builder.append("\n    Result Code: ");
				builder.append(resultCode);
				builder.append("\n    Data: ");
				builder.append(data);
				builder.append("\n    Thread: ");
				builder.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(builder.toString());
			}
			
			//the sponsorpay activity finished, trigger a currency update
			requestCurrencyUpdate();
			
			VirtualCurrencyManager.fireOnOfferwallClosed(instanceName);
		}
	}

	@Override
	public void onAdAvailable(Intent launchIntent) {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): onAdAvailable()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//ad is available, launch the activity
		FrameworkWrapper.getActivity().startActivityForResult(launchIntent, listenerId);
	}

	public void onAdNotAvailable(AdFormat format) {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): onAdNotAvailable()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//report the offerwall as closed
		VirtualCurrencyManager.fireOnOfferwallClosed(instanceName);
	}

	@Override
	public void onRequestError(RequestError error) {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): onRequestError()");
			builder.append("\n    Reason: ");
			builder.append(error.a());
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//report the offerwall as closed
		VirtualCurrencyManager.fireOnOfferwallClosed(instanceName);
	}

	@Override
	public void requestCurrencyUpdate() {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): requestCurrencyUpdate()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		// Cancel any pending update first so that only one stays posted, then restart from the
		// shortest delay of 1 second.
		handler.removeCallbacks(retryRunnable);
		retryIndex = 0;
		scheduleCurrencyUpdate(false);
	}

	@Override
	public void requestOffers() {
		if(debugLogs) {
			StringBuilder builder = new StringBuilder();
			builder.append("VirtualCurrencyBackendSponsorpay");
			builder.append("(");
			builder.append(instanceName);
			builder.append("): requestOffers()");
			builder.append("\n    Thread: ");
			builder.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(builder.toString());
		}
		
		//request an offerwall ad
		com.fyber.requesters.c.a(this).a(FrameworkWrapper.getActivity());
	}
}
