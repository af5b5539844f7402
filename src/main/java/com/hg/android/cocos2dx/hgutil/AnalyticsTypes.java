package com.hg.android.cocos2dx.hgutil;

/**
 * Types which are used as constants for the Analytics.
 */
public class AnalyticsTypes {
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "analyticsmanager.debug.logs";
}
