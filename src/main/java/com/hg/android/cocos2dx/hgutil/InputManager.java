/*
 * Keeps a static map from module identifier to InputBackend. init builds each backend by
 * reflection from a class name, and update and dispose then drive it by the same identifier.
 * Backends send events back through the fire methods, which forward to native code over JNI, and
 * look up ids through the getNative methods. enableLogs is one global flag, so the latest init
 * sets it for every module.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public class InputManager {
    
    public static final String TAG = "InputManager";
    
    public static boolean enableLogs = false;
    
    private static HashMap<String, InputBackend> backends = new HashMap<String, InputBackend>();
    
    /**
     * Builds the named class through its accessible no-argument constructor. A missing class, a
     * failed construction or a class that is not an InputBackend prints a stack trace and returns
     * null.
     */
    private static InputBackend createBackend(String backendType) {
        InputBackend retval = null;
        
        try {
            retval = (InputBackend) Class.forName(backendType).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        
        return retval;
    }
    
    public static void init(String backendType, String moduleIdentifier, HashMap<String, String> config) {
        InputManager.enableLogs = Utility.getBooleanProperty(InputTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, config, true, false);
        
        // A failed creation leaves the map untouched; otherwise the backend is stored under its
        // identifier before its own init runs, replacing any earlier entry for that identifier.
        InputBackend backend = createBackend(backendType);
        if(null != backend) {
            InputManager.backends.put(moduleIdentifier, backend);
            backend.init(moduleIdentifier, config);
        }
    }
    
    public static void dispose(String moduleIdentifier) {
        // Removing first means later update calls with this identifier do nothing; an unknown
        // identifier is ignored.
        InputBackend backend = InputManager.backends.remove(moduleIdentifier);
        if(null != backend) {
            backend.dispose();
        }
    }
    
    /**
     * Backends that poll, such as InputBackendSystem below API 16, track devices only while this
     * keeps being called.
     */
    public static void update(String moduleIdentifier) {
        InputBackend backend = InputManager.backends.get(moduleIdentifier);
        if(null != backend) {
            backend.update();
        }
    }
    
    /**
     * Each public fire method forwards straight to its native counterpart; if no native
     * implementation is linked, the first call throws UnsatisfiedLinkError.
     */
    private static native void jniFireOnAxisChanged(String moduleIdentifier, String deviceId, int axisType, float value);
    public static void fireOnAxisChanged(String moduleIdentifier, String deviceId, int axisType, float value) {
        jniFireOnAxisChanged(moduleIdentifier, deviceId, axisType, value);
    };
    
    private static native void jniFireOnButtonPressed(String moduleIdentifier, String deviceId, int keyCode, int mappedCode);
    public static void fireOnButtonPressed(String moduleIdentifier, String deviceId, int keyCode, int mappedCode) {
        jniFireOnButtonPressed(moduleIdentifier, deviceId, keyCode, mappedCode);
    }
    
    private static native void jniFireOnButtonReleased(String moduleIdentifier, String deviceId, int keyCode, int mappedCode);
    public static void fireOnButtonReleased(String moduleIdentifier, String deviceId, int keyCode, int mappedCode) {
        jniFireOnButtonReleased(moduleIdentifier, deviceId, keyCode, mappedCode);
    }
    
    private static native void jniFireOnDeviceConnected(String moduleIdentifier, String deviceId, String deviceName, String deviceVendorId, String deviceProductId);
    public static void fireOnDeviceConnected(String moduleIdentifier, String deviceId, String deviceName, String deviceVendorId, String deviceProductId) {
        jniFireOnDeviceConnected(moduleIdentifier, deviceId, deviceName, deviceVendorId, deviceProductId);
    }
    
    private static native void jniFireOnDeviceDisconnected(String moduleIdentifier, String deviceId);
    public static void fireOnDeviceDisconnected(String moduleIdentifier, String deviceId) {
        jniFireOnDeviceDisconnected(moduleIdentifier, deviceId);
    }
    
    private static native void jniResetKeys(String moduleIdentifier);
    public static void resetKeys(String moduleIdentifier) {
        jniResetKeys(moduleIdentifier);
    }
    
    /**
     * Used by InputBackendSystem when the platform gives no vendor or product id; the device name
     * and its position among devices with the same name select the entry.
     */
    private static native String jniGetNativeVendorId(String moduleIdentifier, String deviceName, int deviceIndex);
    public static String getNativeVendorId(String moduleIdentifier, String deviceName, int deviceIndex) {
        return jniGetNativeVendorId(moduleIdentifier, deviceName, deviceIndex);
    }
    
    private static native String jniGetNativeProductId(String moduleIdentifier, String deviceName, int deviceIndex);
    public static String getNativeProductId(String moduleIdentifier, String deviceName, int deviceIndex) {
        return jniGetNativeProductId(moduleIdentifier, deviceName, deviceIndex);
    }
    
}
