/*
 * Stand-in for Google Analytics v4 (play-services-analytics), which does not run beside the newer
 * play-services libraries here (see README): a tracker adds its own parameters (tracking id "&tid",
 * screen name "&cd") to each hit it sends; the hits stay in GoogleAnalytics.getHits().
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final Map<String, String> mParams = new HashMap<String, String>();
	private final List<Map<String, String>> mHits;

	Tracker(final String trackingId, final List<Map<String, String>> hits) {
		mParams.put("&tid", trackingId);
		mHits = hits;
	}

	/** The screen that later hits belong to; null clears it. */
	public void setScreenName(final String screenName) {
		if (screenName == null) {
			mParams.remove("&cd");
		} else {
			mParams.put("&cd", screenName);
		}
	}

	public void send(final Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(params);
		mHits.add(hit);
	}
}
