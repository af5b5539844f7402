package com.hg.framework;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Used to create the actual download service
 */
public class ApkDownloaderService extends DownloaderService 
{
	/** Valid Google Play licensing key */
	public static String sPublicKey = null;
	
    @Override
    public String getPublicKey() {
        return sPublicKey;
    }

    @Override
    public byte[] getSALT() {
    	return getPackageName().getBytes();
    }

    @Override
    public String getAlarmReceiverClassName() {
        return ApkAlarmReceiver.class.getName();
    }
}
