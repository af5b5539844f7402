/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: the
 * client's end of the connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
