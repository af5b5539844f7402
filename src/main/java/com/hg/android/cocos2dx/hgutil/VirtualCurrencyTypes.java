/*
 * Holds the unprefixed key that VirtualCurrencyManager.init reads to enable logging.
 */
package com.hg.android.cocos2dx.hgutil;

public class VirtualCurrencyTypes 
{
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "virtualcurrencymanager.debug.logs";
}
