/*
 * Routes in-app purchase requests to billing backends registered by id and sends their results
 * back through NativeMessageHandler. Backends are built by reflection in create, and each request
 * method posts the matching backend call to the UI thread. An unknown id is ignored, except by
 * requestInAppPurchaseSupported, which answers "not supported" at once. The fire methods are the
 * return path: each sends callbackId, the ordinal of a CallbackMethods constant, the backend id
 * and any values as strings. Purchase success and restore also record non-consumable product ids
 * in purchasedItems, which isItemPurchased reads.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.billing.BillingBackend;
import com.hg.framework.manager.billing.BillingError;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class BillingManager {	

	/**
	 * The ordinal of each constant is the integer sent as the callback method, so moving or
	 * inserting a constant changes the number sent for every constant after it.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS,
		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
		CALLBACK_ON_TRANSACTION_RESTORED,
		CALLBACK_ON_RESTORE_TRANSACTIONS_FINISHED,
		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
		CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION,
	}
	
	// backends
	private static HashMap backends = new HashMap();
	
	/**
	 * Works the same way as the other managers: it needs a public (String, HashMap) constructor,
	 * and it returns null after printing the stack trace on any caught reflective failure.
	 */
	private static BillingBackend createBackend(final String id, final String classPath, final HashMap parameters)
	{	
		Object newInstance = null;
		
		try {
			Class<?> clazz = Class.forName(classPath);
			Constructor<?> constructor = clazz.getConstructor(String.class, HashMap.class);
			newInstance = constructor.newInstance(id, parameters);
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return ((BillingBackend)newInstance);
	}
	

	/**
	 * Sent with every fire call. It stays 0 until configure stores the value given by the caller.
	 */
	private static int callbackId = 0;
	
	// non-consumable items that were purchased or restored
	private static ArrayList purchasedItems = new ArrayList();
	
	/**
	 * List with the subscribers, that obtain events from an backend
	 */
	private static ArrayList backendListeners = new ArrayList();
	
	/**
	 * add billing backend listeners
	 * @param listener
	 */
	public static void registerBackendListener(final IBillingBackendListener listener)
	{
		// Duplicate registrations are ignored, so by equals each listener appears at most once.
		if ( !backendListeners.contains(listener) )
		{
			backendListeners.add(listener);
		}
	}
	
	/**
	 * remove billing backend listeners
	 * @param listener
	 */
	public static void unregisterBackendListener(final IBillingBackendListener listener)
	{
		// Removes one matching entry by equals. An unknown listener leaves the list unchanged.
		backendListeners.remove(listener);
	}
	
	public static ArrayList<IBillingBackendListener> getBackendListeners()
	{
		// Returns the live list itself, so the caller's changes and later register or unregister
		// calls show through it.
		return backendListeners;
	}
	
	// ------------- core manager callbacks --------------
	
	public static void configure(int callbackId)
	{
		BillingManager.callbackId = callbackId;
	}

	public static boolean create(final String id, final String classPath, final HashMap<String, String> parameters)
	{
		BillingBackend backend = createBackend(id, classPath, parameters);
		if ( backend != null )
		{
			backends.put(id, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(final String id)
	{
		final BillingBackend backend = (BillingBackend) backends.remove(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}
	
	public static boolean isItemPurchased(final String backendId, final String productId)
	{
		// Answers from purchasedItems alone. That list is shared by all backends, so the result
		// depends only on productId, and items judged consumable when their purchase was fired are
		// absent from it.
		return purchasedItems.contains(productId);
	}
	
	public static boolean isItemConsumable(final String backendId, final String productId)
	{
		final BillingBackend backend = (BillingBackend) backends.get(backendId);
		if ( backend != null )
		{
			// Called on the current thread rather than posted, so the answer comes back right
			// away.
			return backend.isConsumeableItem(productId);
		}
		// With no backend for the id, the item counts as non-consumable, so the fire methods below
		// would record it in purchasedItems.
		return false;
	}
	
	public static void init(final String id)
	{
		final BillingBackend backend = (BillingBackend) backends.get(id);
		if (backend == null) {
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				backend.init();
			}
		});
	}

	/** 
	 * Requests information of the items.
	 */
	public static void requestItemInformation(final String id)
	{
		final BillingBackend backend = (BillingBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.requestItemInformation();
				}
			});
		}
	}
	
	/**
	 * Requests a purchase
	 * @param productId
	 */
	public static void requestPurchase(final String backendId, final String productId)
	{
		final BillingBackend backend = (BillingBackend) backends.get(backendId);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.requestPurchase(productId);
				}
			});
		}
	}
	
	/**
	 * Asks the backend whether in-app purchases are supported.
	 * Reports them as unsupported if there is no such backend.
	 */
	public static void requestInAppPurchaseSupported(final String backendId)
	{
		final BillingBackend backend = (BillingBackend) backends.get(backendId);
		if ( backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.isBillingSupported();
				}
			});
		}
		else
		{
			// Sent at once on the calling thread with "0", so the caller still gets a reply when
			// no backend exists.
			fireOnInAppPurchaseSupported(backendId, false);
		}
	}
	
	public static void requestRestorePurchases(final String backendId)
	{
		final BillingBackend backend = (BillingBackend) backends.get(backendId);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.requestRestoreTransactions();
				}
			});
		}
	}
	
	public static void consumePurchase(final String backendId, final String productId)
	{
		final BillingBackend backend = (BillingBackend) backends.get(backendId);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.consumePurchase(productId);
				}
			});
		}
	}
	
	
	// ------------- Native message handler -----------------
	public static void fireCreateNativeItemInformation(String backendId, String title, String description,
			String price) {
		NativeMessageHandler.fireNativeCallback(callbackId,
				CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
						.ordinal(), backendId, new String[] { title,
						description, price });
	}

	public static void fireOnInAppPurchaseSupported(String backendId,
			boolean supported) {
		// The flag travels as the only string in the array, "1" for supported and "0" otherwise.
		NativeMessageHandler
				.fireNativeCallback(
						callbackId,
						CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED
								.ordinal(),
						backendId,
						new String[] { (supported ? "1" : "0") });
	}
	
	public static void fireOnReceivedItemInformation(String backendId) {
		NativeMessageHandler.fireNativeCallback(callbackId,
				CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(), backendId);
	}

	public static void fireOnRequestPurchaseFailure(String backendId,
			String productId, BillingError e) {
		// The error is sent as the decimal ordinal of BillingError, so the order of that enum is
		// part of the message. A null e throws NullPointerException here.
		NativeMessageHandler.fireNativeCallback(callbackId,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(),
				backendId, new String[] { productId,
						String.valueOf(e.ordinal()) });
	}

	public static void fireOnRequestPurchaseSuccess(String backendId, String productId, int quantity) {
		// Checked at the time the event is fired. For example, if non-consumable "x" succeeds with
		// quantity 1, it is added to purchasedItems and {"x","1"} is sent. A repeat purchase adds
		// it again, which contains tolerates.
		if (!isItemConsumable(backendId, productId))
		{
			purchasedItems.add(productId);
		}
		NativeMessageHandler.fireNativeCallback(callbackId,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(),
				backendId, new String[] { productId, String.valueOf(quantity) });
	}
	
	public static void fireOnRestoreTransactionsFinished(String backendId) {
		NativeMessageHandler
				.fireNativeCallback(
						callbackId,
						CallbackMethods.CALLBACK_ON_RESTORE_TRANSACTIONS_FINISHED
								.ordinal(), backendId);
	}

	public static void fireOnTransactionRestored(String backendId,
			String productId, int quantity) {
		// Same bookkeeping as a purchase success, so afterwards isItemPurchased returns true for a
		// restored non-consumable.
		if (!isItemConsumable(backendId, productId))
		{
			purchasedItems.add(productId);
		}	
		NativeMessageHandler.fireNativeCallback(callbackId,
				CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(),
				backendId, new String[] { productId, String.valueOf(quantity) });
	}
}
