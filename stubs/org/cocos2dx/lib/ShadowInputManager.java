/*
 * Stand-in for the engine's game-controller input (manager.InputManager's native methods): a
 * Robolectric shadow (robolectric.properties) that keeps each call in NativeCalls. The id lookups
 * hand the device's own id back, as the engine does for a device it has no mapping for.
 */
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.hg.framework.manager.InputManager")
public class ShadowInputManager {
	@Implementation
	protected static String jniGetNativeProductId(String uniqueDeviceId, String name, int productId) {
		NativeCalls.add("jniGetNativeProductId", uniqueDeviceId, name, productId);
		return String.valueOf(productId);
	}

	@Implementation
	protected static String jniGetNativeVendorId(String uniqueDeviceId, String name, int vendorId) {
		NativeCalls.add("jniGetNativeVendorId", uniqueDeviceId, name, vendorId);
		return String.valueOf(vendorId);
	}

	@Implementation
	protected static void jniFireOnAxisChanged(String name, String uniqueDeviceId, int axisId, float value) {
		NativeCalls.add("jniFireOnAxisChanged", name, uniqueDeviceId, axisId, value);
	}

	@Implementation
	protected static void jniFireOnButtonPressed(String name, String uniqueDeviceId, int keyCode, int mappingIndex) {
		NativeCalls.add("jniFireOnButtonPressed", name, uniqueDeviceId, keyCode, mappingIndex);
	}

	@Implementation
	protected static void jniFireOnButtonReleased(String name, String uniqueDeviceId, int keyCode, int mappingIndex) {
		NativeCalls.add("jniFireOnButtonReleased", name, uniqueDeviceId, keyCode, mappingIndex);
	}

	@Implementation
	protected static void jniFireOnDeviceConnected(String name, String uniqueDeviceId, String systemDescription, String productId, String vendorId) {
		NativeCalls.add("jniFireOnDeviceConnected", name, uniqueDeviceId, systemDescription, productId, vendorId);
	}

	@Implementation
	protected static void jniFireOnDeviceDisconnected(String name, String uniqueDeviceId) {
		NativeCalls.add("jniFireOnDeviceDisconnected", name, uniqueDeviceId);
	}

	@Implementation
	protected static void jniFireOnPauseButtonPressed(String name, String uniqueDeviceId) {
		NativeCalls.add("jniFireOnPauseButtonPressed", name, uniqueDeviceId);
	}

	@Implementation
	protected static void jniFireOnResetKeys(String name, String uniqueDeviceId) {
		NativeCalls.add("jniFireOnResetKeys", name, uniqueDeviceId);
	}
}
