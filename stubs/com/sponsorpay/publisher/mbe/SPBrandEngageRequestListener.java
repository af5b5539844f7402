/* Stand-in for the SponsorPay SDK's rewarded video request listener (com.sponsorpay.publisher.mbe). */
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
	void onSPBrandEngageOffersAvailable(Intent offers);

	void onSPBrandEngageOffersNotAvailable();

	void onSPBrandEngageError(String error);
}
