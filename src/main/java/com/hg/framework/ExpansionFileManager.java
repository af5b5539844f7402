/*
 * Keeps a static registry of expansion-file backends keyed by module identifier, and builds each
 * backend by reflection from a class name. Init, dispose and check requests go to the matching
 * backend on the activity's UI thread. A backend reports a found file through
 * fireOnExpansionFileAvailable, which sends the path to the callback object set by configure. Call
 * create before the other methods, since a call with an unknown identifier does nothing.
 */
package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ExpansionFileManager {

	/**
	 * Constants are sent by ordinal, so their order is part of the native contract; inserting a
	 * constant before this one changes the number that is sent.
	 */
	private enum CallbackMethods {
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE,
	}
	
	private static HashMap<String, ExpansionFileBackend>	sBackends = new HashMap<String, ExpansionFileBackend>();
	/**
	 * Handle passed to NativeMessageHandler with every callback; it stays 0 until configure runs.
	 */
	private static int 										sCallbackObject = 0;
	
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false when reflection fails. On success, the map's put replaces any earlier backend
	 * stored under the same identifier.
	 */
	public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		boolean result = false;
		ExpansionFileBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}
	
	public static void init(String moduleIdentifier) {
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void dispose(String moduleIdentifier) {
		// The entry is removed at once, so later calls with this identifier find nothing even
		// before the posted dispose has run.
		final ExpansionFileBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void checkForExpansionFiles(String moduleId) {
		final ExpansionFileBackend backend = sBackends.get(moduleId);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.checkForExpansionFiles();
				}
			});
		}
	}
	
	/**
	 * The named class needs a public constructor taking (String, HashMap). Any reflection failure,
	 * including an exception thrown by that constructor, is printed and yields null.
	 */
	private static ExpansionFileBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		ExpansionFileBackend result = null;
		try {
			Class<? extends ExpansionFileBackend> cls = (Class<? extends ExpansionFileBackend>) Class.forName(moduleClass);
			Constructor<? extends ExpansionFileBackend> ctor = cls.getConstructor(String.class, HashMap.class);
			result = ctor.newInstance(moduleIdentifier, backendData);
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
	
	public static void fireOnExpansionFileAvailable(String moduleId, String path) {
		// The native side receives the enum ordinal as the method selector and the single path
		// wrapped in a one-element string array.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(), moduleId, new String[] {path});
	}

}
