/*
 * Stand-in for the Google Play licensing library (LVL), which is not on Maven Central: the answer
 * of a LicenseChecker's check. Here the answer is always dontAllow (see LicenseChecker).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	/** The licence server says this user may use the app. */
	void allow(int reason);

	/** The licence server refuses this user the app. */
	void dontAllow(int reason);
}
