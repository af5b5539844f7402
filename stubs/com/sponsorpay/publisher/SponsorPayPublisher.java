/*
 * Stand-in for the SponsorPay SDK's publisher API (com.sponsorpay.publisher), with its virtual
 * currency server kept in memory: the coins each credentials token has earned and not yet been
 * told of. Answers go to the listeners on the main thread. getIntentForMBEActivity offers a
 * rewarded video for valid credentials: its intent starts the stand-in's SPBrandEngageActivity.
 */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;
import java.util.Map;

public final class SponsorPayPublisher {
	private static final Map<String, Double> unclaimedCoins = new HashMap<String, Double>();

	private SponsorPayPublisher() {
	}

	/** Books coins for the credentials on the currency server (the engagement activity does). */
	public static void creditCoins(String credentials, double coins) {
		Double before = unclaimedCoins.get(credentials);
		unclaimedCoins.put(credentials, (before == null ? 0 : before) + coins);
	}

	public static boolean getIntentForMBEActivity(final String credentials, final Activity activity, final SPBrandEngageRequestListener listener,
			String currencyName, Map<String, String> parameters, SPCurrencyServerListener currencyListener) {
		if (credentials == null) return false;
		SPBrandEngageClient.INSTANCE.setCurrencyListener(credentials, currencyListener);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSPBrandEngageOffersAvailable(new Intent(activity, SPBrandEngageActivity.class)
						.putExtra(SPBrandEngageActivity.EXTRA_CREDENTIALS, credentials));
			}
		});
		return true;
	}

	/** Tells the listener how many coins were earned since it last asked. */
	public static void requestNewCoins(final String credentials, Context context, final SPCurrencyServerListener listener,
			String transactionId, String currencyId, Map<String, String> parameters) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Double coins = unclaimedCoins.remove(credentials);
				listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(coins == null ? 0 : coins));
			}
		});
	}
}
