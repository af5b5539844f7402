/*
 * Stand-in for the Fyber SDK's offer wall callback (obfuscated as com.fyber.requesters.d), which
 * can't be had here.
 */
package com.fyber.requesters;

import android.content.Intent;

public interface d {
	void onAdAvailable(Intent launchIntent);

	void onRequestError(RequestError error);
}
