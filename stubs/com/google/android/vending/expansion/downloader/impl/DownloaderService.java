/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: the
 * service that fetches an app's expansion files. Started, or asked to continue, it first asks the
 * licence server (the licensing stand-in, which always refuses) whether this user may have them,
 * and tells its client each state through the client's messenger. A refused licence ends in
 * STATE_FAILED_UNLICENSED; this stand-in fetches nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service {
	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient;
	private LicenseChecker mChecker;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				setState(mState);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				checkLicense();
				break;
			default: // MSG_SET_DOWNLOAD_FLAGS: the network may be chosen, but nothing is fetched here
				break;
			}
		}
	});

	/** The app's public key for the licence server (Base64). */
	public abstract String getPublicKey();

	/** The salt for the store of the licence server's answers (this stand-in keeps none). */
	public abstract byte[] getSALT();

	/** The receiver that starts this service again when its retry alarm goes off (this stand-in sets none). */
	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(final Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		checkLicense();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mChecker != null) {
			mChecker.onDestroy();
		}
		super.onDestroy();
	}

	private void checkLicense() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (mChecker == null) {
			mChecker = new LicenseChecker(this, getPublicKey());
		}
		mChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(final int reason) {
				// the licence server's answer would name the files to fetch; this stand-in has none
				setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
			}

			@Override
			public void dontAllow(final int reason) {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
	}

	private void setState(final int state) {
		mState = state;
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
