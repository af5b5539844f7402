package com.hg.framework.listener;

import com.hg.framework.manager.billing.BillingError;

/**
 * External observers that wish to listen for billing status events should implement this interface.
 */
public interface IBillingBackendListener {
	/**
	 * Called after billing specific data has been received for an item for which
	 * sufficient data has already been supplied via
	 * onCreateNativeItemInformation
	 * 
	 * @param item_id the unique product identifier
	 */
	public void onReceivedItemInformation(final String item_id);

	
	/**
	 * Called after billing specific data has been received for an item for which
	 * no data has yet been provided via addProduct().
	 * 
	 * @param item_id
	 *            the unique product identifier
	 * @param price_string
	 *            the price information as a string (include any currency symbols here!)
	 */
	public void onCreateNativeItemInformation(String billing_backend, String item_id, String price_string, String currency_code);

	/**
	 * Called when in-app purchases are supported and available
	 * 
	 * @param billing_backend name of the billing service that provided this information
	 * @param supported is true if in-app purchases are available or false if not
	 */
	public void onInAppPurchaseSupported(String billing_backend, boolean supported);

	/**
	 * Called when the purchase of an item did not succeed.
	 * 
	 * @param billing_backend name of the billing service that provided this information
	 * @param item_id
	 *            the unique product identifier of the product affected
	 * @param error
	 *            an identifier describing the error that occurred
	 */
	public void onRequestPurchaseFailure(String billing_backend, String item_id, BillingError error);

	/**
	 * Called the purchase of an item succeeded.
	 * 
	 * @param billing_backend name of the billing service that provided this information
	 * @param item_id
	 *            the unique product identifier of the product affected
	 * @param quantity
	 *            the number of items purchased
	 */
	public void onRequestPurchaseSuccess(String billing_backend, String item_id, int quantity);

	/**
	 * Called after every call to restoreAllTransactions() once all transactions
	 * have been confirmed to be restored (or not to be restored).
	 * 
	 * @param billing_backend name of the billing service that provided this information
	 */
	public void onRestoreTransactionsFinished(String billing_backend);

	/**
	 * Called for every restored transaction when calling restoreAllTransactions().
	 * 
	 * @param billing_backend name of the billing service that provided this information
	 * @param item_id
	 *            the unique product identifier of the product affected
	 * @param quantity
	 *            the number of items purchased
	 */
	public void onTransactionRestored(String billing_backend, String item_id, int quantity);

}
