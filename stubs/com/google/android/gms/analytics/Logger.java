/*
 * Stand-in for Google Analytics v4 (play-services-analytics), which does not run beside the newer
 * play-services libraries here (see README): the library's own log.
 */
package com.google.android.gms.analytics;

public interface Logger {
	interface LogLevel {
		int VERBOSE = 0;
	}

	void setLogLevel(int level);
}
