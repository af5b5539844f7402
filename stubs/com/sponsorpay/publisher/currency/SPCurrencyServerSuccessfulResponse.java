/* Stand-in for the SponsorPay SDK's currency server answer (com.sponsorpay.publisher.currency). */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {
	private final double deltaOfCoins;

	public SPCurrencyServerSuccessfulResponse(double deltaOfCoins) {
		this.deltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}
}
