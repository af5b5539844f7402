/*
 * Listener that receives forwarded currency responses and supplies the credentials passed to
 * requestNewCoins.
 */
package com.hg.android.cocos2dx.hgutil;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

public interface SponsorpayCurrencyUpdateListener extends SPCurrencyServerListener {
	public String getCredentials();
}
