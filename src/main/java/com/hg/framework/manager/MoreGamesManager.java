/*
 * Holds named more-games backends created by reflection and routes display, init and dispose
 * through the activity's runOnUiThread, skipping display and dispose for unknown names. A
 * play-button click comes back through fireOnPlayButtonClicked, which passes the configured
 * callback id, method number 0 and the backend name to NativeMessageHandler.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IMoreGamesBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class MoreGamesManager {
	
	/**
	 * Each constant's ordinal is the method number sent; the only constant maps to 0.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_PLAY_BUTTON_CLICKED,
	};

	private static ArrayList backendListeners = new ArrayList();
	
	/**
	 * Stays zero until configure runs, so earlier fire calls go out with id 0.
	 */
	private static int nativeCallbackId = 0;
	
	private static HashMap backends = new HashMap();
	
	/**
	 * Any of the six caught reflection failures prints a stack trace and yields null instead of
	 * throwing.
	 */
	private static MoreGamesBackend createBackend(String name, String className, HashMap<String, String> config){
		MoreGamesBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (MoreGamesBackend) constructor.newInstance(name, config);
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
	
	public static boolean create(String name, String className, HashMap<String, String> config){
		MoreGamesBackend backend = createBackend(name, className, config);
		if(backend != null){
			backends.put(name, backend);
			return true;
		}
		return false;
	}
	
	public static void displayMoreGames(String name){
		final MoreGamesBackend backend = (MoreGamesBackend) backends.get(name);
		if(backend != null){
			// runOnUiThread runs this at once on the UI thread and otherwise queues it, so from
			// another thread the view opens after this method returns.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.displayMoreGames(); 
				}
			});
		}
	}
	
	public static void dispose(String name){
		// The registry entry goes now; the backend's own cleanup follows when the UI thread runs
		// the Runnable.
		final MoreGamesBackend backend = (MoreGamesBackend) backends.remove(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.dispose(); 
				}
			});
		}
	}

	public static void fireOnPlayButtonClicked(String name) {
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), name);
	}
	
	public static ArrayList<IMoreGamesBackendListener> getBackendListeners(){
		return backendListeners;
	}
	
	public static void init(String name){
		final MoreGamesBackend backend = (MoreGamesBackend) backends.get(name);
		if (backend == null) {
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				backend.init(); 
			}
		});
	}
	
	/**
	 * contains uses equals, so a listener equal to one already held is not added twice.
	 */
	public static void registerBackendListener(IMoreGamesBackendListener listener){
		if(!backendListeners.contains(listener)){
			backendListeners.add(listener);
		}
	}
	
	public static void unregisterBackendListener(IMoreGamesBackendListener listener){
		backendListeners.remove(listener);
	}
	
}
