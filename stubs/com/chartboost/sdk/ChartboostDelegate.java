/* Stand-in for the Chartboost SDK's delegate (com.chartboost.sdk): every event does nothing unless overridden. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
	public void didCacheInterstitial(String location) {
	}

	public void didClickInterstitial(String location) {
	}

	public void didDismissInterstitial(String location) {
	}

	public void didDisplayInterstitial(String location) {
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}
}
