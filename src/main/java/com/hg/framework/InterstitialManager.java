package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InterstitialManager {

	public static enum CallbackMethods {
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION
	};

	/**
	 * Possible error values for interstital errors.
	 */
	public static enum InterstitialErrors {
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN
	}
	
	/**
	 * Mapping of module identifier to InterstitialBackend objects.
	 */
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();

	/**
	 * Callback object.
	 */
	private static int sCallbackObject = 0;
	
	/**
	 * Configure the InterstitialManager with the correct parameters.
	 * 
	 * @param callbackObject Handle for the callback object.
	 */
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * Create interstitial backend module via reflection.
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 * @param moduleClass Name of the module class.
	 * @param backendData Additional data required for the backend.
	 * @return 'True' if the backend was created successfully.
	 */
	public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		boolean result = false;
		InterstitialBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}

	/**
	 * Initialize the specified interstitial backend module.
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 */
	public static void init(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.init();
				}
			});
		}
	}

	/**
	 * Releases and cleans up resources related to a backend.
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 */
	public static void dispose(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * Request a new interstitial ad from the specified backend. This must be an ad that
	 * was not cached or loaded before. A previously loaded or cached ad must be
	 * discarded and not shown to the user! The backend will provide a new ad sometime in the
	 * future and inform about it via the appropriate callback method once it is ready.
	 * <br>
	 * Only after the interstitial was received the 'isInterstitialReady' method
	 * will return 'true' for this backend and a call to 'showInterstitial' will
	 * present the ad to the user.
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 */
	public static void requestInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestInterstitial();
				}
			});
		}
	}
	
	/**
	 * Check if a valid interstitial is available at the moment.
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 * @return True if the interstitial exists and is ready to be displayed, false otherwise.
	 */
	public static boolean isInterstitialReady(String moduleIdentifier) {
		boolean result = false;
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			result = backend.isInterstitialReady();
		}
		return result;
	}

	/**
	 * Show an interstitial ad. If no interstitial is currently available the backend
	 * immediately sends a 'dismiss' callback to the native code.  
	 * 
	 * @param moduleIdentifier Unique identifier for the backend module.
	 */
	public static void showInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showInterstitial();
				}
			});
		}
	}
	
	private static InterstitialBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		InterstitialBackend backend = null;
		try {
			Class<? extends InterstitialBackend> cls = (Class<? extends InterstitialBackend>)Class.forName(moduleClass);
			backend = cls.getConstructor(new Class[] { String.class, HashMap.class }).newInstance(moduleIdentifier, backendData);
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
	
	public static void fireOnInterstitialReceived(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier);
	}

	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int reward) {
		if (reward <= 0) {
			fireOnInterstitialReceived(moduleIdentifier);
		} else {
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), moduleIdentifier, new String[] {String.valueOf(reward)});
		}
	}

	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int reward) {
		if (reward > 0) {
			NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), moduleIdentifier, new String[] {String.valueOf(reward)});
		}
	}

	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors errorCode) {
		int err = errorCode.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), moduleIdentifier, new String[] {String.valueOf(err)});
	}

	public static void fireOnPresentInterstitial(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), moduleIdentifier);
	}

	public static void fireOnInterstitialDismissed(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), moduleIdentifier);
	}

	public static void fireOnLeaveApplication(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
	}
}
