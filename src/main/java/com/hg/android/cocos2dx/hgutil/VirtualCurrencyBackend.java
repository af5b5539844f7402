package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Provides the minimal interface for a virtual currency backend.
 */
public interface VirtualCurrencyBackend {
	/**
	 * Request a virtual currency balance update.
	 */
	public void requestCurrencyUpdate();

	/**
	 * Request available offers.
	 */
	public void requestOffers();

	/**
	 * Initialize the backend.
	 *
	 * @param userId
	 *            the identifier for the current user
	 * @param options
	 *            options map for additional information
	 */
	public void init(final String userId, final HashMap<String, String> options);

	/**
	 * Disposes the instance.
	 */
	public void dispose();
}
