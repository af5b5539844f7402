/* Stand-in for the Chartboost SDK's errors (com.chartboost.sdk.Model). */
package com.chartboost.sdk.Model;

public final class CBError {
	public enum CBImpressionError { SESSION_NOT_STARTED, NO_AD_FOUND }

	private CBError() {
	}
}
