/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: the
 * requests a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Download flag: the user allows the download over a cellular network. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void setDownloadFlags(int flags);

	/** Resumes a paused or refused download. */
	void requestContinueDownload();

	/** Hands the service the client's messenger; the service answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
