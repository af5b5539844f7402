/*
 * Stand-in for the engine's native log (FrameworkWrapperPlatform.nativeLog): a Robolectric shadow
 * (robolectric.properties) that keeps each line in NativeCalls and prints it.
 */
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.hg.framework.FrameworkWrapperPlatform")
public class ShadowFrameworkWrapperPlatform {
	@Implementation
	protected static void nativeLog(int level, String message) {
		NativeCalls.add("nativeLog", level, message);
		System.out.println("native log " + level + ": " + message);
	}
}
