/*
 * Implements the Google Play in-app billing backend: each module's configured items are kept per
 * module, and the store is reached through a bound billing service. init records a module's
 * consumable and managed item identifiers and, on the first call, creates one shared service
 * connection and one worker thread. Store calls for support checks, item details, purchases and
 * restores are queued as Runnables and run on that thread once the service is connected. Purchase
 * results come back through onActivityResult, keyed by request codes kept in pendingPurchases, and
 * are checked, reported to BillingManager and consumed when consumable. The last dispose unbinds
 * the service and stops the worker.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.billing.Purchase;
import com.hg.android.cocos2dx.hgutil.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class implementing {@link BillingBackend} and communicating with the Google Play market through the
 * {@link com.android.vending.billing.IInAppBillingService In-app Billing Service} to provide In-App Billing service.
 */
public class BillingBackendGooglePlay implements BillingBackend, IActivityResultListener {

    /**
     * Configuration key for the {@link AnalyticsManager} module identifier. Corresponding value is used to identify
     * the analytics module to use for this backend.
     */
    public static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module";

    /**
     * Configuration key for the developer key. Corresponding value contains the Base64-encoded public key used for
     * validating purchase records.
     */
    public static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key";

    /**
     * Compared both against the int returned by isBillingSupported and against RESPONSE_CODE
     * values read from result bundles and intents.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Per-module configuration: the registered items in registration order (consumables first,
     * then managed ones) plus the key used to verify purchase signatures.
     */
    private class BillingData {
    	public ArrayList<ItemData> itemData_;
    	public String developerKey;

    	public BillingData() {
    		itemData_ = new ArrayList<ItemData>();
    	}

    	/**
    	 * Linear search that returns the flag of the first item with a matching identifier; an
    	 * identifier that was never registered reads as not consumable, so no consume request is
    	 * sent for it.
    	 */
    	public boolean getIsConsumeableItem(String itemIdentifier) {
    		int size = itemData_.size();
    		for (int i = 0; i < size; i++) {
    			if (itemData_.get(i).itemIdentifier.equals(itemIdentifier))
    				return itemData_.get(i).isConsumeable;
    		}
    		return false;
    	}
    }

    /**
     * One registered item. The identifier and consumable flag are fixed by init; name, price and
     * currency stay unset (price 0.0) until requestItemInformation fills them from the store's
     * details.
     */
    private class ItemData {
    	final String itemIdentifier;
    	final boolean isConsumeable; //true only for consumeable
    	/**
    	 * Price in currency units, derived from the store's micro-unit amount; read only by the
    	 * analytics step of onActivityResult.
    	 */
    	private double itemPrice;
    	private String itemName;
    	private String itemCurrency;

    	public ItemData(String itemIdentifier, boolean isConsumeable) {
    		this.itemIdentifier = itemIdentifier;
    		this.isConsumeable = isConsumeable;
    	}

		public String getItemCurrency() {
			return itemCurrency;
		}

		public String getItemName() {
			return itemName;
		}

		public double getItemPrice() {
			return itemPrice;
		}

		public void setItemCurrency(String itemCurrency) {
			this.itemCurrency = itemCurrency;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public void setItemPrice(double itemPrice) {
			this.itemPrice = itemPrice;
		}
    }

    /**
     * Remembers which module and item a purchase request code belongs to, so onActivityResult can
     * report the outcome against the right pair.
     */
    private class PendingRequest {
    	public final String moduleIdentifier;
    	public final String itemIdentifier;

    	public PendingRequest(String moduleIdentifier, String itemIdentifier) {
    		this.moduleIdentifier = moduleIdentifier;
    		this.itemIdentifier = itemIdentifier;
    	}
    }

    /**
     * Single consumer thread for billing calls. It sleeps on its own monitor until the service is
     * bound and at least one job is queued, then runs jobs one at a time in queue order.
     */
    private class BillingWorkerThread extends Thread {
    	/**
    	 * A concurrent queue because jobs are added from the callers' threads while this thread
    	 * polls.
    	 */
    	private Queue<Runnable> workerQueue = new ConcurrentLinkedQueue<Runnable>();
    	private boolean isActive = true;

    	public BillingWorkerThread() {
    		super("BillingWorkerThread");
    	}

    	/**
    	 * The job is queued before the notify, so a waiting worker that wakes up always sees it in
    	 * the queue.
    	 */
    	public void scheduleRunnable(Runnable r) {
    		workerQueue.add(r);

    		synchronized (this) {
    			this.notify();
    		}
    	}

    	@Override
    	public void run() {
    		while (isActive) {
    			// Waits while either condition holds; a job scheduled before the service connects
    			// stays queued until onServiceConnected sends its notify.
    			while (mService==null || workerQueue.size() == 0) {
    				synchronized (this) {
    					try {
							this.wait();
						} catch (InterruptedException e) {
							// Continue waiting
						}
    				}

    				// Checked after each wake-up so that the notify sent by dispose ends the
    				// thread instead of waiting again.
    				if(!isActive)

    					// Quit the thread once it has been disposed
    					return;
    			}

    			// A null poll result is skipped, and the loop then re-checks whether to wait.
    			Runnable workerJob = workerQueue.poll();
    			if (workerJob != null) {
    				workerJob.run();
    			}
    		}
    	}

    	/**
    	 * Clears the flag and wakes the thread; a thread that is waiting returns at its isActive
    	 * check, and jobs still in the queue are not run.
    	 */
    	public void dispose() {
    		isActive = false;

    		synchronized (this) {
				this.notify();
			}
    	}
    }

    /**
     * Keyed by module identifier; an entry is added by init and removed by dispose, and the
     * service connection lives as long as the map is not empty.
     */
    private HashMap<String, BillingData> backendData_ = new HashMap<String, BillingData>();
    /**
     * One value shared by all modules: each init call overwrites it, with null when that module
     * configures no analytics module, and a null value turns off every analytics call.
     */
    private String mAnalyticsModule = null;
    /**
     * Maps request codes from PluginRegistry to the purchase they started; entries are added in
     * requestPurchase and removed when the matching result arrives.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, PendingRequest> pendingPurchases =	new HashMap<Integer, PendingRequest>();
    /**
     * Created together with mServiceConn on the first init and cleared when the last module is
     * disposed.
     */
    private BillingWorkerThread workerThread;

    /**
     * The {@link ServiceConnection} passed to bindService() to connect to the In-app Billing service. Once the
     * connection is established, the received IBinder is used to obtain {@link #mService}.
     */
    ServiceConnection mServiceConn;

    /**
     * The interface for calling methods on the In-app Billing service (API version 3).
     */
    IInAppBillingService mService;

    /**
     * Drops the module's configuration; only when no module remains is the shared connection torn
     * down and the worker stopped.
     */
    @Override
	public void dispose(String moduleIdentifier) {
    	if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: dispose("+moduleIdentifier+")");
        backendData_.remove(moduleIdentifier);

        // The mServiceConn check keeps a repeated dispose from unbinding twice or calling dispose
        // on a null worker.
        if (backendData_.size() == 0 && mServiceConn != null) {
        	if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: destroy service connection and worker thread");

        	getActivity().unbindService(mServiceConn);
        	mServiceConn = null;
        	mService = null;

        	// Stops the worker after mService is cleared; the worker's wait loop treats a null
        	// service as a reason to keep waiting.
        	workerThread.dispose();
        	workerThread = null;
        }
    }

    /**
     * Reads the module's configuration into a new BillingData and stores it under
     * moduleIdentifier. The developer key comes from "<module>.googleplay.developer.key" and falls
     * back to a built-in default value when it is absent. Calling init again for the same module
     * replaces that module's data.
     */
    @Override
	public void init(final String moduleIdentifier, HashMap<String, String> backendData) {
    	if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: init("+moduleIdentifier+")");

    	BillingData data = new BillingData();

    	// Resolve consumable item identifiers
    	int i = 0;
    	String itemIdentifier = null;
    	// Keys are numbered from 0 and read until the first missing index. For example, with
    	// "<module>.billingmanager.consumable.item.0" and ".1" set and ".2" missing, two items are
    	// registered and any ".3" is ignored.
    	while ((itemIdentifier = Utility.getStringProperty(moduleIdentifier + ".billingmanager.consumable.item." + i, backendData, true, null)) != null) {
    		ItemData itemData = new ItemData(itemIdentifier, true);
			data.itemData_.add(itemData);
    		++i;

    		if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Register consumeable Item " + itemIdentifier);
    	}

    	// Resolve managed item identifiers
    	i = 0;
    	itemIdentifier = null;
    	// Managed items use the same numbering scheme with a separate counter, and they are added
    	// after the consumables in itemData_.
    	while ((itemIdentifier = Utility.getStringProperty(moduleIdentifier + ".billingmanager.managed.item." + i, backendData, true, null)) != null) {
    		ItemData itemData = new ItemData(itemIdentifier, false);
    		data.itemData_.add(itemData);
    		++i;

    		if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Register managed Item " + itemIdentifier);
    	}

		// The analytics module key is the public constant prefixed with "<module>.", for example
		// "<module>.googleplay.analytics.module".
		mAnalyticsModule = Utility.getStringProperty(moduleIdentifier + "." +  BACKEND_KEY_ANALYTICS_MODULE, backendData, true, null);

    	// Resolve developer key identifiers
    	data.developerKey = Utility.getStringProperty(moduleIdentifier + ".googleplay.developer.key", backendData, true, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq1zFPZ+l3X0wshtm6JnJx2ffOkrPpL38CNdMAGj6zLGMjRzWnnjqbnswCyxt8bNoyXjmKizlWEXJaY+rCLZARcLZZ/5Bj/9T5o2SKYGzfIx12auhyWC1Bnlg7dr3VWWDInVF8+KZWpewCccKbR5dbdl+cD+ZUTo6i+WpExGq68Baf3+o/ViJ5BE6lBVPi9svdao1vO/8OXie64tfSBTOeCxwfenTcQOz39ZHHLIIB2PwyKpS8LjUSjDoPlCw5qs9QPYeY1T+zgtLRmU1C+FxYZX4EgLKY99yRJjWsrnn5sleLVVTTfhyNx0EvXpqAQCeWsPGAzKUdPeNlfpK/mmXkwIDAQAB");

    	// Backend configurations stored
    	backendData_.put(moduleIdentifier, data);

    	// Set up connection to the purchase service
        if (mServiceConn == null) {
        	// Only the first init creates the connection and worker; later modules share them, so
        	// their queued jobs run on the same thread.
        	if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Create service connection and worker thread");
    		mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing mService makes the worker hold queued jobs until onServiceConnected
                    // sets it again.
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                   IBinder service) {
                    // Converts the binder into the service interface, then wakes the worker so
                    // that jobs queued before the connection existed start running.
                    mService = IInAppBillingService.Stub.asInterface(service);

                    // notify must be called while holding the object's monitor, otherwise Java
                    // throws IllegalMonitorStateException.
                    synchronized (workerThread) {
                    	workerThread.notify();
                    }
                }
            };

            // The worker is assigned before bindService is called, so onServiceConnected always
            // finds a thread to notify.
            workerThread = new BillingWorkerThread();
            workerThread.start();

            // Start bind service
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Limits the bind intent to the Play Store package, so only that package's service is
            // bound.
            serviceIntent.setPackage("com.android.vending");

            // BIND_AUTO_CREATE starts the service if needed; mService is set later, in
            // onServiceConnected.
            getActivity().bindService(serviceIntent, mServiceConn,Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Queues a check of "inapp" support and reports true or false to BillingManager from the
     * worker thread.
     */
    @Override
	public void isBillingSupported(final String moduleIdentifier) {
    	Runnable r = new Runnable() {
    		@Override
			public void run() {
                if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: isBillingSupported("+moduleIdentifier+")");

            	String packageName = getActivity().getPackageName();
            	try {
                    // The first argument is the billing API version 3, matching the version named
                    // for mService.
                    int response = mService.isBillingSupported(3, packageName, "inapp");
                    if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: isBillingSupported returned response: " + response);

                    if (response==BILLING_RESPONSE_RESULT_OK) {
                    	BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier, true);
                    	return;
                    }
                } catch (RemoteException e) {
                	if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: exception calling the service", e);
                }

                // Reached for any non-OK response and after a RemoteException, so the caller
                // always receives exactly one answer.
                BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier, false);
    		}
    	};

    	workerThread.scheduleRunnable(r);
    }

	/**
	 * Handles the result of the purchase screen that requestPurchase started. Failures go to
	 * fireOnFailedTransaction with code 1 for user cancellation and 8 for all other failures;
	 * success goes to fireOnCompleteTransaction and, for consumables, a consume request. Each
	 * outcome is also logged to analytics through trackBillingResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Received activity result: " + requestCode);

		// The pending entry and the listener registration are both removed before anything else,
		// so each request code is handled at most once, even if the result later fails validation.
		final PendingRequest r = pendingPurchases.remove(Integer.valueOf(requestCode));
		PluginRegistry.unregisterActivityResultListener(requestCode);

		// Check if we had a pending request for this code
		if(r==null) {
			Log.e("InAppBilling", "BillingBackendGooglePlay: Cannot find a pending request for code " + requestCode);
			return;
		}

		// Get info about the purchase
		final String itemIdentifier = r.itemIdentifier;
		final String moduleIdentifier = r.moduleIdentifier;
		if (BillingManager.enableLogs) {
			Log.i("InAppBilling", "BillingBackendGooglePlay: Pending Request Info: " + moduleIdentifier + " Item: " + itemIdentifier);
		}

		// No data received from the store
		if(data == null) {
			if (BillingManager.enableLogs) {
				Log.e("InAppBilling", "BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");
			}

			// A missing result intent counts as a failed transaction; the analytics event is sent
			// before the BillingManager callback.
			trackBillingResult(itemIdentifier, "ERROR: No response data");
			BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
			return;
		}

		// Retrieve purchase data from the store
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		// getIntExtra defaults to 0 when RESPONSE_CODE is absent, and 0 equals
		// BILLING_RESPONSE_RESULT_OK, so a RESULT_OK intent without that extra takes the success
		// branch.
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Check if the purchase was successful
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			// Check if the store has returned purchase and signature data.
			// If not, the purchase has definitely failed
			if (purchaseData == null || dataSignature == null) {
				// Both strings are needed: the data is parsed into a Purchase and the signature is
				// checked against the module's developer key.
				if (BillingManager.enableLogs) {
					Log.e("InAppBilling", "BillingBackendGooglePlay: Could not determine purchase or signature data");
				}

				trackBillingResult(itemIdentifier, "ERROR: No purchase or signature data");
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
				return;
			}

			// Decode the purchase data and signature
			try {
				// The Purchase constructor throws JSONException on unparseable data, which the
				// outer catch reports as an invalid server response. The SKU check that follows
				// rejects a purchase of any item other than the one this request code was started
				// for.
				final Purchase purchase = new Purchase(purchaseData, dataSignature);

				// Check if we have bought the item we expected to buy
				if (!purchase.getSku().equals(itemIdentifier)) {
				    if (BillingManager.enableLogs) {
						Log.e("InAppBilling", "BillingBackendGooglePlay: Unexpected Item Identifier in purchase data: "+purchase.getSku());
					}

					trackBillingResult(itemIdentifier, "ERROR: Unexpected Item Identifier");
				    BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
					return;
				}

				// Check if we can retrieve the public key from the plugin configuration
				BillingData moduleData = backendData_.get(moduleIdentifier);
				// Can happen when the module was disposed while the purchase screen was open,
				// since the pending entry survives dispose.
				if (moduleData == null) {
					if (BillingManager.enableLogs) {
						Log.e("InAppBilling", "BillingBackendGooglePlay: invalid module");
					}

					trackBillingResult(itemIdentifier, "ERROR: Invalid Billing Module");
					BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
					return;
				}

				// Verify the signature of the purchase data
				if (!Security.verifyPurchase(moduleData.developerKey, purchaseData, dataSignature)) {
					// The signature is checked after the SKU and module checks, and nothing is
					// reported as complete unless it passes.
					if (BillingManager.enableLogs) {
						Log.e("InAppBilling", "BillingBackendGooglePlay: Signature verification failed");
					}

					trackBillingResult(itemIdentifier, "ERROR: Signature verification Failed");
					BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
					return;
				}

				// Success!
				if (BillingManager.enableLogs) {
					Log.i("InAppBilling", "BillingBackendGooglePlay: Purchase Success");
				}

				// Track in Analytics
				if (mAnalyticsModule != null) {
					// Looks up the price and currency stored by requestItemInformation; if item
					// details were never fetched, the price stays 0.0 and the e-commerce event is
					// skipped.
					final BillingData itemData = backendData_.get(moduleIdentifier);
					final ArrayList<ItemData> items = itemData.itemData_;

					final int size = items.size();
					double price = 0.0;
					String currency = null;
					for(int i=0;i<size;++i) {
						final ItemData item = items.get(i);
						if(item.itemIdentifier.equals(itemIdentifier)) {
							price = item.getItemPrice();
							currency = item.getItemCurrency();
							break;
						}
					}

					// Sends a quantity of 1 and uses the item identifier both as the product name
					// and as its category.
					if(price > 0.0 && currency != null) {
						AnalyticsManager.trackEcommercEvent(mAnalyticsModule, purchase.getOrderId(), "GooglePlay", price, itemIdentifier, itemIdentifier, currency, 1);
					}
				}
				// SUCCESS is logged and the completion callback fires before any consume call, so
				// listeners learn of the purchase even if consuming fails later.
				trackBillingResult(itemIdentifier, "SUCCESS");
				BillingManager.fireOnCompleteTransaction(moduleIdentifier, itemIdentifier);

				// Check if we have a consumable item and consume it
				final BillingData itemData = backendData_.get(moduleIdentifier);
				// Managed items are left owned; only items registered as consumable are consumed.
				if (itemData.getIsConsumeableItem(itemIdentifier)) {
					if (BillingManager.enableLogs) {
						Log.i("InAppBilling", "BillingBackendGooglePlay: Consuming purchase: "+ purchase.getToken());
					}

					// Runs on the thread that delivered the activity result, not on the worker,
					// and any RemoteException it gets is dropped.
					requestConsumePurchase(purchase.getToken());
				}

			} catch (JSONException e) {
				if (BillingManager.enableLogs) {
					Log.e("InAppBilling", "BillingBackendGooglePlay: exception parsing the server response", e);
				}

				trackBillingResult(itemIdentifier, "ERROR: Invalid Server Response");
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
				return;
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The user finished the flow, but the store returned a non-OK response code.
			if (BillingManager.enableLogs) { Log.e("InAppBilling", "BillingBackendGooglePlay: Error processing purchase request"); }

			trackBillingResult(itemIdentifier, "ERROR: Cannot process request");
			BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancellation is the only case reported with code 1 instead of 8.
			if (BillingManager.enableLogs) { Log.e("InAppBilling", "BillingBackendGooglePlay: Error processing purchase request: User cancelled"); }

			trackBillingResult(itemIdentifier, "CANCELED");
			BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 1);
		} else {
			// Covers any result code other than RESULT_OK or RESULT_CANCELED.
			if (BillingManager.enableLogs) { Log.e("InAppBilling", "BillingBackendGooglePlay: Error processing purchase request: Unkown error"); }

			trackBillingResult(itemIdentifier, "ERROR: unkown error");
			BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, 8);
		}
	}

    /**
     * Queues a getSkuDetails request for every item of the module, then copies the returned name,
     * price and currency into the matching ItemData and reports each item to BillingManager.
     */
    @Override
	public void requestItemInformation(final String moduleIdentifier) {
    	Runnable r = new Runnable() {
    		@Override
			public void run() {
                if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: isBillingSupported("+moduleIdentifier+")");

                // Find configuration for moduleIdentifier
                BillingData data = backendData_.get(moduleIdentifier);
                // Returns without calling fireOnReceivedItemInformationFinished, so an unknown
                // module gets no completion callback.
                if (data == null) {
                	if (BillingManager.enableLogs) Log.w("InAppBilling", "BillingBackendGooglePlay: invalid module");
                	return;
                }

                // Allocate array with all item identifiers
                final ArrayList<String> productIds = new ArrayList<String>();
                // Consumable and managed identifiers are requested together in a single call, in
                // registration order.
                final int size = data.itemData_.size();
                for (int i = 0; i < size; ++i) {
                	if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Request Info for Item: " + data.itemData_.get(i).itemIdentifier);
                	productIds.add(data.itemData_.get(i).itemIdentifier);
                }

                // Allocate Bundle for store request
            	final Bundle skusBundle = new Bundle();
            	// getSkuDetails reads the identifiers from this key of the bundle.
            	skusBundle.putStringArrayList("ITEM_ID_LIST", productIds);

            	// Call the store
            	final String packageName = getActivity().getPackageName();
            	try {
            		// Any non-OK response skips parsing but still ends with the finished callback.
            		Bundle itemDetails = mService.getSkuDetails(3, packageName, "inapp", skusBundle);

            		// Check for response code
            		int response = getResponseCodeFromBundle(itemDetails);
            		if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: getSkuDetails returned response: " + response);

            		if (response == BILLING_RESPONSE_RESULT_OK) {
            			// Get details list and parse it
            			ArrayList<String> responseList = itemDetails.getStringArrayList("DETAILS_LIST");
            			// A missing DETAILS_LIST would make responseList null here, so an OK
            			// response is expected to carry the list.
            			if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Response contains " + responseList.size() + " items");

            			for (String thisResponse : responseList) {
            				// A JSONException on one entry ends the whole loop; items already
            				// handled keep their updates and callbacks.
            				JSONObject object = new JSONObject(thisResponse);
            				final String sku = object.getString("productId");
            				final String price = object.getString("price");
            				final String name = object.getString("title");

            				long price_int = object.getLong("price_amount_micros");
            				// Converts micro-units to currency units, for example 990000 micros
            				// becomes 0.99. This number is stored for analytics, while listeners
            				// receive the store's formatted price string.
            				final double price_float = ((double)price_int) / 1000000.0;
            				final String price_currency_code = object.getString("price_currency_code");

            				if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: received item information: "+sku+" Name: "+name+" Price: "+price);

            				// Update internal data set with available item
            				final BillingData itemData = backendData_.get(moduleIdentifier);
            				// Looked up again by module identifier, which gives the same
            				// BillingData as data unless the module was replaced in the meantime.
            				final ArrayList<ItemData> items = itemData.itemData_;
            				final int itemSize = items.size();
            				for(int i=0;i<itemSize;i++) {
            					final ItemData product = items.get(i);
            					// Only the first item with a matching identifier is updated;
            					// returned SKUs that match no registered item are still reported
            					// to listeners.
            					if(product.itemIdentifier.equals(sku)) {
            						product.setItemName(name);
            						product.setItemPrice(price_float);
            						product.setItemCurrency(price_currency_code);
            						break;
            					}
            				}

            				// Notify BillingManager of new item
            				BillingManager.fireOnReceivedItemInformation(moduleIdentifier, sku, name, price);
            			}
            		}

                } catch (RemoteException e) {
                    if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: exception calling the service", e);
                } catch (JSONException e) {
                    if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: exception parsing the server response", e);
                }

                // Sent after the list is processed, after a non-OK response and after either
                // exception, so callers can rely on it for any known module.
                BillingManager.fireOnReceivedItemInformationFinished(moduleIdentifier);
    		}
    	};

    	workerThread.scheduleRunnable(r);
    }

    /**
     * Queues a getBuyIntent call on the worker. On success it registers for the activity result
     * and opens the purchase screen; otherwise it reports failure code 8 for the item.
     */
    @Override
	public void requestPurchase(final String moduleIdentifier, final String itemID) {
    	Runnable r = new Runnable() {
    		@Override
			public void run() {
                if (BillingManager.enableLogs){
					Log.i("InAppBilling", "BillingBackendGooglePlay: requestPurchase("+moduleIdentifier+", " +itemID+ ")");
				}

                // No developer payload is passed with the purchase
                String payLoad = null;

                String packageName = getActivity().getPackageName();

                try {
                    // The purchase is requested as "inapp" with a null developer payload, so
                    // nothing extra is matched against the returned purchase data.
                    Bundle purchaseIntentBundle = mService.getBuyIntent(3, packageName, itemID, "inapp", payLoad);

                    int response = getResponseCodeFromBundle(purchaseIntentBundle);
                    if(BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: getBuyIntent returned response: " + response);

                    if(response == BILLING_RESPONSE_RESULT_OK) {
                    	PendingIntent pendingIntent = purchaseIntentBundle.getParcelable("BUY_INTENT");
                    	PendingRequest pendingRequest = new PendingRequest(moduleIdentifier, itemID);

                    	// The request code comes from PluginRegistry, which routes the result back
                    	// to this object's onActivityResult.
                    	int purchaseRequestCode = PluginRegistry.registerActivityResultListener(BillingBackendGooglePlay.this);
                    	// The entry is stored before the purchase screen starts, so the result
                    	// always finds it when it arrives.
                    	pendingPurchases.put(purchaseRequestCode, pendingRequest);

                    	if (BillingManager.enableLogs) { Log.i("InAppBilling", "BillingBackendGooglePlay: RequestCode for purchasing item " + itemID + ": " + purchaseRequestCode); }

						if(mAnalyticsModule != null) {
							AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
						}

						// The empty Intent and the three zeros mean no fill-in data and no flag
						// changes for the launched sender.
						getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), purchaseRequestCode, new Intent(), 0, 0, 0);
						return;
                    }

                } catch (RemoteException e) {
                    if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: exception calling the service", e);
                } catch (IntentSender.SendIntentException e) {
                    if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: exception sending purchase intent", e);
                }

                // Reached for a non-OK response and after either exception; the successful path
                // returns before this line.
                BillingManager.fireOnFailedTransaction(moduleIdentifier, itemID, 8);
    		}
    	};

    	workerThread.scheduleRunnable(r);
    }

	/**
	 * Fetches one page of owned "inapp" purchases, verifies each against the module's developer
	 * key, reports each to fireOnRestoreTransaction and consumes consumables. It then recurses
	 * with the returned continuation token until none is returned, so each page adds one level to
	 * the call stack. A null token requests the first page.
	 */
	private void restoreTransactionRecursive(String moduleIdentifier, String continuationToken) {
		final String packageName = getActivity().getPackageName();

		int response;
		try {
			// Call Store
			Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", continuationToken);

			// Check for success
			response = getResponseCodeFromBundle(ownedItems);

			if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: getPurchases returned response: " + response);

			if (response == BILLING_RESPONSE_RESULT_OK) {

				// Get the current names of the returned signatures, purchase data and item
				// identifiers. We need this information in order to restore the transactions
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String newContinuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				// If any of the three lists is missing, this page and every later page are
				// dropped.
				if (signatureList == null || ownedSkus == null || purchaseDataList == null) {
					if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: error restoring transactions: Invalid data");
					return;
				}

				// Loop through all owned items, verify signatures and handle the delivery of the
				// items
				for (int i = 0; i < purchaseDataList.size(); ++i) {

					// The three lists are read by the same index, so the code assumes they are
					// parallel and that the signature and SKU lists are at least as long as the
					// data list.
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Restoring purchase for item " + sku);

					// Check if we can retrive the public key from the plugin configuration
					BillingData data = backendData_.get(moduleIdentifier);
					// An unknown module stops the whole restore, including any later pages.
					if (data == null) {
						if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: invalid module");
						return;
					}

					// An item whose signature does not verify is skipped and the rest of the page
					// is still processed.
					if (!Security.verifyPurchase(data.developerKey, purchaseData, signature)) {
						if (BillingManager.enableLogs) Log.e("InAppBilling", "BillingBackendGooglePlay: Signature verification failed");
						continue;
					}

					// Verification is successful. Handle the Purchase object
					try {
						Purchase purchase = new Purchase(purchaseData, signature);

						if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Restore Success");
						// The SKU reported here comes from the item list, not from the parsed
						// Purchase.
						BillingManager.fireOnRestoreTransaction(moduleIdentifier, sku);

						// Check if we have a consumable item and consume it
						boolean consumable = backendData_.get(moduleIdentifier).getIsConsumeableItem(sku);
						// Consumables are consumed right after being reported, using the token
						// from the parsed purchase data.
						if (consumable) {
							if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: Consuming purchase: "+ purchase.getToken());
							requestConsumePurchase(purchase.getToken());
						}
					}
					catch (JSONException e) {
						if (BillingManager.enableLogs) Log.e("InAppBilling","BillingBackendGooglePlay: exception parsing the server response", e);
					}
				}

				// The next page is fetched only after every item on this page has been handled,
				// and only when the current response was OK.
				if (newContinuationToken != null) {
					restoreTransactionRecursive(moduleIdentifier, newContinuationToken);
				}
			}

		} catch (RemoteException e) {
			if (BillingManager.enableLogs) { Log.e("InAppBilling","BillingBackendGooglePlay: exception calling the service",e); }
		}
	}

	/**
	 * Queues a restore on the worker, starting from the first page with a null continuation token.
	 */
	@Override
	public void requestRestoreTransactions(final String moduleIdentifier) {
    	Runnable r = new Runnable() {
    		@Override
			public void run() {
    			if (BillingManager.enableLogs) Log.i("InAppBilling", "BillingBackendGooglePlay: requestRestoreTransactions(" + moduleIdentifier + ")");

    			// No completion callback follows the restore, so listeners only receive the
    			// per-item events.
    			restoreTransactionRecursive(moduleIdentifier, null);
    		}
    	};

    	workerThread.scheduleRunnable(r);
    }

    /**
     * Retrieves an integer response code from a Bundle. The response code is returned from the Google Play service.
     * @param bundle A bundle that contains a response code. Response codes are returned whenever the service
     * 				 processes a request.
     * @return The response code, -1 if the bundle contains none, or BILLING_RESPONSE_RESULT_OK if its type is
     *         neither Integer nor Long.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
		int response = -1;

		// For example, an Integer 0 gives 0, a Long 7 gives 7, and a missing key gives -1, which
		// never equals BILLING_RESPONSE_RESULT_OK.
		Object responseObj = bundle.get("RESPONSE_CODE");
		if (responseObj == null) { return response;	}
		else if(responseObj instanceof Integer) { response = ((Integer) responseObj).intValue(); }
		else if(responseObj instanceof Long) { response =  (int) ((Long) responseObj).longValue(); }
		else { response = BILLING_RESPONSE_RESULT_OK; }

		return response;
	}

	/**
	 * Sends a consume request for the given purchase token to the billing service. Failures are ignored.
	 */
	private void requestConsumePurchase(final String token) {
		// Calls the service directly on the calling thread, so mService has to be connected when
		// this runs.
		final String packageName = getActivity().getPackageName();
		try {
			mService.consumePurchase(3, packageName, token);
		}  catch (RemoteException e) {
			// Ignore
		}
	}

	/**
	 * Logs one "HG:InAppPurchase" event whose single parameter maps the item identifier to the
	 * result string, for example the item's id to "CANCELED". Nothing is sent when no analytics
	 * module is configured.
	 */
	private void trackBillingResult(final String store_sku, final String result) {
		if(mAnalyticsModule != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(store_sku, result);

			AnalyticsManager.logEventWithParameters(mAnalyticsModule, "HG:InAppPurchase", params);
		}
	}

	/**
	 * All service binding, package-name lookups and purchase screens go through the Activity
	 * returned by Application.getInstance().
	 */
	private Activity getActivity() {
		return Application.getInstance();
	}
}
