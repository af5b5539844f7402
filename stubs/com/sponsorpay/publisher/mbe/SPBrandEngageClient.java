/*
 * Stand-in for the SponsorPay SDK's rewarded video client (com.sponsorpay.publisher.mbe). A
 * watched video earns coinsPerEngagement coins (the stand-in's setting, as the publisher's
 * dashboard sets it; 0 at first) on the currency server, which then tells the request's currency
 * listener.
 */
package com.sponsorpay.publisher.mbe;

import android.widget.Toast;

import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

import java.util.HashMap;
import java.util.Map;

public class SPBrandEngageClient {
	public static final SPBrandEngageClient INSTANCE = new SPBrandEngageClient();

	public double coinsPerEngagement = 0;
	private boolean showRewardsNotification = true;
	private final Map<String, SPCurrencyServerListener> currencyListeners = new HashMap<String, SPCurrencyServerListener>();

	public void setShowRewardsNotification(boolean show) {
		showRewardsNotification = show;
	}

	public void setCurrencyListener(String credentials, SPCurrencyServerListener listener) {
		currencyListeners.put(credentials, listener);
	}

	void engagementFinished(SPBrandEngageActivity activity, String credentials) {
		SponsorPayPublisher.creditCoins(credentials, coinsPerEngagement);
		if (showRewardsNotification) {
			Toast.makeText(activity, "+" + coinsPerEngagement, Toast.LENGTH_SHORT).show();
		}
		SPCurrencyServerListener listener = currencyListeners.get(credentials);
		if (listener != null) {
			SponsorPayPublisher.requestNewCoins(credentials, activity, listener, null, null, null);
		}
	}
}
