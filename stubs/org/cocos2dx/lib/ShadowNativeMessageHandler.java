/*
 * Stand-in for the engine's native side of com.hg.framework.NativeMessageHandler: a Robolectric
 * shadow (robolectric.properties) that keeps each callback in NativeCalls.
 */
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.hg.framework.NativeMessageHandler")
public class ShadowNativeMessageHandler {
	@Implementation
	protected static void jniFireNativeCallback(int callbackObject, int callbackMethod, String message, String[] details, byte[] data) {
		NativeCalls.add("fireNativeCallback", callbackObject, callbackMethod, message, details, data);
	}
}
