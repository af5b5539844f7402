/*
 * Manages named interstitial backends created by reflection and ties their start-up to consent.
 * init only schedules the backend's init when getGDPRConsent(false) returns more than 1, and
 * onConsentChanged either disposes every backend or runs init for each. Requests and shows go
 * through the activity's runOnUiThread and are skipped for unknown names, while readiness is
 * checked on the calling thread. Backends report back through the fire methods, which send the
 * callback id from configure, a CallbackMethods ordinal and, for some events, one string
 * parameter.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IInterstitialBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class InterstitialManager {
	
	public static enum InterstitialRequestStatus{
		INTERSTITIAL_REQUESTED,
		INTERSTITIAL_AVAILABLE,
		INTERSTITIAL_FAILED,
	}
	/**
	 * Errors travel as their ordinal in decimal text, so INTERSTITIAL_ERROR_NO_FILL is sent as "1"
	 * and INTERSTITIAL_ERROR_UNKNOWN as "6"; the order of the constants must stay fixed.
	 */
	public static enum InterstitialErrors{
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED,
		INTERSTITIAL_ERROR_INITIALIZE_FAILED,
		INTERSTITIAL_ERROR_ALREADY_SHOWING,
		INTERSTITIAL_ERROR_UNKNOWN,
	}
	/**
	 * Each constant's ordinal is the method number sent with the callback, from 0 for
	 * DEFAULT_INTERSTITIAL_RECEIVED to 6 for LEAVE_APPLICATION.
	 */
	public static enum CallbackMethods {
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION;		
	};
	
	private static ArrayList backendListeners = new ArrayList();
	
	private static int nativeCallbackId = 0;
	
	private static HashMap backends = new HashMap();

	private static InterstitialBackend createBackend(String name, String className, HashMap<String, String> config){
		InterstitialBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (InterstitialBackend) constructor.newInstance(name, config);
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
	
	private static void disposeAll(){
		// Iterates over a copy of the keys because dispose removes entries from backends; walking
		// keySet directly would throw ConcurrentModificationException.
		Iterator it = new HashSet(backends.keySet()).iterator();
		while(it.hasNext()){
			String name = (String) it.next();
			dispose(name);
		}
	}
	
	private static void initAll(){
		// Direct iteration works here because init only reads the map; each call still repeats the
		// consent check in init.
		Iterator it = backends.keySet().iterator();
		while(it.hasNext()){
			String name = (String) it.next();
			init(name);
		}
	}
	
	public static void configure(int id){
		nativeCallbackId = id;
	}
	
	public static boolean create(String name, String className, HashMap<String, String> config){
		InterstitialBackend backend = createBackend(name, className, config);
		if(backend != null){
			backends.put(name, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(String name){
		// Removed at once on the caller's thread, so isInterstitialReady for this name returns
		// false even before dispose has run.
		final InterstitialBackend backend = (InterstitialBackend) backends.remove(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.dispose(); 
				}
			});
		}
	}
	
	public static void fireOnFailedToReceiveInterstitial(String name, InterstitialErrors error){
		String[] params = new String[1];
		params[0] = String.valueOf(error.ordinal());
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), name, params);
	}
	
	public static void fireOnInterstitialDismissed(String name){
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), name);
	}
	
	public static void fireOnInterstitialReceived(String name){
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), name);
	}
	
	public static void fireOnLeaveApplication(String name){
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), name);
	}
	
	public static void fireOnPresentInterstitial(String name){
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), name);
	}
	
	public static void fireOnRewardedInterstitialFinished(String name, int rewardAmount){
		String[] params = new String[1];
		params[0] = String.valueOf(rewardAmount);
		// For example, a reward of 25 goes out as {"25"} under method number 2.
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), name, params);
	}
	
	/**
	 * As with the finished event, every reward value is passed on, including 0 or a negative one,
	 * under method number 1.
	 */
	public static void fireOnRewardedInterstitialReceived(String name, int reward){
		String[] params = new String[1];
		params[0] = String.valueOf(reward);
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), name, params);
	}

	public static ArrayList<IInterstitialBackendListener> getBackendListeners(){
		return backendListeners;
	}

	public static void init(String name){
		// The consent value is only compared with 1. At 1 or below the call does nothing, and the
		// backend stays uninitialised.
		if ( FrameworkWrapper.getGDPRConsent(false) > 1 ) {
			final InterstitialBackend backend = (InterstitialBackend) backends.get(name);
			if (backend == null) {
				return;
			}
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.init(); 
				}
			});
		}
	}
	
	public static boolean isInterstitialReady(String name){
		InterstitialBackend backend = (InterstitialBackend) backends.get(name);
		if(backend != null){
			return backend.isInterstitialReady();
		}
		return false;
	}
	
	/**
	 * A negative status disposes and unregisters every backend, a positive one calls init for
	 * each, and 0 changes nothing. A positive status still initialises nothing unless
	 * getGDPRConsent(false) also returns more than 1; for example, status 1 with consent 1 leaves
	 * the backends as they were. After a negative status the registry is empty, so a later
	 * positive status has no names to init until create is called again.
	 */
	public static void onConsentChanged(int consentStatus) {
		if ( consentStatus < 0 ) {
			disposeAll();
		} else if( consentStatus > 0 ){
			initAll();
		}
	}
	
	public static void registerBackendListener(IInterstitialBackendListener listener){
		if(!backendListeners.contains(listener)){
			backendListeners.add(listener);
		}
	}

	public static void requestInterstitial(String name){
		final InterstitialBackend backend = (InterstitialBackend) backends.get(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.requestInterstitial(); 
				}
			});
		}
	}
	
	public static void showInterstitial(String name){
		final InterstitialBackend backend = (InterstitialBackend) backends.get(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.showInterstitial(); 
				}
			});
		}
	}
	
	public static void unregisterBackendListener(IInterstitialBackendListener listener){
		backendListeners.remove(listener);
	}
	
}
