/*
 * Holds named expansion-file backends, created by reflection from a class name and config, and
 * passes lifecycle and check requests to them through the activity's runOnUiThread. Results travel
 * the other way through the two fire methods. Each sends the callback id set by configure plus a
 * method number taken from a private enum's ordinal. init, checkForExpansionFiles and dispose
 * ignore unknown names.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IDialogBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpansionFileManager {

	private static ArrayList backendListeners = new ArrayList();

	private static int nativeCallbackId = 0;

	private static HashMap backends = new HashMap();

	/**
	 * Returns null after printing the stack trace when the class is missing, has no public
	 * (String, HashMap) constructor, or its constructor throws.
	 */
	private static ExpansionFileBackend createBackend(String name, String className, HashMap<String, String> config) {
		ExpansionFileBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (ExpansionFileBackend) constructor.newInstance(name, config);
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
	
	public static void checkForExpansionFiles(String name) {
		final ExpansionFileBackend backend = (ExpansionFileBackend) backends.get(name);
		if (backend != null) {
			// runOnUiThread runs the check at once when already on the UI thread and otherwise
			// queues it, so from another thread it happens after this method returns.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.checkForExpansionFiles();
				}
			});
		}
	}

	public static void configure(int id) {
		nativeCallbackId = id;
	}

	public static boolean create(String name, String className, HashMap<String, String> config) {
		ExpansionFileBackend backend = createBackend(name, className, config);
		if (backend != null) {
			backends.put(name, backend);
			return true;
		}
		return false;
	}

	public static void dispose(String name) {
		// Removal happens now on the caller's thread, so later lookups miss the name even before
		// the backend's dispose runs.
		final ExpansionFileBackend backend = (ExpansionFileBackend) backends.remove(name);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * The ordinals are the method numbers sent: AVAILABLE is 0 and DOWNLOAD_CANCELED is 1, so
	 * reordering the constants changes what is sent.
	 */
	private enum ExpansionFileCallbackMethods {
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE,
		CALLBACK_ON_DOWNLOAD_CANCELED,
	};

	public static void fireOnDownloadCanceled(String name) {
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, ExpansionFileCallbackMethods.CALLBACK_ON_DOWNLOAD_CANCELED.ordinal(), name);
	}

	public static void fireOnExpansionFileAvailable(String name, String path) {
		// The path is delivered as the only parameter; a path p becomes the array {p}.
		NativeMessageHandler.fireNativeCallback(nativeCallbackId, ExpansionFileCallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(), name, new String[]{path});
	}

	public static ArrayList<IDialogBackendListener> getBackendListeners() {
		return backendListeners;
	}

	public static void init(String name) {
		final ExpansionFileBackend backend = (ExpansionFileBackend) backends.get(name);
		if (backend == null) {
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				backend.init();
			}
		});
	}

	public static void registerBackendListener(IDialogBackendListener listener) {
		if (!backendListeners.contains(listener)) {
			backendListeners.add(listener);
		}
	}

	public static void unregisterBackendListener(IDialogBackendListener listener) {
		backendListeners.remove(listener);
	}

}
