/*
 * Stand-in for Google Analytics v4 (play-services-analytics), which does not run beside the newer
 * play-services libraries here (see README): the app's one analytics instance, which makes the
 * trackers. It sends nothing over the network: it keeps every hit its trackers are given, in
 * order, for the start and the tests to read (getHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	public static synchronized GoogleAnalytics getInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The library's log; this stand-in writes none, at any level. */
	public Logger getLogger() {
		return new Logger() {
			@Override
			public void setLogLevel(final int level) {
			}
		};
	}

	/** A tracker for the property with this tracking id ("UA-..."). */
	public Tracker newTracker(final String trackingId) {
		return new Tracker(trackingId, mHits);
	}

	/** The hits sent so far, oldest first; each is the hit's parameters with its tracker's. */
	public List<Map<String, String>> getHits() {
		return mHits;
	}
}
