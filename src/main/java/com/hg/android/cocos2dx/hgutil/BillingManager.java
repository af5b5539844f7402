package com.hg.android.cocos2dx.hgutil;

import android.util.Log;

import java.util.HashMap;

/**
 * The Billing Manager manages stores and routes all billing requests.
 */
public class BillingManager {
	
	/**
	 * This class describes a single purchaseable item.
	 */
	public static class PurchaseableItem {
		private String itemIdentifier = null;
		private boolean isConsumeable = false;
		

		public PurchaseableItem(String itemIdentifier, boolean isConsumable) {
			this.itemIdentifier = itemIdentifier;
			this.isConsumeable = isConsumable;
		}
		
		public boolean getIsConsumable() {
			return this.isConsumeable;
		}

		public String getItemIdentifier() {
			return this.itemIdentifier;
		}
	}
	
	public static final String TAG = "InAppBilling";
	public static boolean enableLogs = true;
	
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_USER_CANCELED = 1;
	public static final int ERROR_NETWORK_ERROR = 2;
	public static final int ERROR_BILLING_NOT_SUPPORTED = 3;
	public static final int ERROR_ITEM_UNAVAILABLE = 4;
	public static final int ERROR_DEVELOPER_ERROR = 5;
	public static final int ERROR_ITEM_ALREADY_OWNED = 6;
	public static final int ERROR_ITEM_NOT_OWNED = 7;
	public static final int ERROR_UNKNOWN = 8;
	
	private static HashMap<String, BillingBackend> backends = new HashMap<String, BillingBackend>();
	private static HashMap<String, String> moduleTypes = new HashMap<String, String>();
	
	/*************************************************************
	 * PRIVATE methods
	 *************************************************************/
	
	/**
	 * Creates a new instance of the backend class provided by the backendType string.
	 * @param backendType The name of the class that shall be instanciated.
	 * @return A new instance of the desired class or null.
	 */
	private static BillingBackend createBackend(String backendType) {
		BillingBackend newBackend = null; 
		try {
			newBackend = (BillingBackend)Class.forName(backendType).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		};
		return newBackend;
	}
	
	
	/**
	 * These functions forward events from the Java domain to the C++ domain.
	 * @param moduleIdentifier Unique identifier for the module
	 * @param itemIdentifier The identifier for the item
	 * @param error Error code for failed transaction
	 */
	private static native void jniFireOnCompleteTransaction(String moduleIdentifier, String itemIdentifier);
	private static native void jniFireOnFailedTransaction(String moduleIdentifier, String itemIdentifier, int error);
	private static native void jniFireOnInAppPurchaseSupported(String moduleIdentifier, boolean supported);
	private static native void jniFireOnReceivedItemInformation(String moduleIdentifier, String itemIdentifier, String itemName, String itemPrice);
	private static native void jniFireOnReceivedItemInformationFinished(String moduleIdentifier);
	private static native void jniFireOnRestoreTransaction(String moduleIdentifier, String itemIdentifier);

	
	/*************************************************************
	 * STATIC methods
	 *************************************************************/
	
	/**
	 * Retrieves a stored backend for the provided module identifier.
	 * @param moduleIdentifier
	 * @return Returns a stored backend instance if available or null if no backend
	 * has beeen registered for this module.
	 */
	private static BillingBackend getBackend(String moduleIdentifier) {
		BillingBackend tmpBackend = null;
		String backendType = moduleTypes.get(moduleIdentifier);
		if (backendType != null) {
			tmpBackend = backends.get(backendType);
		}
		return tmpBackend;
	}

	
	/**
	 * Disposes the module properties for the specified module.
	 * Called from C++.
	 * @param moduleIdentifier The module identifier to shutdown
	 */
	public static void dispose(String moduleIdentifier) {
		if (enableLogs) {
			Log.i(TAG, "Dispose Billing Backend: " + moduleIdentifier);
		}
		BillingBackend tmpBackend = getBackend(moduleIdentifier);
		if (tmpBackend != null) {
			tmpBackend.dispose(moduleIdentifier);
		}
	}
	
	
	/**
	 * This function will be called when a transaction has completed.
	 */
	public static void fireOnCompleteTransaction(String moduleIdentifier, String itemIdentifier) {
		jniFireOnCompleteTransaction(moduleIdentifier, itemIdentifier);
	}

	
	/**
	 * On failed transaction is fired if for any reason a transaction could not be
	 * completed.
	 */
	public static void fireOnFailedTransaction(String moduleIdentifier, String itemIdentifier, int error) {
		jniFireOnFailedTransaction(moduleIdentifier, itemIdentifier, error);
	}
	
	
	/**
	 * This function will be called when the answer to the billing support request
	 * arrives.
	 */
	public static void fireOnInAppPurchaseSupported(String moduleIdentifier, boolean isSupported) {
		jniFireOnInAppPurchaseSupported(moduleIdentifier, isSupported);
	}

	
	/**
	 * This function will be called for every item information request.
	 */
	public static void fireOnReceivedItemInformation(String moduleIdentifier, String itemIdentifier, String itemName, String itemPrice) {
		jniFireOnReceivedItemInformation(moduleIdentifier, itemIdentifier, itemName, itemPrice);
	}


	/**
	 * This function is fired after all item information was sent using fireOnReceivedItemInformation().
	 */
	public static void fireOnReceivedItemInformationFinished(String moduleIdentifier) {
		jniFireOnReceivedItemInformationFinished(moduleIdentifier);
	}


	/**
	 * Fired on every item that was restored.
	 * @param moduleIdentifier The module identifier for which the event was fired.
	 * @param itemIdentifier The unique identifer for the restored item.
	 */
	public static void fireOnRestoreTransaction(String moduleIdentifier, String itemIdentifier) {
		jniFireOnRestoreTransaction(moduleIdentifier, itemIdentifier);
	}
	
	
	/**
	 * Creates a new backend object based on the backendName. It replaces the previously stored
	 * backend instance if there's any and adds the new instance to the manager.
	 * @param backendName The name of the backend class to instantiate.
	 * @param moduleIdentifier A unique identifier for a billing module. As billing backend instance 
	 * can manage multiple billing modules at a time, a module identifier is required to 
	 * separate the billing support requests and responses between different modules.
	 * @param properties The properties for this backend.
	 */
	public static void init(String backendName, String moduleIdentifier, HashMap<String, String> properties) {
		// Logs are enabled by default and may be disabled through the
		// billingmanager.debug.logs property.
		enableLogs = Utility.getBooleanProperty(BillingTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS,
				properties, true, false);
		
		BillingBackend newBackend = createBackend(backendName);
		if (newBackend != null) {
			// Save the name of the current backend type in the moduleTypes
			moduleTypes.put(moduleIdentifier, backendName);
			// Store the new backend identified by the backendName.
			backends.put(backendName, newBackend);
			if (enableLogs) {
				Log.i(TAG, "Initialize Billing Backend: " + moduleIdentifier + " (Type: " + backendName + ")");
			}
			newBackend.init(moduleIdentifier, properties);
		}
	}


	/**
	 * Asynchronous request to the billing backend if the current in-app
	 * store can support in-app billing or not. The backend is expected to
	 * call BillingManager.fireOnInAppPurchaseSupported().
	 */
	public static void requestInAppPurchaseSupported(String moduleIdentifier) {
		if (enableLogs) {
			Log.i(TAG, "requestInAppPurchaseSupported(): " + moduleIdentifier);
		}
		BillingBackend tmpBackend = getBackend(moduleIdentifier);
		if (tmpBackend != null) {
			tmpBackend.isBillingSupported(moduleIdentifier);
		} else {
			// In-app purchases are not supported for this module.
			fireOnInAppPurchaseSupported(moduleIdentifier, false);
		}
	}


	/**
	 * Asynchronous request to the billing backend for additional information about 
	 * provided items. The backend replies with name and price.
	 */
	public static void requestItemInformation(String moduleIdentifier) {
		if (enableLogs) {
			Log.i(TAG, "requestItemInformation(): " + moduleIdentifier);
		}
		BillingBackend tmpBackend = getBackend(moduleIdentifier);
		if (tmpBackend != null) {
			tmpBackend.requestItemInformation(moduleIdentifier);
		}
	}


	/**
	 * Starts a purchase request for a unique identifier and waits for the backend 
	 * to respond with either a successful or a failed purchase.
	 * @param moduleIdentifier The module identifier for which a purchase shall be started
	 * @param itemIdentifier The item identifier for which a purchase shall be started
	 */
	public static void requestPurchase(String moduleIdentifier, String itemIdentifier) {
		if (enableLogs) {
			Log.i(TAG, "requestPurchase(): " + moduleIdentifier + " Item: " + itemIdentifier);
		}
		BillingBackend tmpBackend = getBackend(moduleIdentifier);
		if (tmpBackend != null) {
			tmpBackend.requestPurchase(moduleIdentifier, itemIdentifier);
		}
	}


	/**
	 * Starts the asynchronous restore procedure for in-app items. For every 
	 * restored item, the method BillingManager.fireOnRestoreTransaction()
	 * shall be called.
	 */
	public static void requestRestorePurchases(String moduleIdentifier) {
		if (enableLogs) {
			Log.i(TAG, "requestRestorePurchases(): " + moduleIdentifier);
		}
		BillingBackend tmpBackend = getBackend(moduleIdentifier);
		if (tmpBackend != null) {
			tmpBackend.requestRestoreTransactions(moduleIdentifier);
		}
	}
}
