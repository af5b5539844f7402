/*
 * Stand-in for the SponsorPay SDK's rewarded video screen (com.sponsorpay.publisher.mbe): the video
 * counts as watched at once; the screen earns its coins and closes with RESULT_OK.
 */
package com.sponsorpay.publisher.mbe;

import android.app.Activity;
import android.os.Bundle;

public class SPBrandEngageActivity extends Activity {
	public static final String EXTRA_CREDENTIALS = "credentials";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SPBrandEngageClient.INSTANCE.engagementFinished(this, getIntent().getStringExtra(EXTRA_CREDENTIALS));
		setResult(RESULT_OK);
		finish();
	}
}
