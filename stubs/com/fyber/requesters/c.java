/*
 * Stand-in for the Fyber SDK's offer wall requester (obfuscated as com.fyber.requesters.c), which
 * can't be had here: c.a(callback) makes a request, a(context) sends it. The answer comes later
 * on the main thread: the wall's launch intent (action OFFER_WALL, with the session's application
 * and user id) once the session is started, else a request error.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

public class c {
	public static final String OFFER_WALL = "com.fyber.OFFER_WALL";

	private final d callback;

	private c(d callback) {
		this.callback = callback;
	}

	public static c a(d callback) {
		return new c(callback);
	}

	public void a(Context context) {
		final String appId = Fyber.getAppId();
		final Intent intent = new Intent(OFFER_WALL).putExtra("appId", appId).putExtra("userId", Fyber.getUserId());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (appId == null) {
					callback.onRequestError(new RequestError("the SDK is not started"));
				} else {
					callback.onAdAvailable(intent);
				}
			}
		});
	}
}
