/*
 * Turns Android key, motion and device events into calls on InputManager's native-forwarding
 * methods, tagged with this backend's module identifier. Devices are tracked in mKnownDevices, but
 * changes are first queued in mDevicesToAdd and mDevicesToRemove and are applied only by
 * syncDevices, so every detection path ends with a sync. On API 16 and later, a device listener
 * registered on the UI thread drives detection; below that, update polls the device list, and it
 * does nothing below API 9. Only joystick-class devices are announced as connected, while keys
 * from other devices are reported under "<internal>".
 */
package com.hg.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class InputBackendSystem implements InputBackend, IInputListener, IActivityLifecycleListener {

	final static String LOG_TAG = "InputBackend-System";
	
	/**
	 * Key looked up in backendData; when it is absent, debug logging stays off.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "system.debug.logs";
	
	private final String				 mModuleIdentifier;
	private final boolean				 mEnableDebugLogs;
	private float[]						 mAxisCache;
	private ArrayList<Integer>			 mKnownDevices;
	private ArrayList<Integer>			 mDevicesToAdd;
	private ArrayList<Integer>			 mDevicesToRemove;
	/**
	 * Cleared when the API 16 device listener takes over detection, which turns update into a
	 * no-op.
	 */
	private boolean						 updateRequired = true;
	/**
	 * Per-device last reported values of axes 0 to 24, created lazily on the first joystick move
	 * from each device.
	 */
	private HashMap<Integer, float[]>	 mDeviceAxisCache = new HashMap<Integer, float[]>();
	/**
	 * Assigned inside the UI-thread runnable, so it stays null until that runnable runs; dispose
	 * unregisters only when it is set.
	 */
	private volatile android.hardware.input.InputManager.InputDeviceListener mDeviceListener;
	
	/**
	 * InputBackendSystem constructor.
	 * 
	 * @param moduleIdentifier The identifier to uniquely identify this backend. Passed by the responsible InputManager.
	 * @param backendData Any backend specific data.
	 */
	@SuppressLint("NewApi")
	public InputBackendSystem(String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InputBackendSystem(" + moduleIdentifier + "): init()");
		}
		
		mAxisCache = new float[25];
		mKnownDevices = new ArrayList<Integer>();
		mDevicesToAdd = new ArrayList<Integer>();
		mDevicesToRemove = new ArrayList<Integer>();
		
		// Registration is posted to the UI thread. A null handler makes the listener callbacks
		// arrive on the registering thread's looper, which here is the UI thread.
		if (Build.VERSION.SDK_INT >= 16) {
			updateRequired = false;
			Application.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager) Application.getInstance().getSystemService(Context.INPUT_SERVICE);
					inputManager.registerInputDeviceListener(mDeviceListener = new android.hardware.input.InputManager.InputDeviceListener() {
						
						@Override
						public void onInputDeviceRemoved(int deviceId) {
							// Only devices that were already synced get a disconnect event, so
							// removing a keyboard or a never-synced device is silent.
							if (mKnownDevices.contains(deviceId)) {
								mDevicesToRemove.add(deviceId);
								com.hg.framework.InputManager.fireOnDeviceDisconnected(mModuleIdentifier, String.valueOf(deviceId));
							}
							syncDevices();
						}
						
						@Override
						public void onInputDeviceChanged(int deviceId) { }
						
						@Override
						public void onInputDeviceAdded(int deviceId) {
							onDeviceDetected(InputDevice.getDevice(deviceId));
							syncDevices();
						}
					}, null);

					// Devices plugged in before the listener existed produce no added callback, so
					// the current device list is scanned once here.
					int[] connectedDevices = InputDevice.getDeviceIds();
					for (int i = 0; i < connectedDevices.length; i++) {
						onDeviceDetected(InputDevice.getDevice(connectedDevices[i]));
					}

					syncDevices();
				}
			});
		}
		
		// Registering makes this object receive key, motion and lifecycle callbacks; dispose
		// undoes both registrations.
		PluginRegistry.registerInputListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
	}

	@Override
	public void init() { }

	@Override
	@SuppressLint("NewApi")
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InputBackendSystem(" + mModuleIdentifier + "): dispose()");
		}
		PluginRegistry.unregisterInputListener(this);
		PluginRegistry.unregisterActivityLifecycleListener(this);
		if (mDeviceListener != null) {
			android.hardware.input.InputManager inputManager = (android.hardware.input.InputManager) Application.getInstance().getSystemService(Context.INPUT_SERVICE);
			inputManager.unregisterInputDeviceListener(mDeviceListener);
			mDeviceListener = null;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void update() {
		// Polling runs only when no device listener was set up.
		if (!updateRequired || Build.VERSION.SDK_INT < 9) {
			return;
		}
		
		int[] connectedDevices = InputDevice.getDeviceIds();
		
		for (int i = 0, n = connectedDevices.length; i < n; i++) {
			InputDevice device = InputDevice.getDevice(connectedDevices[i]);
			if (device != null) {
				this.onDeviceDetected(device);
			}
		}
		
		// Compares the known list as of the previous sync with the current ids. For example, known
		// [3,7] against connected [7,9] queues 3 for removal and fires its disconnect, while 9 was
		// already queued for adding by the loop above.
		for (int i = 0, n = mKnownDevices.size(), k = connectedDevices.length; i < n; i++) {
			int deviceId = mKnownDevices.get(i);
			boolean found = false;
			for (int j = 0; j < k; j++) {
				if (connectedDevices[j] == deviceId) {
					found = true;
					break;
				}
			}
			if (!found) {
				mDevicesToRemove.add(deviceId);
				InputManager.fireOnDeviceDisconnected(mModuleIdentifier, String.valueOf(deviceId));
			}
		}
		
		this.syncDevices();
	}
	
	@SuppressLint("NewApi")
	private boolean onDeviceDetected(InputDevice device) {
		if (device == null) {
			return false;
		}
		int deviceIdentifier = device.getId();
		if (mKnownDevices.contains(deviceIdentifier)) {
			return false;
		}
		
		if ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			String _deviceIdentifier = String.valueOf(deviceIdentifier);
			String vendorId = ""; // reset value is important!
			String productId = ""; // reset value is important!
			// From API 19, ids come from the device as hex padded to four digits, so vendor 0x45e
			// becomes "045e". After padding the strings are never empty, so the fallback below
			// runs only on older APIs.
			if (Build.VERSION.SDK_INT >= 19) {
				vendorId = Integer.toHexString(device.getVendorId());
				while (vendorId.length() < 4) {
					vendorId = "0" + vendorId;
				}
				productId = Integer.toHexString(device.getProductId());
				while (productId.length() < 4) {
					productId = "0" + productId;
				}
			}
			if (vendorId.length() == 0 || productId.length() == 0) {
				// The fallback asks native code, passing the device name and the device's index
				// among same-named devices.
				vendorId = getVendorId(device);
				productId = getProductId(device);
			}

			mDevicesToAdd.add(deviceIdentifier);
			InputManager.fireOnDeviceConnected(mModuleIdentifier, _deviceIdentifier, device.getName(), vendorId, productId);
			return true;
		}
		
		return false;
	}

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InputBackendSystem(" + mModuleIdentifier + "): onKeyDown(" + keyCode + ", " + event + ")");
		}
		
		InputDevice device = event.getDevice();
		// A present device that is not joystick-class is reported as "<internal>", with the key
		// code as the button id. Joystick events and events with no device use the device id, with
		// the hardware scan code as the button id.
		if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
			InputManager.fireOnButtonPressed(mModuleIdentifier, "<internal>", event.getKeyCode(), event.getKeyCode());
		} else {
			InputManager.fireOnButtonPressed(mModuleIdentifier, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
		}
	}

	@Override
	public void onKeyUp(int keyCode, KeyEvent event) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InputBackendSystem(" + mModuleIdentifier + "): onKeyUp(" + keyCode + ", " + event + ")");
		}
		
		InputDevice device = event.getDevice();
		// Same device split as onKeyDown, applied to releases.
		if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
			InputManager.fireOnButtonReleased(mModuleIdentifier, "<internal>", event.getKeyCode(), event.getKeyCode());
		} else {
			InputManager.fireOnButtonReleased(mModuleIdentifier, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onGenerericMotionEvent(MotionEvent event) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InputBackendSystem(" + mModuleIdentifier + "): onGenerericMotionEvent(" + event + ")");
		}
		
        // Only ACTION_MOVE events from joystick-class sources are handled; all other actions and
        // sources are ignored.
        if (Build.VERSION.SDK_INT >= 12 && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
        	switch (event.getActionMasked()) {
	        	
	            case MotionEvent.ACTION_MOVE:
	            	// Report every axis whose value differs from the cached one
	            	
	            	final int deviceId = event.getDeviceId();
	            	// A new cache starts zeroed, so the first event from a device reports only
	            	// non-zero axes. For example, sticks at rest with a trigger at 0.5 report just
	            	// the trigger.
	            	float[] axisCache = mDeviceAxisCache.get(deviceId);
	            	if (axisCache == null) {
	            		axisCache = new float[25];
	            		mDeviceAxisCache.put(deviceId, axisCache);
	            	}
	            	float currentValue;
	            	// Axis indices 0 to 24 go straight to getAxisValue and are reused as the axis
	            	// identifiers in the fired event.
	            	for (int i = 0; i < 25; i++) {
	            		currentValue = event.getAxisValue(i);
	            		if (currentValue != axisCache[i]) {
	            			axisCache[i] = currentValue;
	            			if (mEnableDebugLogs) {
	            				Log.i(LOG_TAG, "fireOnAxisChanged: (" + i + ")" + currentValue);
	            			}
	            			InputManager.fireOnAxisChanged(mModuleIdentifier, String.valueOf(deviceId), i, currentValue);
	            		}
	            	}

	                break;
	        }
        }
    }

	@SuppressLint("NewApi")
	private String getVendorId(InputDevice device) {
		// The index counts connected devices with the same name and a lower id. For example, two
		// "Gamepad" devices with ids 5 and 8 get index 0 and index 1, so identical controllers map
		// to distinct native entries.
		int deviceIdx = 0;
		int[] connectedDevices = InputDevice.getDeviceIds();
		String deviceName = device.getName();
		for (int i = 0; i < connectedDevices.length; i++) {
			InputDevice d = InputDevice.getDevice(connectedDevices[i]);
			if (device.getId() > d.getId() && deviceName.equals(d.getName())) {
				deviceIdx++;
			}
		}
		return InputManager.getNativeVendorId(mModuleIdentifier, deviceName, deviceIdx);
	}
	
	@SuppressLint("NewApi")
	private String getProductId(InputDevice device) {
		// Same index rule as getVendorId, used here for the native product-id lookup.
		int deviceIdx = 0;
		int[] connectedDevices = InputDevice.getDeviceIds();
		String deviceName = device.getName();
		for (int i = 0; i < connectedDevices.length; i++) {
			InputDevice d = InputDevice.getDevice(connectedDevices[i]);
			if (device.getId() > d.getId() && deviceName.equals(d.getName())) {
				deviceIdx++;
			}
		}
		return InputManager.getNativeProductId(mModuleIdentifier, deviceName, deviceIdx);
	}
	
	/**
	 * Removals are applied before additions. get returns an Integer, so the remove(Object)
	 * overload removes by value rather than by position.
	 */
	private void syncDevices() {
    	for (int i = 0, n = mDevicesToRemove.size(); i < n; i++) {
    		mKnownDevices.remove(mDevicesToRemove.get(i));
    	}
    	mDevicesToRemove.clear();
    	mKnownDevices.addAll(mDevicesToAdd);
    	mDevicesToAdd.clear();
	}

	@Override
	public void onCreate() { /* unused */ }

	@Override
	public void onStart() { /* unused */ }

	@Override
	public void onRestart() { /* unused */ }

	@Override
	public void onResume() { /* unused */ }

	@Override
	public void onPause() {
		// Each synced device gets a reset-keys event on pause; devices still waiting in
		// mDevicesToAdd are not included.
		for (Integer device : mKnownDevices) {
			InputManager.fireOnResetKeys(mModuleIdentifier, String.valueOf(device));
		}
	}

	@Override
	public void onStop() { /* unused */ }

	@Override
	public void onDestroy() { /* unused */ }

}
