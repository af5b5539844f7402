/*
 * Polls currency for each registered listener in turn through a single shared instance.
 * requestCurrencyUpdate starts a round one second later on the UI thread. Each server callback
 * passes the response to the current listener, then polls the next one at once. After the last
 * listener it wraps to the first and waits 30, 60, 120, then 300 seconds between rounds.
 * currentCurrencyListener, currencyTimer and currencyHandler carry this state between the runnable
 * and the callbacks.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.os.Handler;

import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SponsorpayCurrencyUpdate implements SPCurrencyServerListener {

	private ArrayList<SponsorpayCurrencyUpdateListener> currencyListeners = new ArrayList<SponsorpayCurrencyUpdateListener>();
	private static SponsorpayCurrencyUpdate instance;

	/**
	 * Seconds of the last delay between rounds; 0 means no round has waited yet.
	 */
	private int currencyTimer;
	private Handler currencyHandler = null;

	private SponsorpayCurrencyUpdateListener currentCurrencyListener = null;

	public static SponsorpayCurrencyUpdate sharedInstance() {
		if (instance == null) {
			instance = new SponsorpayCurrencyUpdate();
		}
		return instance;
	}

	public SponsorpayCurrencyUpdate() {
		currencyTimer = 0;
	}

	/**
	 * Passes this object as the server listener, so responses come back to the callbacks below. If
	 * no listener is current, nothing is requested and the cycle stops until requestCurrencyUpdate
	 * runs again.
	 */
	private Runnable currencyRunner = new Runnable(){
		@Override
		public void run() {
			Activity currentActivity = Cocos2dxActivity.getInstance();

			if (currentCurrencyListener != null) {
				SponsorPayPublisher.requestNewCoins(currentCurrencyListener.getCredentials(), currentActivity.getApplicationContext(), SponsorpayCurrencyUpdate.this, null, null, null);
			}
		}
	};


	/**
	 * Backoff steps: 0 gives 30, 30 gives 60, 60 gives 120, and anything else gives 300, so the
	 * delay stays at 300 from then on.
	 */
	private int updateTimer(int value) {
		switch ( value ) {
			case 0 : return 30;
			case 30 : return 60;
			case 60 : return 120;
			default : return 300;
		}
	}

	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse arg0) {
		// If the current listener was unregistered in the meantime, indexOf gives -1: the response
		// is dropped and the listener at index 0 is polled next.
		int listenerIndex = currencyListeners.indexOf(currentCurrencyListener);
		if (listenerIndex >= 0) {
			currentCurrencyListener.onSPCurrencyDeltaReceived(arg0);
		}

		if ( listenerIndex+1 < currencyListeners.size() )  {
			currentCurrencyListener = currencyListeners.get(listenerIndex+1);

			currencyRunner.run();	// trigger next update immediately
		} else {
			currentCurrencyListener = currencyListeners.isEmpty() ? null : currencyListeners.get(0);

			currencyTimer = updateTimer(currencyTimer);
			// Needs currencyHandler, which only requestCurrencyUpdate creates, so that method must
			// have run before any response arrives.
			currencyHandler.postDelayed(currencyRunner, currencyTimer*1000);
		}
	}

	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse arg0) {
		// Errors move through the listeners exactly like successful deltas and use the same
		// backoff.
		int listenerIndex = currencyListeners.indexOf(currentCurrencyListener);
		if (listenerIndex >= 0) {
			currentCurrencyListener.onSPCurrencyServerError(arg0);
		}

		if ( listenerIndex+1 < currencyListeners.size() )  {
			currentCurrencyListener = currencyListeners.get(listenerIndex+1);

			currencyRunner.run();	// trigger next update immediately
		} else {
			currentCurrencyListener = currencyListeners.isEmpty() ? null : currencyListeners.get(0);

			currencyTimer = updateTimer(currencyTimer);
			currencyHandler.postDelayed(currencyRunner, currencyTimer*1000);
		}
	}

	public void registerCurrencyUpdateListener(SponsorpayCurrencyUpdateListener currencyListener) {
		if (!currencyListeners.contains(currencyListener)) {
			currencyListeners.add(currencyListener);
		}
	}

	public void unregisterCurrencyUpdateListener(SponsorpayCurrencyUpdateListener currencyListener) {
		currencyListeners.remove(currencyListener);
		// Once no listener is left, any pending poll is cancelled.
		if (currencyListeners.size() == 0 && currencyHandler != null) {
			currencyHandler.removeCallbacks(currencyRunner);
		}
	}

	public void requestCurrencyUpdate() {
		// Requires at least one registered listener; an empty list throws here.
		currentCurrencyListener = currencyListeners.get(0);

		Activity currentActivity = Cocos2dxActivity.getInstance();
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Created inside the UI-thread runnable, so the no-argument Handler binds to the
				// UI thread's looper and every poll runs there.
				if (currencyHandler == null) {
					currencyHandler = new Handler();
				}
				
				currencyHandler.removeCallbacks(currencyRunner);
				// Restarting resets the backoff, so the next full round waits 30 seconds.
				currencyTimer = 0;
				currencyHandler.postDelayed(currencyRunner, 1000);
			}
		});
	}
}
