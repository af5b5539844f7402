/*
 * Stand-in for the Fyber SDK's session (com.fyber), which can't be had here. start keeps the
 * credentials the offer wall and the currency requests run with. The stand-in's currency server
 * is addCoins: coins earned on the wall wait there and are handed out, as the delta, by the next
 * currency request.
 */
package com.fyber;

import android.content.Context;

public class Fyber {
	private static String appId;
	private static String userId;
	private static double earnedCoins;

	public static synchronized void start(String applicationId, String user, String securityToken, Context context) {
		appId = applicationId;
		userId = user;
	}

	/** The application id of the started session, or null before start. */
	public static synchronized String getAppId() {
		return appId;
	}

	public static synchronized String getUserId() {
		return userId;
	}

	/** Credits coins that the user earned on the offer wall. */
	public static synchronized void addCoins(double coins) {
		earnedCoins += coins;
	}

	/** Hands out the coins earned since the last call. */
	public static synchronized double takeCoins() {
		double coins = earnedCoins;
		earnedCoins = 0;
		return coins;
	}
}
