/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: how far a
 * download has come, in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
