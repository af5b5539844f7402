package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Used to start the download service
 */
public class ApkAlarmReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
		/*
		 * Build intent used to start the download service The DownloaderService is launched only if required.
		 */
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ApkDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

}
