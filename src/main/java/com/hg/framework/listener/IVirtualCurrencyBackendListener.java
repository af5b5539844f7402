package com.hg.framework.listener;

/**
 * External observers that wish to listen for virtual currency events should implement this interface.
 */
public interface IVirtualCurrencyBackendListener {
	/**
	 * Called after every <code>getCurrency</code> request
	 * and after every currency update reported by a virtual
	 * currency service.
	 * 
	 * @param backend name of the virtual currency provider that added the currency
	 * @param amount the new amount of the virtual currency 
	 */
	public void onCurrencyUpdate(String backend, int amount);
	
	/**
	 * Called when the user finished using the offer wall of an <code>OfferwallManager</code>
	 * that was visible as a fullscreen view.
	 * 
	 * @param backend name of the virtual currency provider that provided the offer wall
	 */
	public void onOfferwallClosed(String backend);
}
