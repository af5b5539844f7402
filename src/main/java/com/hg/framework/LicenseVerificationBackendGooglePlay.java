/*
 * Each init call builds a Google Play LicenseChecker from the public key read from the module
 * properties and starts its asynchronous access check. allow fires the manager's verified event,
 * while dontAllow only logs a warning with the reason. dispose releases the checker and may run
 * before init, because it checks for null.
 */
package com.hg.framework;

import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.hg.framework.manager.LicenseVerificationBackend;
import com.hg.framework.manager.LicenseVerificationManager;

import java.util.HashMap;

/**
 * <strong>LicenseVerificationBackend</strong>
 *
 * The {@link LicenseVerificationBackend} for <strong>Google Play</strong> (licensing library): init asks Google Play's
 * licence check, and only a licence it allows is reported to the {@link LicenseVerificationManager}.<BR>
 */
public class LicenseVerificationBackendGooglePlay implements LicenseVerificationBackend {

	/* properties */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	/**
	 * This property key gives the public key handed to LicenseChecker. When the key is absent,
	 * mPublicKey is null.
	 */
	public static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.public.key";

	/* log tag */
	public static final String LOG_TAG = "LicenseVerificationBackend-GooglePlay";

	/* fields */
	private final String mModuleIdentifier;
	private final String mPublicKey;
	private final boolean mEnableDebugLogs;

	/**
	 * Set by init and cleared by dispose.
	 */
	private LicenseChecker mChecker;

	public LicenseVerificationBackendGooglePlay(String identifier, HashMap<String, String> inProperties) {
		mModuleIdentifier = identifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, inProperties, false);
		mPublicKey = FrameworkWrapper.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, inProperties, null);
	}

	@Override
	public void init() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "LicenseVerificationBackendGooglePlay: init(" + mModuleIdentifier + ")");
		}
		mChecker = new LicenseChecker(FrameworkWrapper.getActivity(), mPublicKey);
		mChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "LicenseVerificationBackendGooglePlay(" + mModuleIdentifier + "): licence verified");
				}
				LicenseVerificationManager.fireOnLicenseVerified(mModuleIdentifier);
			}

			@Override
			public void dontAllow(int reason) {
				// This warning is logged even when debug logs are off. No manager event fires for
				// a denial.
				Log.w(LOG_TAG, "LicenseVerificationBackendGooglePlay(" + mModuleIdentifier + "): not licensed (" + reason + ")");
			}
		});
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "LicenseVerificationBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
		}
		if (mChecker != null) {
			mChecker.onDestroy();
			mChecker = null;
		}
	}
}
