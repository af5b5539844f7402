/*
 * Passes Android gamepad and joystick input on to native code through InputManager, tagging every
 * event with one module identifier. init creates the caches and, on API 16 and above, registers a
 * device listener on the UI thread that reports joystick-class devices already attached and those
 * that arrive or leave later. Below API 16, update() polls the device list on each call instead.
 * Connects and disconnects are staged in mDevicesToAdd and mDevicesToRemove, and syncDevices folds
 * them into mKnownDevices. Key and generic motion events arrive through PluginRegistry, and axis
 * values are reported only when they change. init must run before anything else, and dispose
 * undoes the registrations.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class InputBackendSystem implements IActivityLifecycleListener, IInputListener, InputBackend {
    /**
     * Set by init and passed with every event so the native side can tell which module sent it.
     */
    private String mModuleIdentifier = null;
    
    /**
     * Device ids already reported as connected. Only syncDevices changes this list, so it stays
     * stable while a scan or callback is staging changes.
     */
    private ArrayList<Integer> mKnownDevices;
    
    // Last reported value per axis id for each device, so axis changes are only fired when a value differs
    private float[] mAxisCache;
    /**
     * Per-device last axis values, created on a device's first move event; each array is as long
     * as mAxisCache (25 slots).
     */
    private HashMap<Integer, float[]> mDeviceAxisCache = new HashMap<Integer, float[]>();
    
    private android.hardware.input.InputManager.InputDeviceListener mDeviceListener = null;
    
    /**
     * Staging lists: detection and removal write here, and syncDevices applies them to
     * mKnownDevices.
     */
    private ArrayList<Integer> mDevicesToAdd;
    private ArrayList<Integer> mDevicesToRemove;
    
    /**
     * True makes update() poll the device list; init clears it on API 16 and above, where the
     * device listener does the tracking instead.
     */
    private boolean updateRequired = true;
    
    public InputBackendSystem() {
        super();
    }
    
    @SuppressLint("NewApi")
    private String getProductId(InputDevice device) {
        int deviceIndex = 0;
        int[] deviceIds = InputDevice.getDeviceIds();
        String deviceName = device.getName();
        for(int i=0; i<deviceIds.length; i++) {
            InputDevice testDevice = InputDevice.getDevice(deviceIds[i]);
            if(device.getId() > testDevice.getId() && deviceName.equals(testDevice.getName())) {
                deviceIndex++;
            }
        }
        return InputManager.getNativeProductId(this.mModuleIdentifier, deviceName, deviceIndex);
    }

    @SuppressLint("NewApi")
    private String getVendorId(InputDevice device) {
        int deviceIndex = 0;
        int[] deviceIds = InputDevice.getDeviceIds();
        String deviceName = device.getName();
        for(int i=0; i<deviceIds.length; i++) {
            InputDevice testDevice = InputDevice.getDevice(deviceIds[i]);
            if(device.getId() > testDevice.getId() && deviceName.equals(testDevice.getName())) {
                deviceIndex++;
            }
        }
        return InputManager.getNativeVendorId(this.mModuleIdentifier, deviceName, deviceIndex);
    }
    
    @SuppressLint("NewApi")
    private boolean onDeviceDetected(InputDevice device) {
        if(device == null) {
            return false;
        }
        int deviceId = device.getId();
        if(!this.mKnownDevices.contains(deviceId) && device!=null && (device.getSources()&InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            String externalId = String.valueOf(deviceId);
            
            String vendorId = "";
            String productId = "";
            // InputDevice has vendor and product ids from API 19; they are written as lowercase
            // hex padded to four digits, so vendor 0x45e becomes "045e".
            if(android.os.Build.VERSION.SDK_INT >= 19) {
               vendorId = Integer.toHexString(device.getVendorId());
               while(vendorId.length() < 4) {
                   vendorId = "0" + vendorId;
               }
               productId = Integer.toHexString(device.getProductId());
               while(productId.length() < 4) {
                   productId = "0" + productId;
               }
            }
            // A hex string is never empty, so this native lookup by name only runs below API 19.
            if(vendorId.length() == 0 || productId.length() == 0) {
                vendorId = getVendorId(device);
                productId = getProductId(device);
            }
            
            // Staged rather than added to mKnownDevices directly, so update() can still walk the
            // earlier known list after detection.
            this.mDevicesToAdd.add(deviceId);
            InputManager.fireOnDeviceConnected(this.mModuleIdentifier, externalId, device.getName(), vendorId, productId);
            return true;
        }
        
        return false;
    }
    
    /**
     * Applies staged changes, removals first and then additions, so an id removed and re-added in
     * one batch ends up known.
     */
    private void syncDevices() {
        int removeCount = this.mDevicesToRemove.size();
        for(int i=0; i<removeCount; i++) {
            Integer deviceId = this.mDevicesToRemove.get(i);
            // deviceId is an Integer, so this calls remove(Object) and drops the matching id; an
            // int here would remove by index instead.
            this.mKnownDevices.remove(deviceId);
        }
        this.mDevicesToRemove.clear();
        this.mKnownDevices.addAll(this.mDevicesToAdd);
        this.mDevicesToAdd.clear();
    }

    @SuppressLint("NewApi")
    @Override
    public void dispose() {
        if(InputManager.enableLogs) {
            Log.i(InputManager.TAG, "InputBackendSystem("+this.mModuleIdentifier+"): dispose()");
        }
        
        // The listener exists only on API 16 and above, and it is still null if the UI-thread
        // setup queued by init has not run yet.
        if(android.os.Build.VERSION.SDK_INT >= 16 && this.mDeviceListener != null) {
            android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager)Application.getInstance().getSystemService(Context.INPUT_SERVICE);
            inputManager.unregisterInputDeviceListener(this.mDeviceListener);
            this.mDeviceListener = null;
        }
        
        PluginRegistry.unregisterInputListener(this);
        PluginRegistry.unregisterActivityLifecycleListener(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void init(String moduleIdentifier, HashMap<String, String> config) {
        if(InputManager.enableLogs) {
            Log.i(InputManager.TAG, "InputBackendSystem("+moduleIdentifier+"): init()");
        }
        
        this.mModuleIdentifier = moduleIdentifier;
        
        // one slot per axis id 0..24
        int axisCacheSize = 25;
        
        this.mAxisCache = new float[axisCacheSize];
        
        // All three lists are created here, so init must run before update, detection or any
        // listener callback.
        this.mKnownDevices = new ArrayList<Integer>();
        this.mDevicesToAdd = new ArrayList<Integer>();
        this.mDevicesToRemove = new ArrayList<Integer>();
        
        // From API 16 the system listener reports device arrival and removal, so polling in
        // update() is turned off.
        if(android.os.Build.VERSION.SDK_INT >= 16) {
            this.updateRequired = false;
            
            // Registration and the first scan run on the UI thread; with a null handler, the
            // listener callbacks are delivered on that thread's looper.
            Application.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager)Application.getInstance().getSystemService(Context.INPUT_SERVICE);
                    mDeviceListener = new android.hardware.input.InputManager.InputDeviceListener() {

                        @Override
                        public void onInputDeviceAdded(int deviceId) {
                            InputDevice device = InputDevice.getDevice(deviceId);
                            // Each callback applies its staged change at once with syncDevices.
                            onDeviceDetected(device);
                            syncDevices();
                        }

                        @Override
                        public void onInputDeviceChanged(int deviceId) {
                            
                        }

                        @Override
                        public void onInputDeviceRemoved(int deviceId) {
                            mDevicesToRemove.add(deviceId);
                            InputManager.fireOnDeviceDisconnected(mModuleIdentifier, String.valueOf(deviceId));
                            syncDevices();
                        }
                        
                    };
                    inputManager.registerInputDeviceListener(mDeviceListener, null);
                    
                    // Detect devices that are already connected
                    int[] deviceIds = InputDevice.getDeviceIds();
                    for(int i=0; i<deviceIds.length; i++) {
                        InputDevice device = InputDevice.getDevice(deviceIds[i]);
                        onDeviceDetected(device);
                    }
                    // Applies everything staged by the first scan in one step.
                    syncDevices();
                }
                
            });
        }
        
        PluginRegistry.registerInputListener(this);
        PluginRegistry.registerActivityLifecycleListener(this);
    }

    @Override
    public void onCreate() {
        
    }

    @Override
    public void onDestroy() {
        
    }

    @Override
    public void onPause() {
        // Asks native code to reset this module's key state whenever the activity pauses.
        InputManager.resetKeys(this.mModuleIdentifier);
    }

    @Override
    public void onRestart() {
                
    }

    @Override
    public void onResume() {
                
    }

    @Override
    public void onStart() {
                
    }

    @Override
    public void onStop() {
                
    }

    @SuppressLint("NewApi")
    @Override
    public void onGenerericMotionEvent(MotionEvent event) {
        if(InputManager.enableLogs) {
            Log.i(InputManager.TAG, "InputBackendSystem("+this.mModuleIdentifier+"): onGenerericMotionEvent("+event+")");
        }
        
        // Only joystick-class move events are handled; getAxisValue(int) needs API 12.
        if(android.os.Build.VERSION.SDK_INT >= 12 && (event.getSource()&InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int deviceId = event.getDeviceId();
                float[] axisCache = mDeviceAxisCache.get(deviceId);
                if(axisCache == null) {
                    // A new cache starts at zero, so the first event from a device reports only
                    // the axes whose value is nonzero.
                    axisCache = new float[mAxisCache.length];
                    mDeviceAxisCache.put(deviceId, axisCache);
                }
                // Axis ids 0 to 24 follow MotionEvent's AXIS_* numbering (0 is AXIS_X, 1 is
                // AXIS_Y). An axis fires only when its value differs exactly from the cached one,
                // so X moving from 0.0 to 0.5 fires once for axis 0.
                for(int i=0; i<axisCache.length; i++) {
                    int axisId = i;
                    float value = event.getAxisValue(i);
                    if(value != axisCache[i]) {
                        axisCache[i] = value;
                        if(InputManager.enableLogs) {
                            Log.i(InputManager.TAG, "fireOnAxisChanged: ("+axisId+")"+value);
                        }
                        InputManager.fireOnAxisChanged(this.mModuleIdentifier, String.valueOf(deviceId), axisId, value);
                    }
                }
            }
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        if(InputManager.enableLogs) {
            Log.i(InputManager.TAG, "InputBackendSystem("+this.mModuleIdentifier+"): onKeyDown("+keyCode+", "+event+")");
        }
        
        InputDevice device = event.getDevice();
        // Joystick devices, and events with no device, are reported under their numeric device id
        // with the hardware scan code and the key code. Other devices, such as a keyboard, are
        // grouped under "<internal>" with the key code in both slots. The keyCode argument is not
        // read.
        if(device==null || (device.getSources()&InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            InputManager.fireOnButtonPressed(this.mModuleIdentifier, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
        }
        else {
            InputManager.fireOnButtonPressed(this.mModuleIdentifier, "<internal>", event.getKeyCode(), event.getKeyCode());
        }
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        if(InputManager.enableLogs) {
            Log.i(InputManager.TAG, "InputBackendSystem("+this.mModuleIdentifier+"): onKeyUp("+keyCode+", "+event+")");
        }
        
        InputDevice device = event.getDevice();
        // Routes the same way as onKeyDown, so the press and release of one key carry the same
        // device id and codes.
        if(device==null || (device.getSources()&InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            InputManager.fireOnButtonReleased(this.mModuleIdentifier, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
        }
        else {
            InputManager.fireOnButtonReleased(this.mModuleIdentifier, "<internal>", event.getKeyCode(), event.getKeyCode());
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void update() {
        // Polling path, used when no device listener was set up (below API 16);
        // InputDevice.getDeviceIds needs API 9.
        if(this.updateRequired && android.os.Build.VERSION.SDK_INT >= 9) {
            int[] deviceIds = InputDevice.getDeviceIds();
            for(int deviceId : deviceIds) {
                InputDevice device = InputDevice.getDevice(deviceId);
                if(null != device) {
                    onDeviceDetected(device);
                }
            }
            
            // Known devices missing from the current id list are staged for removal. Devices
            // detected just above are only staged, so this loop checks the earlier known set.
            // Example: known [3,7] and current [3,9] with 9 a joystick stages 9 to add and 7 to
            // remove, leaving [3,9] after syncDevices.
            int deviceCount = this.mKnownDevices.size();
            int deviceIdCount = deviceIds.length;
            for(int i=0; i<deviceCount; i++) {
                int currentId = this.mKnownDevices.get(i);
                boolean found = false;
                for(int k=0; k<deviceIdCount; k++) {
                    if(deviceIds[k] == currentId) {
                        found = true;
                        break;
                    }
                }
                
                if(!found) {
                    this.mDevicesToRemove.add(currentId);
                    InputManager.fireOnDeviceDisconnected(this.mModuleIdentifier, String.valueOf(currentId));
                }
            }
            
            syncDevices();
        }
    }
}
