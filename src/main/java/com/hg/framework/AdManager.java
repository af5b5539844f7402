/*
 * Keeps a registry of ad backends keyed by module identifier and lets callers drive them through
 * static calls. create builds a backend by reflection from a class name and stores it. Each
 * command then looks up the backend and posts the call to the activity's UI thread, so the call
 * returns before the backend acts. The size getters instead run at once on the caller's thread.
 * Backends report events back through the fire methods, which pass them to native code with the
 * handle stored by configure, so configure should run before any event fires.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AdManager {
	/**
	 * Calling create again with the same identifier replaces the mapped backend, and the old one
	 * gets no dispose call.
	 */
	private static HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();
	/**
	 * Native-side handle sent with every callback; it stays 0 until configure runs.
	 */
	private static int sCallbackObject = 0;

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false and leaves the map unchanged when reflection cannot build the backend.
	 */
	public static boolean create(String moduleIdentifier, String backendType, HashMap<String, String> backendData) {
		boolean result = false;
		AdBackend backend = createBackend(moduleIdentifier, backendType, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}
	
	public static void init(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			// Posted rather than run directly, so init runs on the UI thread after this method has
			// returned.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void dispose(String moduleIdentifier) {
		// strong reference!
		final AdBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	public static void requestAd(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAd();
				}
			});
		}
	}
	
	public static void setAdVisibility(String moduleIdentifier, final boolean visibility) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.setAdVisibility(visibility);
				}
			});
		}
	}
	
	/**
	 * Not posted: reads the backend on the caller's thread, and an unknown identifier yields 0.
	 */
	public static int getAdWidth(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		int result = 0;
		if (backend != null) {
			result = backend.getAdWidth();
		}
		return result;
	}
	
	/**
	 * Same lookup as getAdWidth, so it is synchronous and returns 0 when no backend is registered.
	 */
	public static int getAdHeight(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		int result = 0;
		if (backend != null) {
			result = backend.getAdHeight();
		}
		return result;
	}
	
	public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.startRemoveAdButtonAnimation();
				}
			});
		}
	}
	
	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableTouch) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.stopRemoveAdButtonAnimation(reenableTouch);
				}
			});
		}
	}
	
	/**
	 * backendType must be a fully qualified class name with a public (String, HashMap)
	 * constructor; each listed reflection failure prints its stack trace and yields null.
	 */
	private static AdBackend createBackend(String moduleIdentifier, String backendType, HashMap<String, String> backendData) {
		AdBackend result = null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends AdBackend> clazz = (Class<? extends AdBackend>) Class.forName(backendType);
			Constructor<? extends AdBackend> constructor = clazz.getConstructor(String.class, HashMap.class);
			result = constructor.newInstance(moduleIdentifier, backendData);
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
		return result;
	}
	
	/**
	 * Ordinals serve as callback identifiers on the native side, so reordering or inserting
	 * constants changes which native handler each event reaches.
	 */
	private enum CallbackMethods {
		CALLBACK_ON_REQUEST_AD_SUCCESS,
		CALLBACK_ON_REQUEST_AD_FAILURE,
		CALLBACK_ON_PRESENT_AD,
		CALLBACK_ON_DISMISS_AD,
		CALLBACK_ON_LEAVE_APPLICATION,
		CALLBACK_ON_PRESS_REMOVE_AD_BUTTON
	}
	
	public static void fireOnRequestAdSuccess(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnRequestAdFailure(String moduleIdentifier, AdError errorCode) {
		// The error is sent as its AdError ordinal in decimal text, so ordinal 2 arrives as "2".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[]{ String.valueOf(errorCode.ordinal()) });
	}
	
	public static void fireOnPresentAd(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnDismissAd(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnLeaveApplication(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnPressRemoveAdButton(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), moduleIdentifier);
	}

	/**
	 * Key name intended for backendData maps; nothing in AdManager reads it.
	 */
	public static final String BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";
}
