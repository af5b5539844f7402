/*
 * Keeps named virtual-currency backends, builds them by reflection from a class name, and forwards
 * calls to them on the UI thread. create must succeed for an identifier before init, dispose,
 * requestOffers or requestCurrencyUpdate have any effect, since unknown identifiers are silently
 * ignored. Backends report back through fireOnCurrencyUpdate and fireOnOfferwallClosed, which pass
 * an enum ordinal and the identifier to the native callback object set by configure.
 */
package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

class VirtualCurrencyManager {

	/**
	 * Holds one backend per identifier; creating again with the same identifier replaces the old
	 * entry without disposing it.
	 */
	private static HashMap<String, VirtualCurrencyBackend> sBackends = new HashMap<String, VirtualCurrencyBackend>();
	/**
	 * Handle passed with every native callback; it stays 0 until configure is called.
	 */
	private static int sCallbackObject = 0;
	
	/**
	 * The ordinals are sent as callback method ids, so reordering these constants changes the
	 * numbers that reach the native side.
	 */
	public enum CallbackMethods {
		CALLBACK_OFFERWALL_CLOSED,
		CALLBACK_CURRENCY_UPDATE
	}

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	public static boolean create(String identifier, String backend, HashMap<String, String> data) {
		boolean success = false;
		// When the class cannot be loaded or constructed, this returns false and leaves the map
		// unchanged.
		VirtualCurrencyBackend vc = createBackend(identifier, backend, data);
		if (null != vc) {
			sBackends.put(identifier, vc);
			success = true;
		}
		return success;
	}

	public static void init(String identifier) {
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (null == backend) return;
		// The call is queued on the UI thread, so init may run after this method returns.
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				backend.init();
			}
		});
	}

	/**
	 * Disposing leaves the entry in the map, so later calls still reach the disposed backend.
	 */
	public static void dispose(String identifier) {
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	public static void requestOffers(String identifier) {
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (null != backend) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.requestOffers();
				}
			});
		}
	}

	public static void requestCurrencyUpdate(String identifier) {
		final VirtualCurrencyBackend backend = sBackends.get(identifier);
		if (null != backend) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.requestCurrencyUpdate();
				}
			});
		}
	}
	
	/**
	 * backend must be a fully qualified class name; any reflection failure is printed and null is
	 * returned.
	 */
	private static VirtualCurrencyBackend createBackend(String identifier, String backend, HashMap<String, String> data) {
		VirtualCurrencyBackend vcb = null;
		try {
			Class<? extends VirtualCurrencyBackend> clazz = (Class<? extends VirtualCurrencyBackend>) Class.forName(backend);
			// backends are expected to provide a (String identifier, HashMap data) constructor
			vcb = (VirtualCurrencyBackend) clazz.getConstructor(String.class, HashMap.class).newInstance(identifier, data);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return vcb;
	}
	
	public static void fireOnCurrencyUpdate(String identifier, int delta) {
		// The delta travels as a decimal string, so 25 becomes "25".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CURRENCY_UPDATE.ordinal(), identifier, new String[] { String.valueOf(delta) });
	}

	public static void fireOnOfferwallClosed(String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_OFFERWALL_CLOSED.ordinal(), identifier);
	}
}
