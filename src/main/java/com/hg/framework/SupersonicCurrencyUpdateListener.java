/*
 * Callback contract for a listener that receives polled Supersonic coin rewards.
 */
package com.hg.framework;

public interface SupersonicCurrencyUpdateListener {
	public void onReceivedCurrency(int delta);
	public String getUserIdentifier();
	public String getApplicationName();
}
