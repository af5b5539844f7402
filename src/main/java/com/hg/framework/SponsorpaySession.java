/*
 * The Fyber session that VirtualCurrencyBackendSponsorpay's offer wall and currency requests run
 * in: its init starts it with the application id, security token and user id, its dispose stops
 * it. Currency requests are only sent while it runs.
 */
package com.hg.framework;

import com.fyber.Fyber;

final class SponsorpaySession {
	private static boolean running = false;

	static void start(String applicationId, String securityToken, String userId) {
		Fyber.start(applicationId, userId, securityToken, FrameworkWrapper.getActivity());
		running = true;
	}

	static void stop() {
		running = false;
	}

	static boolean isRunning() {
		return running;
	}
}
