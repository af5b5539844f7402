/* Stand-in for the Supersonic Ads SDK's factory (com.supersonicads.sdk). */
package com.supersonicads.sdk;

import android.app.Activity;

public final class SSAFactory {
	private SSAFactory() {
	}

	public static SSAPublisher getPublisherInstance(Activity activity) {
		return new SSAPublisher();
	}
}
