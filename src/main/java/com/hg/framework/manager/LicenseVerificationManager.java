/*
 * Registers named license verification backends built by reflection and runs their init and
 * dispose through the activity's runOnUiThread. Success travels back through
 * fireOnLicenseVerified, which sends the callback id stored by configure, method number 0 and the
 * backend's name.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.ILicenseVerificationBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class LicenseVerificationManager {
	
	public enum CallbackMethods {
		CALLBACK_ON_LICENSE_VERIFIED,
	};

	/**
	 * Kept free of duplicates by registerBackendListener; getBackendListeners returns this same
	 * list, so changes made through it change the registry.
	 */
	private static ArrayList backendListeners = new ArrayList();
	
	private static int nativeCallbackId = 0;
	
	private static HashMap backends = new HashMap();
	
	/**
	 * Returns null, after printing a stack trace, whenever the class cannot be loaded or
	 * constructed with (String, HashMap).
	 */
	private static LicenseVerificationBackend createBackend(String name, String className, HashMap<String, String> config){
		LicenseVerificationBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (LicenseVerificationBackend) constructor.newInstance(name, config);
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

	public static void configure(int id){
		nativeCallbackId = id;
	}
	
	/**
	 * Returns false and stores nothing when construction fails; a repeated name replaces the
	 * earlier backend without disposing it.
	 */
	public static boolean create(String name, String className, HashMap<String, String> config){
		LicenseVerificationBackend backend = createBackend(name, className, config);
		if(backend != null){
			backends.put(name, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(String name){
		// Taking the backend out first means a second dispose for the same name finds nothing and
		// schedules nothing.
		final LicenseVerificationBackend backend = (LicenseVerificationBackend) backends.remove(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.dispose(); 
				}
			});
		}
	}

	public static void fireOnLicenseVerified(String name) {
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_ON_LICENSE_VERIFIED.ordinal(), name);
	}
	
	public static ArrayList<ILicenseVerificationBackendListener> getBackendListeners(){
		return backendListeners;
	}
	
	/**
	 * Callers must create the name first, because the lookup result goes into the Runnable
	 * unchecked.
	 */
	public static void init(String name){
		final LicenseVerificationBackend backend = (LicenseVerificationBackend) backends.get(name);
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				backend.init(); 
			}
		});
	}
	
	public static void registerBackendListener(ILicenseVerificationBackendListener listener){
		if(!backendListeners.contains(listener)){
			backendListeners.add(listener);
		}
	}
	
	public static void unregisterBackendListener(ILicenseVerificationBackendListener listener){
		backendListeners.remove(listener);
	}
	
}
