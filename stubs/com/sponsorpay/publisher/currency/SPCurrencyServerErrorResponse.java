/* Stand-in for the SponsorPay SDK's currency server error (com.sponsorpay.publisher.currency). */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
	private final String errorMessage;

	public SPCurrencyServerErrorResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
