/*
 * Stand-in for the Fyber SDK's virtual currency callback (obfuscated as com.fyber.requesters.g),
 * which can't be had here. onSuccess gets the coins earned since the last request.
 */
package com.fyber.requesters;

public interface g {
	void onSuccess(double deltaOfCoins);

	void onRequestError(RequestError error);
}
