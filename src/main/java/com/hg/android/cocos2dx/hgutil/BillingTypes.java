/*
 * Holds the property key strings that billing code looks up in a backend's properties map.
 */
package com.hg.android.cocos2dx.hgutil;

/**
 * Property keys used by the billing backends.
 */
public class BillingTypes {
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "billingmanager.debug.logs";
	public static final String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item";
	public static final String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";
}
