/*
 * Stand-in for the Supersonic Ads SDK's publisher (com.supersonicads.sdk): no ad network is
 * reached. The rewarded videos on offer are the credits listed in campaigns (the stand-in's
 * setting, as the network's offer for the app; empty at first). Answers go to the listener on the
 * main thread: initRewardedVideo fails for an empty app key, else reports the offer; a shown video
 * is watched at once: it credits the first campaign's credits and closes.
 */
package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SSAPublisher {
	public static final List<Integer> campaigns = new ArrayList<Integer>();

	private OnRewardedVideoListener listener;

	SSAPublisher() {
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void initRewardedVideo(final String appKey, String userId, Map<String, String> parameters, OnRewardedVideoListener aListener) {
		listener = aListener;
		post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (appKey == null || appKey.isEmpty()) {
					listener.onRVInitFail("no application key");
					return;
				}
				int total = 0;
				for (int credits : campaigns) total += credits;
				listener.onRVInitSuccess(new AdUnitsReady(campaigns.size(), total, campaigns.isEmpty() ? 0 : campaigns.get(0)));
			}
		});
	}

	public void showRewardedVideo() {
		post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (campaigns.isEmpty()) {
					listener.onRVNoMoreOffers();
					return;
				}
				listener.onRVAdCredited(campaigns.get(0));
				listener.onRVAdClosed();
			}
		});
	}

	/** No callbacks follow a release. */
	public void release(Activity activity) {
		listener = null;
	}

	/** Nothing plays in the background here, so there is nothing to pause or resume. */
	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}
}
