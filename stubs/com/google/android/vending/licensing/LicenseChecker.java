/*
 * Stand-in for the Google Play licensing library (LVL), which is not on Maven Central: the licence
 * check asks Google Play's licence server about this app and this user. There is no licence server
 * here, so every check is refused: no key, setting or path lets it pass. As on a device, the answer
 * comes later, on the main thread, and a checker that was destroyed first answers nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** The reason given with a refusal: the server knows no licence for this user. */
	public static final int NOT_LICENSED = 0x231;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(final Context context, final String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
