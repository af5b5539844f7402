package com.hg.android.cocos2dx.hgutil;

import android.view.View;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

/**
 * Manager class which operates on Backend classes.
 */
public class InterstitialManager {
	
	/** A tag which can be used for logging. */
	public static final String 	TAG = "InterstitialManager";	
	/** Whether the manager writes debug logs. */
	public static boolean enableLogs = false;
	
	/** The different {@link InterstitialBackend}s which are currently live. */
	private static HashMap<String, InterstitialBackend> backends = new HashMap<String, InterstitialBackend>();
	
	/**
	 * Initialize a backend for the given module.
	 * @param backendClassName The name of the class that implements the backend.
	 * @param moduleIdentifier The identifier of the module the backend operates in.
	 * @param backendData The configuration data to pass to the backend.
	 */
	public static void init(String backendClassName, String moduleIdentifier, HashMap<String, String> backendData) {
		// read configuration data only relevant to the manager itself
		enableLogs = Utility.getBooleanProperty(InterstitialTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, true, false);

		// create backend to handle our execution
		InterstitialBackend backend = createBackend(backendClassName);
		if (backend != null) {
			// remember locally and init
			backends.put(moduleIdentifier, backend);
			backend.init(moduleIdentifier, backendData);
		}
	}

	
	/**
	 * Instantiates the backend which manages in which way interstitials are received.
	 * It does not perform any initialization on the backend!
	 */
	private static InterstitialBackend createBackend(String backendClassName) {
		InterstitialBackend result = null;
		try {
			result = (InterstitialBackend) Class.forName(backendClassName).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public static void dispose(String moduleIdentifier) {
		InterstitialBackend backend = backends.remove(moduleIdentifier);
		if (backend != null) {
			backend.dispose();
		}
	}
	
	/**
	 * Called after the initialization of all modules has been completed.
	 * This is useful when two interstitials want to cooperate.
	 */
	public static void postInit(String moduleIdentifier) {
		InterstitialBackend backend = backends.get(moduleIdentifier);
		if (backend != null) {
			backend.postInit();
		}
	}
	
	public static void requestInterstitial(String moduleIdentifier) {
		InterstitialBackend backend = backends.get(moduleIdentifier);
		if (backend != null) {
			backend.requestInterstitial();
		}
	}
	
	public static boolean isInterstitialReady(String moduleIdentifier) {
		InterstitialBackend backend = backends.get(moduleIdentifier);
		return backend != null ? backend.isInterstitialReady() : false;
	}
	
	public static void showInterstitial(String moduleIdentifier) {
		InterstitialBackend backend = backends.get(moduleIdentifier);
		if (backend != null) {
			backend.showInterstitial();
		}
	}

	public static void fireOnInterstitialReceived(String moduleIdentifier) {
		jniFireOnInterstitialReceived(moduleIdentifier);
	}
	
	public static void fireOnInterstitialDismissed(String moduleIdentifier) {
		// the interstitial gets dismissed but does not provide a view to request focus
		// so get the surface view directly and request focus
		final Application application = Application.getInstance();
		final View appView = application.findViewById(R.id.gl_surfaceview);	
		if (appView != null) {
			appView.requestFocus();
		}
		jniFireOnInterstitialDismissed(moduleIdentifier);
	}
	
	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialTypes.InterstitialErrors error) {
		jniFireOnFailedToReceiveInterstitial(moduleIdentifier, error.ordinal());
	}

	public static void fireOnLeaveApplication(String moduleIdentifier) {
		jniFireOnLeaveApplication(moduleIdentifier);
	}
	public static void fireOnPresentInterstitial(String moduleIdentifier) {
		jniFireOnPresentInterstitial(moduleIdentifier);
	}
	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int creditAmount) {
		jniFireOnRewardedInterstitialReceived(moduleIdentifier, creditAmount);
	}
	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int creditAmount) {
		jniFireOnRewardedInterstitialFinished(moduleIdentifier, creditAmount);
	}
	
	// native methods implemented by the wrapping library
	private static native void jniFireOnInterstitialReceived(String moduleIdentifier);
	private static native void jniFireOnInterstitialDismissed(String moduleIdentifier);
	private static native void jniFireOnFailedToReceiveInterstitial(String moduleIdentifier, int errorId);
	private static native void jniFireOnLeaveApplication(String moduleIdentifier);
	private static native void jniFireOnPresentInterstitial(String moduleIdentifier);
	private static native void jniFireOnRewardedInterstitialReceived(String moduleIdentifier, int creditAmount); 
	private static native void jniFireOnRewardedInterstitialFinished(String moduleIdentifier, int creditAmount);
}
