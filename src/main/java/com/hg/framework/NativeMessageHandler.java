/*
 * Passes a message, with optional string details and bytes, to a native callback chosen by two int
 * handles; the shorter overloads fill the missing arguments with null.
 */
package com.hg.framework;

/**
 * Delivers messages from the Java side to a callback on the native side of the engine.
 */
public class NativeMessageHandler {
	/**
	 * Native code receives null for both details and data.
	 */
	public static void fireNativeCallback(int callbackObject, int callbackMethod, String message)
	{
		jniFireNativeCallback(callbackObject, callbackMethod, message, null, null);
	}
	
	public static void fireNativeCallback(int callbackObject, int callbackMethod, String message, String[] details)
	{
		jniFireNativeCallback(callbackObject, callbackMethod, message, details, null);
	}
	
	public static void fireNativeCallback(int callbackObject, int callbackMethod, String message, String[] details, byte[] data)
	{
		jniFireNativeCallback(callbackObject, callbackMethod, message, details, data);
	}
	
	private static native void jniFireNativeCallback(int callbackObject, int callbackMethod, String message, String[] details, byte[] data);
}
