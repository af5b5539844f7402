/*
 * Keeps one AdBackend per placement in a static map and forwards each call for a placement to that
 * backend on the UI thread. Backends are built by reflection from a class name, and init runs only
 * when FrameworkWrapper.getGDPRConsent(false) is above 1; onConsentChanged disposes or re-inits
 * them all. The fire methods send events to native code through
 * NativeMessageHandler.fireNativeCallback, tagged with the id from configure and a CallbackMethods
 * ordinal.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IAdBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AdManager {
	/**
	 * Stays 0 until configure is called, and every fire method sends it as the callback target.
	 */
	private static int callbackId = 0;
	private static HashMap backends = new HashMap();
	private static ArrayList backendListeners = new ArrayList();
	
	/**
	 * Ordinals are sent as method numbers, so reordering these constants changes what the native
	 * side receives; CALLBACK_ON_PRESS_REMOVE_AD_BUTTON is 5.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_REQUEST_AD_SUCCESS,
		CALLBACK_ON_REQUEST_AD_FAILURE,
		CALLBACK_ON_PRESENT_AD,
		CALLBACK_ON_DISMISS_AD,
		CALLBACK_ON_LEAVE_APPLICATION,
		CALLBACK_ON_PRESS_REMOVE_AD_BUTTON,
	}
	
	private static AdBackend createBackend(String placement, String className, HashMap additionalData) {
		AdBackend backend = null;

		try {
			Class instanceClass = Class.forName(className);
			// The class needs a public (String, HashMap) constructor; any reflection failure,
			// including an exception thrown by that constructor, is printed and yields null.
			Constructor instanceConstructor = instanceClass.getConstructor(new Class[] {String.class, HashMap.class});
			backend = (AdBackend)instanceConstructor.newInstance(new Object[] {placement, additionalData});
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
		
		return backend;
	}

	private static void disposeAll() {
		// Iterates a copy of the keys because dispose removes entries from the map, which would
		// break an iterator over the live key set.
		Iterator it = new HashSet(backends.keySet()).iterator();
		while (it.hasNext()) {
			String placement = (String)it.next();
			dispose(placement);
		}
	}

	private static void initAll() {
		Iterator it = backends.keySet().iterator();
		while (it.hasNext()) {
			String placement = (String)it.next();
			init(placement);
		}
	}

	public static void configure(int callback_id) {
		AdManager.callbackId = callback_id;
	}

	public static boolean create(String placement, String class_name, HashMap<String, String> additional_data) {
		AdBackend backend = createBackend(placement, class_name, additional_data);
		if (backend != null) {
			// Replaces any backend already stored for this placement.
			backends.put(placement, backend);
			return true;
		}
		return false;
	}

	public static void dispose(final String placement) {
		// Removed from the map at once, so later calls for this placement find nothing, while the
		// backend's dispose runs later on the UI thread.
		final AdBackend backend = (AdBackend)backends.remove(placement);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void fireOnDismissAd(String placement) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal(), placement);
	}

	public static void fireOnLeaveApplication(String placement) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), placement);
	}

	public static void fireOnPresentAd(String placement) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), placement);
	}

	public static void fireOnPressRemoveAdButton(String placement) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), placement);
	}

	/**
	 * The error is sent as its ordinal in decimal text, for example AD_ERROR_NO_FILL becomes "2".
	 */
	public static void fireOnRequestAdFailure(String placement, AdError error) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), placement,
				new String[] {String.valueOf(error.ordinal())});
	}

	public static void fireOnRequestAdSuccess(String placement) {
		NativeMessageHandler.fireNativeCallback(AdManager.callbackId, CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), placement);
	}

	public static int getAdHeight(String placement) {
		AdBackend backend = (AdBackend)backends.get(placement);
		if (backend != null) {
			return backend.getAdHeight();
		}
		// An unknown placement reports 0.
		return 0;
	}

	public static int getAdWidth(String placement) {
		AdBackend backend = (AdBackend)backends.get(placement);
		if (backend != null) {
			return backend.getAdWidth();
		}
		return 0;
	}

	public static ArrayList<IAdBackendListener> getBackendListeners() {
		// Returns the live list, so a caller's changes alter registration.
		return backendListeners;
	}

	public static void init(final String placement) {
		// At 1 or below nothing happens; only above that level is the backend looked up and inited
		// on the UI thread.
		if (FrameworkWrapper.getGDPRConsent(false) > 1) {
			final AdBackend backend = (AdBackend)backends.get(placement);
			if (backend != null) {
				FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						backend.init();
					}
				});
			}
		}
	}

	public static void onConsentChanged(int consentLevel) {
		// A negative level disposes and forgets every backend, a positive one calls init for each
		// (which re-checks getGDPRConsent), and 0 leaves them as they are.
		if (consentLevel < 0) {
			disposeAll();
		} else if (consentLevel > 0) {
			initAll();
		}
	}
	
	public static void registerBackendListener(IAdBackendListener listener) {
		// A listener already in the list is not added twice.
		if (!backendListeners.contains(listener)) {
			backendListeners.add(listener);
		}
	}

	public static void requestAd(String placement) {
		final AdBackend backend = (AdBackend)backends.get(placement);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestAd();
				}
			});
		}
	}

	public static void setAdVisibility(String placement, final boolean visible) {
		final AdBackend backend = (AdBackend)backends.get(placement);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.setAdVisibility(visible);
				}
			});
		}
	}

	public static void startRemoveAdButtonAnimation(String placement) {
		final AdBackend backend = (AdBackend)backends.get(placement);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.startRemoveAdButtonAnimation();
				}
			});
		}
	}

	public static void stopRemoveAdButtonAnimation(String placement, final boolean visible) {
		final AdBackend backend = (AdBackend)backends.get(placement);
		// Unlike the start call, stopping is skipped for a backend that reports it is not
		// initialized.
		if (backend != null && backend.isInitialized()) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.stopRemoveAdButtonAnimation(visible);
				}
			});
		}
	}

	public static void unregisterBackendListener(IAdBackendListener listener) {
		backendListeners.remove(listener);
	}
	
}
