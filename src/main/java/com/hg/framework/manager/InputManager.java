/*
 * Keeps named input backends, created by reflection and driven through init, update and dispose,
 * and relays device events from them into native code. Unlike the other managers, events do not go
 * through NativeMessageHandler or a callback id. Each fire method calls a matching JNI entry point
 * on the caller's thread and passes its arguments unchanged. init and dispose go through the
 * activity's runOnUiThread, while update runs synchronously.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InputManager {
	
	private static int nativeCallbackId = 0;
	
	private static HashMap backends = new HashMap();

	/**
	 * Any caught reflective failure is printed and becomes null, which create reports as false
	 * without touching the registry.
	 */
	private static InputBackend createBackend(String name, String className, HashMap<String, String> config){
		InputBackend backend = null;
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] signature = { String.class, HashMap.class };
			Constructor<?> constructor = clazz.getConstructor(signature);
			backend = (InputBackend) constructor.newInstance(name, config);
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
		InputBackend backend = createBackend(name, className, config);
		if(backend != null){
			backends.put(name, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(String name){
		// The entry is removed before dispose runs, so a later update for this name finds nothing
		// and does nothing.
		final InputBackend backend = (InputBackend) backends.remove(name);
		if(backend != null){
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose(); 
				}
			});
		}
	}
	
	/**
	 * This is a native lookup; getNativeProductId passes its three arguments to it in order.
	 */
	private static native String jniGetNativeProductId(String uniqueDeviceId, String name, int productId);
	
	/**
	 * Every fire method runs on the calling thread and returns only when the native call returns.
	 */
	public static void fireOnAxisChanged(String name, String uniqueDeviceId, int axisId, float value){
		jniFireOnAxisChanged(name, uniqueDeviceId, axisId, value);
	}
	
	public static void fireOnButtonPressed(String name, String uniqueDeviceId, int keyCode, int mappingIndex){
		jniFireOnButtonPressed(name, uniqueDeviceId, keyCode, mappingIndex);
	}
	
	public static void fireOnButtonReleased(String name, String uniqueDeviceId, int keyCode, int mappingIndex){
		jniFireOnButtonReleased(name, uniqueDeviceId, keyCode, mappingIndex);
	}

	public static void fireOnDeviceConnected(String name, String uniqueDeviceId, String systemDescription, String productId, String vendorId){
		jniFireOnDeviceConnected(name, uniqueDeviceId, systemDescription, productId, vendorId);
	}
	
	public static void fireOnDeviceDisconnected(String name, String uniqueDeviceId){
		jniFireOnDeviceDisconnected(name, uniqueDeviceId);
	}
	
	public static void fireOnPauseButtonPressed(String name, String uniqueDeviceId){
		jniFireOnPauseButtonPressed(name, uniqueDeviceId);
	}
	
	public static void fireOnResetKeys(String name, String uniqueDeviceId){
		jniFireOnResetKeys(name, uniqueDeviceId);
	}
	
	/**
	 * Returns whatever string the native lookup gives back, with no conversion on this side.
	 */
	public static String getNativeProductId(String name, String manufacturer, int productId){
		return jniGetNativeProductId(name, manufacturer, productId);
	}

	private static native String jniGetNativeVendorId(String uniqueDeviceId, String name, int vendorId);
	
	/**
	 * These are native event entry points; calling one before the library that provides it is
	 * loaded throws UnsatisfiedLinkError.
	 */
	public static native void jniFireOnAxisChanged(String name, String uniqueDeviceId, int axisId, float value);
	
	public static native void jniFireOnButtonPressed(String name, String uniqueDeviceId, int keyCode, int mappingIndex);
	
	public static native void jniFireOnButtonReleased(String name, String uniqueDeviceId, int keyCode, int mappingIndex);
	
	public static native void jniFireOnDeviceConnected(String name, String uniqueDeviceId, String systemDescription, String productId, String vendorId);
	
	public static native void jniFireOnDeviceDisconnected(String name, String uniqueDeviceId);
	
	public static native void jniFireOnPauseButtonPressed(String name, String uniqueDeviceId);
	
	public static native void jniFireOnResetKeys(String name, String uniqueDeviceId);
	
	public static String getNativeVendorId(String name, String manufacturer, int vendorId){
		return jniGetNativeVendorId(name, manufacturer, vendorId);
	}
	
	/**
	 * An unknown name is ignored.
	 */
	public static void init(String name){
		final InputBackend backend = (InputBackend) backends.get(name);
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
	 * Runs synchronously on the caller's thread, unlike init and dispose; an unknown name is
	 * ignored.
	 */
	public static void update(String name){
		final InputBackend backend = (InputBackend) backends.get(name);
		if(backend != null){
			backend.update();
		}
	}
	
}
