/*
 * Interface whose implementers take a currency amount and provide an application name and user
 * identifier.
 */
package com.hg.android.cocos2dx.hgutil;

public interface SuperSonicCurrencyUpdateListener {
	public void onReceivedCurrency(int amount);
	public String getApplicationName();
	public String getUserIdentifier();
}
