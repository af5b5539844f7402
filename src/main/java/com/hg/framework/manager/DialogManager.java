/*
 * Keeps a static registry of dialog backends keyed by name, each built by reflection from a class
 * name and a config map through create. Later calls find the backend by name. Queries run on the
 * calling thread and return false for unknown names, while init, button forwarding and dispose go
 * through the activity's runOnUiThread. Button presses flow back through fireOnDialogButtonPressed
 * to the native callback id stored by configure. A name must be created before init, and dispose
 * takes it out of the registry at once even though the backend's own dispose runs later.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IDialogBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class DialogManager {

	/**
	 * Kept free of duplicates by registerBackendListener; getBackendListeners hands out this list
	 * itself, not a copy.
	 */
	private static ArrayList backendListeners = new ArrayList();
	
	/**
	 * Sent with every fireNativeCallback call; it stays 0 until configure is called.
	 */
	private static int nativeCallbackId = 0;
	
	private static HashMap backends = new HashMap();
	
	public enum CallbackMethods {
		CALLBACK_ON_DIALOG_BUTTON_PRESSED,
	};
	
	/**
	 * Needs a public constructor taking (String, HashMap). Any caught reflective failure,
	 * including an exception thrown inside that constructor, is printed and yields null.
	 */
	private static DialogBackend createBackend(String name, String className, HashMap<String, String> config){
		DialogBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (DialogBackend) constructor.newInstance(name, config);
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
	
	public static boolean checkShowDialog(String name, int type){
		DialogBackend backend = (DialogBackend) backends.get(name);
		if(backend != null){
			// The int indexes DialogRequestType, so only 0..2 are valid. For example, 2 selects
			// DIALOG_REQUEST_TYPE_FORCED and 3 throws ArrayIndexOutOfBoundsException.
			return backend.checkShowDialog(DialogRequestType.values()[type]);
		}
		return false;
	}
	
	public static void configure(int id){
		nativeCallbackId = id;
	}
	
	public static boolean create(String name, String className, HashMap<String, String> config){
		DialogBackend backend = createBackend(name, className, config);
		if(backend != null){
			// An existing entry under the same name is replaced without its dispose being called.
			backends.put(name, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(String name){
		final DialogBackend backend = (DialogBackend) backends.remove(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose(); 
				}
			});
		}
	}
	
	public static void fireOnDialogButtonPressed(String name, int buttonId){
		String[] parameters = new String[1];
		parameters[0] = String.valueOf(buttonId);
		// The ordinal of the single constant gives method number 0, and the button id goes out as
		// one decimal string; for example, 4 becomes {"4"}.
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(), name, parameters);
	}
	
	public static ArrayList<IDialogBackendListener> getBackendListeners(){
		return backendListeners;
	}
	
	public static void init(String name){
		final DialogBackend backend = (DialogBackend) backends.get(name);
		if(backend == null){
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				backend.init(); 
			}
		});
	}
	
	public static void registerBackendListener(IDialogBackendListener listener){
		if(!backendListeners.contains(listener)){
			backendListeners.add(listener);
		}
	}
	
	public static boolean requestDialog(String name, int type){
		DialogBackend backend = (DialogBackend) backends.get(name);
		if(backend != null){
			return backend.requestDialog(DialogRequestType.values()[type]);
		}
		return false;
	}
	
	public static void sendDialogButtonPressed(String name, final int buttonId){
		final DialogBackend backend = (DialogBackend) backends.get(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() { 
					backend.sendDialogButtonPressed(buttonId); 
				}
			});
		}
	}
	
	public static void unregisterBackendListener(IDialogBackendListener listener){
		backendListeners.remove(listener);
	}
	
}
