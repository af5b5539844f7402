package com.hg.android.cocos2dx.hgutil;

/**
 * Delivers messages from the Java side to a callback on the native side of the engine.
 */
public class NativeMessageHandler {
	public static void fireNativeCallback(String callbackKey, String callbackName, String message, String[] details)
	{
		jniFireNativeCallback(callbackKey, callbackName, message, details, null);
	}
	
	public static void fireNativeCallback(String callbackKey, String callbackName, String message, String[] details, byte[] data)
	{
		jniFireNativeCallback(callbackKey, callbackName, message, details, data);
	}
	
	private static native void jniFireNativeCallback(String callbackKey, String callbackName, String message, String[] details, byte[] data);
}
