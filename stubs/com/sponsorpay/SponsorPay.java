/*
 * Stand-in for the SponsorPay SDK's entry point (com.sponsorpay): no server is reached. start gives
 * a credentials token for a non-empty app id and security token, and null otherwise.
 */
package com.sponsorpay;

import android.app.Activity;

public final class SponsorPay {
	private SponsorPay() {
	}

	public static String start(String appId, String userId, String securityToken, Activity activity) {
		if (appId == null || appId.isEmpty() || securityToken == null || securityToken.isEmpty()) {
			return null;
		}
		return appId + "/" + userId;
	}
}
