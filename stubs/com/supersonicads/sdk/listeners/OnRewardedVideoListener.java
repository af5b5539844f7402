/* Stand-in for the Supersonic Ads SDK's rewarded video listener (com.supersonicads.sdk.listeners). */
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
	void onRVInitSuccess(AdUnitsReady adUnitsReady);

	void onRVInitFail(String error);

	void onRVAdCredited(int credits);

	void onRVNoMoreOffers();

	void onRVAdClosed();

	void onRVGeneric(String type, String message);
}
