/*
 * Extends the SponsorPay currency server listener so implementations also supply a credentials
 * string.
 */
package com.hg.framework;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

public interface SponsorpayCurrencyUpdateListener extends
		SPCurrencyServerListener {

	public abstract String getCredentials();
}
