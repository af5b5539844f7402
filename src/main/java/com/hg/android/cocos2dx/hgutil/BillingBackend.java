package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface BillingBackend {
	/**
	 * Like init(), this function is called once for every billing module. 
	 * A backend can remove resources bound to the provided moduleIdentifier.
	 * @param moduleIdentifier
	 */
	public void dispose(String moduleIdentifier);


	/**
	 * This function will be called once for each defined billing module. 
	 * A Billing Backend shall only manage the supplied module identifier.
	 * @param moduleIdentifier The identifier for the current billing module.
	 * @param properties The properties for this backend.
	 */
	public void init(String moduleIdentifier, HashMap<String, String> properties);
	
	
	/**
	 * Starts the asynchronous billing support check to the billing service.
	 * When the request has finished, BillingManager.fireOnInAppPurchaseSupported()
	 * shall be called to notify the SDK about the result.
	 * @param moduleIdentifier
	 */
	public void isBillingSupported(String moduleIdentifier);
	
	
	/**
	 * Use this function for example to query product data to the billing service.
	 * Use BillingManager.fireOnReceivedItemInformation(), for every received item and call
	 * BillingManager.fireOnReceivedItemInformationFinished() when the last item has processed.
	 * @param moduleIdentifier
	 */
	public void requestItemInformation(String moduleIdentifier);
	
	public void requestPurchase(String moduleIdentifier, String itemIdentifier);
	
	public void requestRestoreTransactions(String moduleIdentifier);
}
