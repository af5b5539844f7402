/*
 * Bridges Android input devices to the framework's input manager: it reports joystick-class
 * devices as they connect and disconnect, and forwards their axis and key events under the
 * backend's name. Connections are found on the UI thread by an initial enumeration plus an
 * input-device listener, and update() can also poll the device list when needsScan is set. Device
 * ids first go into pending added and removed lists. They only join or leave connectedDeviceIds
 * when applyDeviceChanges() runs, which each discovery path calls after its batch. The connected
 * set is also used to reset keys on pause.
 */
package com.hg.framework.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.IInputListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.manager.InputBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InputBackendSystem implements InputBackend, IInputListener, IActivityLifecycleListener {
	
	private final String backendName;
	private final boolean debugLogs;
	
	/**
	 * Last reported value of axes 0 to 24 for each device id, so motion events fire only the axes
	 * whose value differs from the cached one.
	 */
	private HashMap<Integer, float[]> deviceAxisValues = new HashMap<Integer, float[]>();
	private InputManager.InputDeviceListener deviceListener;
	/**
	 * Raw lists of boxed device ids; added and removed ones stay pending until
	 * applyDeviceChanges() merges them into connectedDeviceIds.
	 */
	private ArrayList connectedDeviceIds;
	private ArrayList addedDeviceIds;
	private ArrayList removedDeviceIds;
	
	private boolean needsScan = true;
	
	@SuppressLint("NewApi") public InputBackendSystem (String backendName, HashMap<String, String> argsMap) {
		this.backendName = backendName;
		this.debugLogs = FrameworkWrapper.getBooleanProperty("system.debug.logs", argsMap, false);
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("InputBackendSystem(" + this.backendName + "): init()\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		this.connectedDeviceIds = new ArrayList();
		this.addedDeviceIds = new ArrayList();
		this.removedDeviceIds = new ArrayList();
		this.needsScan = false;
		// Listener registration and the first device enumeration run on the UI thread; with a null
		// handler the listener's callbacks arrive on that thread's looper too.
		Application.getInstance().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				//register input device listener to catch independently if the input devices
				//were either removed or added
				InputManager manager = (InputManager)Application.getInstance().getSystemService(Context.INPUT_SERVICE);
				deviceListener = new InputManager.InputDeviceListener() {
					@Override
					public void onInputDeviceAdded(int deviceId) {
						registerDevice(InputDevice.getDevice(deviceId));
						applyDeviceChanges();
					}
					@Override
					public void onInputDeviceChanged(int deviceId) {
					}
					@Override
					public void onInputDeviceRemoved(int deviceId) {
						// Only devices that passed registerDevice() and were then applied report a
						// disconnect; other removals are ignored.
						if (connectedDeviceIds.contains(deviceId)) {
							removedDeviceIds.add(deviceId);
							com.hg.framework.manager.InputManager.fireOnDeviceDisconnected(backendName, String.valueOf(deviceId));
						}
						applyDeviceChanges();
					}
				};
				manager.registerInputDeviceListener(deviceListener, null);
				//manually find the ones that are already connected
				int[] deviceIds = InputDevice.getDeviceIds();
				int i = 0;
				for (i = 0; i < deviceIds.length; i++) {
					registerDevice(InputDevice.getDevice(deviceIds[i]));
				}
				applyDeviceChanges();
			}
		});
		//register ourselves as an input and lifecycle listener
		PluginRegistry.registerInputListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
	}
	
	/**
	 * Fallback product id from the native side, keyed by the device name and by how many devices
	 * with the same name have a lower id, so identical pads get distinct indices: same-named ids
	 * 5, 7 and 9 give counts 0, 1 and 2.
	 */
	private String computeProductId(InputDevice device) {
		int[] deviceIds = InputDevice.getDeviceIds();
		String name = device.getName();
		int vidCount = 0;
		for (int i = 0; i < deviceIds.length; i++) {
			InputDevice other = InputDevice.getDevice(deviceIds[i]);
			if (device.getId() > other.getId() && name.equals(other.getName())) {
				vidCount++;
			}
		}
		return com.hg.framework.manager.InputManager.getNativeProductId(this.backendName, name, vidCount);
	}
	
	/**
	 * Same counting as computeProductId(), but asks the native side for a vendor id.
	 */
	private String computeVendorId(InputDevice device) {
		int[] deviceIds = InputDevice.getDeviceIds();
		String name = device.getName();
		int vidCount = 0;
		for (int i = 0; i < deviceIds.length; i++) {
			InputDevice other = InputDevice.getDevice(deviceIds[i]);
			if (device.getId() > other.getId() && name.equals(other.getName())) {
				vidCount++;
			}
		}
		return com.hg.framework.manager.InputManager.getNativeVendorId(this.backendName, name, vidCount);
	}
	
	/**
	 * Accepts only devices not yet connected whose sources include the joystick class, excluding
	 * vendor id 1638 and the device named uinput-fpc, and fires a connect event for each one
	 * accepted.
	 */
	@SuppressLint("NewApi") private boolean registerDevice(InputDevice device) {
		if (device == null) {
			return false;
		}
		int deviceId = device.getId();
		if (!this.connectedDeviceIds.contains(deviceId) && ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) &&
			(device.getVendorId() != 1638) &&
			!device.getName().equals("uinput-fpc")
		) {
			String deviceIdString = String.valueOf(deviceId);
			// Ids are sent as lowercase hex padded to four digits, e.g. vendor 1118 becomes 45e
			// and then 045e.
			String vendorId = Integer.toHexString(device.getVendorId());
			while (vendorId.length() < 4) vendorId = "0" + vendorId;
			String productId = Integer.toHexString(device.getProductId());
			while (productId.length() < 4) productId = "0" + productId;
			// If either id is zero, both are replaced by the name-based native lookup.
			if ((device.getVendorId() == 0) || (device.getProductId() == 0)) {
				vendorId = computeVendorId(device);
				productId = computeProductId(device);
			}
			// Queued only; the id joins connectedDeviceIds when the caller next runs
			// applyDeviceChanges().
			this.addedDeviceIds.add(deviceId);
			com.hg.framework.manager.InputManager.fireOnDeviceConnected(this.backendName, deviceIdString, device.getName(), vendorId, productId);
			return true;
		}
		return false;
	}
	
	/**
	 * Removals are applied before additions, so an id both removed and re-added in one batch ends
	 * up connected.
	 */
	private void applyDeviceChanges() {
		for (int i = 0, ii = this.removedDeviceIds.size(); i < ii; i++) {
			// get() on the raw list returns Object, so this is remove(Object) and drops the id by
			// value rather than by index.
			this.connectedDeviceIds.remove(this.removedDeviceIds.get(i));
		}
		this.removedDeviceIds.clear();
		this.connectedDeviceIds.addAll(this.addedDeviceIds);
		this.addedDeviceIds.clear();
	}
	
	public void dispose () {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("InputBackendSystem(" + this.backendName + "): dispose()\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		PluginRegistry.unregisterInputListener(this);
		PluginRegistry.unregisterActivityLifecycleListener(this);
		Application.getInstance().runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// The listener is only set once the constructor's UI-thread task has run, hence
				// the null check.
				if (deviceListener != null) {
					InputManager manager = (InputManager)Application.getInstance().getSystemService(Context.INPUT_SERVICE);
					manager.unregisterInputDeviceListener(deviceListener);
					deviceListener = null;
				}
			}
		});
	}
	
	public void init () {
	}
	
	public void onCreate() {
	}

	public void onDestroy() {
	}
	
	@SuppressLint("NewApi")
	public void onGenerericMotionEvent (MotionEvent event) {
		if (this.debugLogs) {
			FrameworkWrapper.logVerbose("InputBackendSystem(" + this.backendName + "): onGenerericMotionEvent()\n" +
										"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Only joystick-class move events are handled; other motion events are ignored.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				//fire all axes that have changed since we last checked
				int deviceId = event.getDeviceId();
				float[] axisValues = this.deviceAxisValues.get(deviceId);
				if (axisValues == null) {
					// New arrays start at zero, so on a device's first event every nonzero axis is
					// reported.
					axisValues = new float[25];
					this.deviceAxisValues.put(deviceId, axisValues);
				}
				for (int i = 0; i < 25; i++) {
					float value = event.getAxisValue(i);
					if (value != axisValues[i]) {
						axisValues[i] = value;
						if (this.debugLogs) {
							FrameworkWrapper.logVerbose("fireOnAxisChanged: (" + i + ")" + value);
						}
						com.hg.framework.manager.InputManager.fireOnAxisChanged(this.backendName, String.valueOf(deviceId), i, value);
					}
				}
			}
		}
	}
	
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (this.debugLogs) {
			FrameworkWrapper.logVerbose("InputBackendSystem(" + this.backendName + "): onKeyDown()\n" +
										"    KeyCode: " + keyCode + "\n" +
										"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		InputDevice device = event.getDevice();
		// Keys from a known non-joystick device are reported under the id <internal> with the key
		// code in both slots; joystick keys, or events with no device, use the numeric device id
		// and pass the scan code and the key code.
		if ((device != null) && ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)) {
			com.hg.framework.manager.InputManager.fireOnButtonPressed(this.backendName, "<internal>", event.getKeyCode(), event.getKeyCode());
		}
		else {
			com.hg.framework.manager.InputManager.fireOnButtonPressed(this.backendName, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
		}
	}
	
	public void onKeyUp(int keyCode, KeyEvent event) {
		if (this.debugLogs) {
			FrameworkWrapper.logVerbose("InputBackendSystem(" + this.backendName + "): onKeyUp()\n" +
										"    KeyCode: " + keyCode + "\n" +
										"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		InputDevice device = event.getDevice();
		// Same routing as onKeyDown().
		if ((device != null) && ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)) {
			com.hg.framework.manager.InputManager.fireOnButtonReleased(this.backendName, "<internal>", event.getKeyCode(), event.getKeyCode());
		}
		else {
			com.hg.framework.manager.InputManager.fireOnButtonReleased(this.backendName, String.valueOf(event.getDeviceId()), event.getScanCode(), event.getKeyCode());
		}
	}
	
	/**
	 * Fires a key reset for every connected device so buttons held when the activity pauses are
	 * not left pressed.
	 */
	public void onPause() {
		//just make sure all keys are released
		Iterator it = this.connectedDeviceIds.iterator();
		while (it.hasNext()) {
			int deviceId = (Integer)it.next();
			com.hg.framework.manager.InputManager.fireOnResetKeys(this.backendName, String.valueOf(deviceId));
		}
	}
	
	public void onRestart() {
	}
	
	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}
	
	@SuppressLint("NewApi")
	public void update () {
		// Polling path: queues every present device not yet connected, then queues a removal and
		// fires a disconnect for each connected id missing from the current list, and applies both
		// at the end.
		if (this.needsScan) {
			int deviceIds[] = InputDevice.getDeviceIds();
			for (int i = 0; i < deviceIds.length; i++) {
				InputDevice device = InputDevice.getDevice(deviceIds[i]);
				if (device != null) {
					registerDevice(device);
				}
			}
			//check for devices that got removed
			for (int i = 0, ii = this.connectedDeviceIds.size(), l = deviceIds.length; i < ii; i++) {
				int connectedId = (Integer)this.connectedDeviceIds.get(i);
				//check if everything is present from the connected devices also be connected here
				boolean found = false;
				for (int j = 0; j < l; j++) {
					if (deviceIds[j] == connectedId) {
						found = true;
						break;
					}
				}
				if (!found) { //remove the controller
					this.removedDeviceIds.add(connectedId);
					com.hg.framework.manager.InputManager.fireOnDeviceDisconnected(this.backendName, String.valueOf(connectedId));
				}
			}
			//apply all the device changes
			applyDeviceChanges();
		}
	}
	
}
