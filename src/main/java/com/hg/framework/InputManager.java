/*
 * Static registry of input backends keyed by module identifier, plus static bridge methods that
 * pass backend events to native code. create builds a backend by reflection, init and dispose post
 * work to the activity's UI thread, and update calls the backend directly on the caller's thread.
 * Each fire method and each vendor or product lookup delegates to one JNI function with the same
 * arguments.
 */
package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InputManager {
	
	/**
	 * Holds at most one backend per module identifier; a second create with the same identifier
	 * replaces the first entry.
	 */
	private static HashMap<String, InputBackend>		sBackends = new HashMap<String, InputBackend>();
	private static int 									sCallbackObject = 0;
	
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns true only when reflection produced an instance, which is then stored under
	 * moduleIdentifier.
	 */
	public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		boolean result = false;
		InputBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}
	
	public static void init(String moduleIdentifier) {
		// The lookup happens now, but the backend's init runs later on the UI thread.
		final InputBackend backend = sBackends.get(moduleIdentifier);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				backend.init();
			}
		});
	}
	
	public static void dispose(String moduleIdentifier) {
		// The entry is removed before the posted dispose runs, so update calls made after this
		// find no backend.
		final InputBackend backend = sBackends.remove(moduleIdentifier);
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
	
	/**
	 * Not posted to the UI thread. For InputBackendSystem, this polls devices and fires connect
	 * and disconnect events synchronously on the calling thread.
	 */
	public static void update(String moduleIdentifier) {
		InputBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			backend.update();
		}
	}
	
	/**
	 * The named class needs a public (String, HashMap) constructor. Any reflection failure,
	 * including an exception thrown by that constructor, is printed and yields null.
	 */
	private static InputBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		InputBackend result = null;
		try {
			Class<? extends InputBackend> cls = (Class<? extends InputBackend>) Class.forName(moduleClass);
			Constructor<? extends InputBackend> ctor = cls.getConstructor(String.class, HashMap.class);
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
	
	/**
	 * Each fire method calls the matching native function with the same arguments and adds no
	 * logic of its own.
	 */
	public static void fireOnDeviceConnected(String moduleIdentifier, String deviceIdentifier, String deviceName, String vendorId, String productId) {
		jniFireOnDeviceConnected(moduleIdentifier, deviceIdentifier, deviceName, vendorId, productId);
	}

	public static void fireOnDeviceDisconnected(String moduleIdentifier, String deviceIdentifier) {
		jniFireOnDeviceDisconnected(moduleIdentifier, deviceIdentifier);
	}

	public static void fireOnButtonPressed(String moduleIdentifier, String deviceIdentifier, int buttonIdentifier, int keyCode) {
		jniFireOnButtonPressed(moduleIdentifier, deviceIdentifier, buttonIdentifier, keyCode);
	}

	public static void fireOnButtonReleased(String moduleIdentifier, String deviceIdentifier, int buttonIdentifier, int keyCode) {
		jniFireOnButtonReleased(moduleIdentifier, deviceIdentifier, buttonIdentifier, keyCode);
	}

	public static void fireOnAxisChanged(String moduleIdentifier, String deviceIdentifier, int axisIdentifier, float newValue) {
		jniFireOnAxisChanged(moduleIdentifier, deviceIdentifier, axisIdentifier, newValue);
	}

	/**
	 * InputBackendSystem sends this once per known device when the activity pauses.
	 */
	public static void fireOnResetKeys(String moduleIdentifier, String deviceIdentifier) {
		jniFireOnResetKeys(moduleIdentifier, deviceIdentifier);
	}

	public static void fireOnPauseButtonPressed(String moduleIdentifier, String deviceIdentifier) {
		jniFireOnPauseButtonPressed(moduleIdentifier, deviceIdentifier);
	}

	/**
	 * Returns the string produced by native code. InputBackendSystem calls this when the device
	 * cannot report its own ids, passing the device's index among same-named devices.
	 */
	public static String getNativeVendorId(String moduleIdentifier, String deviceName, int deviceIndex) {
		return jniGetNativeVendorId(moduleIdentifier, deviceName, deviceIndex);
	}

	public static String getNativeProductId(String moduleIdentifier, String deviceName, int deviceIndex) {
		return jniGetNativeProductId(moduleIdentifier, deviceName, deviceIndex);
	}
	
	// --------------------------------------------------------------------
	// NDK native functions
	// --------------------------------------------------------------------
	
	public static native void jniFireOnDeviceConnected(String moduleIdentifier, String deviceIdentifier, String deviceName, String vendorId, String productId);

	public static native void jniFireOnDeviceDisconnected(String moduleIdentifier, String deviceIdentifier);

	public static native void jniFireOnButtonPressed(String moduleIdentifier, String deviceIdentifier, int buttonIdentifier, int keyCode);

	public static native void jniFireOnButtonReleased(String moduleIdentifier, String deviceIdentifier, int buttonIdentifier, int keyCode);

	public static native void jniFireOnAxisChanged(String moduleIdentifier, String deviceIdentifier, int axisIdentifier, float newValue);

	public static native void jniFireOnResetKeys(String moduleIdentifier, String deviceIdentifier);

	public static native void jniFireOnPauseButtonPressed(String moduleIdentifier, String deviceIdentifier);

	/**
	 * The two lookup functions are private and are reached only through getNativeVendorId and
	 * getNativeProductId, while the event functions are public.
	 */
	private static native String jniGetNativeVendorId(String moduleIdentifier, String deviceName, int deviceIndex);

	private static native String jniGetNativeProductId(String moduleIdentifier, String deviceName, int deviceIndex);

}
