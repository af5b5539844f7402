/*
 * Platform hooks for the framework: startup has no work to do here, and nativeLog passes a log
 * level and a message to a native implementation.
 */
package com.hg.framework;

public class FrameworkWrapperPlatform
{
    public static void startup()
    {
        // nothing to do here
    }

    /**
     * Execute a native logging function
     * 
     * @param level
     * @param message
     */
    public static native void nativeLog(int level, String message);
}
