/*
 * Stand-in for the engine's sound player callbacks (MediaPlayerListener's native methods): a
 * Robolectric shadow (robolectric.properties) that keeps each call in NativeCalls.
 */
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.hg.framework.MediaPlayerListener")
public class ShadowMediaPlayerListener {
	@Implementation
	protected void nativeOnCompletion(long nativePtr) {
		NativeCalls.add("nativeOnCompletion", nativePtr);
	}

	@Implementation
	protected void nativeOnError(long nativePtr, int what, int extra) {
		NativeCalls.add("nativeOnError", nativePtr, what, extra);
	}
}
