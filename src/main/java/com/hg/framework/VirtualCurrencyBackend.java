/*
 * Lifecycle and request operations that every virtual-currency backend implements.
 */
package com.hg.framework;

public interface VirtualCurrencyBackend {
	public abstract void init();
	public abstract void dispose();
	public abstract void requestOffers();
	public abstract void requestCurrencyUpdate();
}
