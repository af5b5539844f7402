/*
 * Holds config key names; this key turns on debug logging in InputManager.init.
 */
package com.hg.android.cocos2dx.hgutil;

public class InputTypes {
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "inputmanager.debug.logs";
}
