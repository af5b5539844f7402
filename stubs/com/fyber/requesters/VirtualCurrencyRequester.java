/*
 * Stand-in for the Fyber SDK's virtual currency requester (com.fyber.requesters), which can't be
 * had here: create(callback) makes a request, request(context) sends it. The answer comes later on
 * the main thread: the coins earned since the last request (Fyber.addCoins) once the session is
 * started, else a request error.
 */
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

public class VirtualCurrencyRequester {
	private final g callback;

	private VirtualCurrencyRequester(g callback) {
		this.callback = callback;
	}

	public static VirtualCurrencyRequester create(g callback) {
		return new VirtualCurrencyRequester(callback);
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (Fyber.getAppId() == null) {
					callback.onRequestError(new RequestError("the SDK is not started"));
				} else {
					callback.onSuccess(Fyber.takeCoins());
				}
			}
		});
	}
}
