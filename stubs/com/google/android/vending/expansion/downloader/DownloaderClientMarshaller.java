/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: starts
 * the download service, and makes the client's stub, which binds to the service and hands the
 * service's state messages to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	/** The expansion files are complete. */
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	/** The service was started: it asks the licence server which files to fetch. */
	public static final int LVL_CHECK_REQUIRED = 1;

	/** Extra of the service's start intent: the PendingIntent that opens the app from the service's notification. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	/**
	 * Which files the app needs is known only from the licence server's answer, and nothing has
	 * been fetched yet, so the service is started to ask it.
	 */
	public static int startDownloadServiceIfRequired(final Context context, final PendingIntent notificationClient, final Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	/** The form for a broadcast (the service's alarm) that carries the notification's PendingIntent. */
	public static int startDownloadServiceIfRequired(final Context context, final Intent intent, final Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		return startDownloadServiceIfRequired(context, (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				}
			}
		});
		return new IStub() {
			private boolean mBound;

			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(final ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(final Context c) {
				if (!mBound) {
					mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
				}
			}

			@Override
			public void disconnect(final Context c) {
				if (mBound) {
					c.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}
}
