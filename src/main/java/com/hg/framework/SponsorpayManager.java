package com.hg.framework;

import android.app.Activity;
import android.os.Handler;

import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.ArrayList;

/**
 * SponsorpayManager handles coin-update requests for Sponsorpay offers.
 */
public class SponsorpayManager implements SPCurrencyServerListener {
	
	private static final String LOG_TAG = "SponsorpayManager";

	private static SponsorpayManager sSharedInstance;
	private boolean mEnableDebugLogs;
	
	// The currency listener registered with this class
	private ArrayList<SponsorpayCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SponsorpayCurrencyUpdateListener>();
	private Handler mCurrencyHandler = null;
	private SponsorpayCurrencyUpdateListener mCurrentCurrencyListener = null;
	private int mCurrencyTimeout = 0;
	
	/**
	 * Internal Runner used to request new coins for the current listener.
	 */
	private Runnable currencyRunner = new Runnable() {
		public void run() {
			Activity activity = FrameworkWrapper.getActivity();
			if (mCurrentCurrencyListener != null) {
				String appid = mCurrentCurrencyListener.getCredentials();
				SponsorPayPublisher.requestNewCoins(appid, activity.getApplicationContext(), SponsorpayManager.this, null, null, null);
			}
		}
	};

	/**
	 * Gets the shared singleton instance.
	 * @return The shared singleton instance.
	 */
	public static SponsorpayManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SponsorpayManager();
		}
		return sSharedInstance;
	}

	/**
	 * Enables debug logging.
	 */
	public void enableDebugLogs() {
		mEnableDebugLogs = true;
		
	}

	// --------------------------------------------------------------------------------------------
	//
	// Currency Management
	//
	// --------------------------------------------------------------------------------------------

	/**
	 * Starts requesting currency updates
	 */
	public void requestCurrencyUpdate() {
		mCurrentCurrencyListener = mCurrencyListeners.get(0);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mCurrencyHandler == null){
					mCurrencyHandler = new Handler();
				}
				mCurrencyHandler.removeCallbacks(currencyRunner);
				mCurrencyTimeout = 0;
				mCurrencyHandler.postDelayed(currencyRunner, 1000);
				
			}			
		});		
	}

	/**
	 * Registers a currency update handler.
	 */
	public void registerCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
		if(!mCurrencyListeners.contains(listener)){
			mCurrencyListeners.add(listener);
		}
	}

	/**
	 * Unregisters a currency update handler.
	 */
	public void unregisterCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);
		if (mCurrencyListeners.size() == 0 && mCurrencyHandler != null){
			mCurrencyHandler.removeCallbacks(currencyRunner);
		}
	}
	
	/**
	 * Private help method to adjust the delay between Sponsporpay currency checks.
	 */
	private int updateTimer(int timer){
		switch(timer){
			case 0: timer = 30; break;
			case 30: timer = 60; break;
			case 60: timer = 120; break;
			default: timer = 300; break;
		}
		return timer;
	}

	//
	// SPCurrencyServerListener
	//

	/*
	 * Callback handler on currency error
	 * 
	 * @see
	 * com.sponsorpay.publisher.currency.SPCurrencyServerListener#onSPCurrencyServerError
	 * (com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse)
	 */
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse errorEvent) {
		int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
		if(listenerIndex>=0){
			mCurrentCurrencyListener.onSPCurrencyServerError(errorEvent);
		}
		
		if ((listenerIndex + 1) < mCurrencyListeners.size()) {
			// Immediately request currency for next listener
			mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
			currencyRunner.run();
		} else if (!mCurrencyListeners.isEmpty()) {
			// Reseat the listener and the timer
			mCurrentCurrencyListener = mCurrencyListeners.get(0);
			mCurrencyTimeout = updateTimer(mCurrencyTimeout);
			mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
		}
	}

	
	/*
	 * Callback handler on currency fetch complete
	 * (non-Javadoc)
	 * @see
	 * com.sponsorpay.publisher.currency.SPCurrencyServerListener#onSPCurrencyDeltaReceived (com
	 * .sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse)
	 */
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse newCurrency) {
		int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
		if(listenerIndex>=0){
			mCurrentCurrencyListener.onSPCurrencyDeltaReceived(newCurrency);
			if ((listenerIndex + 1) < mCurrencyListeners.size()) {
				// Immediately request currency for next listener
				mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
				currencyRunner.run();
			} else {
				// Reseat the listener and the timer
				mCurrentCurrencyListener = mCurrencyListeners.get(0);
				mCurrencyTimeout = updateTimer(mCurrencyTimeout);
				mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
			}
		}
	}
}
