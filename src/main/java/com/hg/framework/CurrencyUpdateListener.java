/*
 * Fyber's answer to a currency request of VirtualCurrencyBackendSponsorpay: earned coins go to the
 * game as a currency update; when none have arrived yet, or the request failed, the request is
 * retried after the backend's next, longer delay.
 */
package com.hg.framework;

import com.fyber.requesters.RequestError;
import com.hg.framework.manager.VirtualCurrencyManager;

final class CurrencyUpdateListener implements com.fyber.requesters.g {
	private final VirtualCurrencyBackendSponsorpay backend;

	CurrencyUpdateListener(VirtualCurrencyBackendSponsorpay backend) {
		this.backend = backend;
	}

	@Override
	public void onSuccess(double deltaOfCoins) {
		int amount = (int)Math.round(deltaOfCoins);
		if(amount > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(backend.instanceName, amount);
		} else {
			backend.scheduleCurrencyUpdate(true);
		}
	}

	@Override
	public void onRequestError(RequestError error) {
		if(backend.debugLogs) {
			FrameworkWrapper.logDebug("VirtualCurrencyBackendSponsorpay(" + backend.instanceName + "): currency request failed: " + error.a());
		}
		backend.scheduleCurrencyUpdate(true);
	}
}
