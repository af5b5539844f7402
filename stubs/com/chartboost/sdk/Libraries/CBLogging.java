/* Stand-in for the Chartboost SDK's logging levels (com.chartboost.sdk.Libraries). */
package com.chartboost.sdk.Libraries;

public final class CBLogging {
	public enum Level { INTEGRATION }

	private CBLogging() {
	}
}
