/*
 * The delayed currency request of VirtualCurrencyBackendSponsorpay (scheduleCurrencyUpdate): while
 * the session runs, it asks Fyber for the coins earned, answered to the backend's requestListener.
 */
package com.hg.framework;

import com.fyber.requesters.VirtualCurrencyRequester;

final class CurrencyUpdateTask implements Runnable {
	private final VirtualCurrencyBackendSponsorpay backend;

	CurrencyUpdateTask(VirtualCurrencyBackendSponsorpay backend) {
		this.backend = backend;
	}

	@Override
	public void run() {
		if(SponsorpaySession.isRunning()) {
			VirtualCurrencyRequester.create(backend.requestListener).request(FrameworkWrapper.getActivity());
		}
	}
}
