/*
 * Checks the system input backend: which connected devices it reports, how controller keys and
 * stick moves reach the engine's jni calls, and what pausing, unplugging and dispose send. Devices
 * are added to the shadow InputManager before the game starts, so the backend finds them at init.
 * Events are dispatched straight to the activity. inputCalls() keeps only jni* calls and clears
 * the record after each read, so each assertion covers only the steps since the previous one.
 */
package com.hg.framework.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class InputBackendSystemTest {
    private static final String BACKEND = "system";

    @After
    public void tearDown() {
        com.hg.framework.manager.InputManager.dispose(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.clear();
    }

    private static InputDevice addDevice(int id, String name, int sources) {
        // The vendor and product ids come back as zero-padded hex, "045e, 028e", in the connect
        // callback.
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(sources)
                .setVendorId(0x45e).setProductId(0x28e).build();
        InputManager im = (InputManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(device);
        return device;
    }

    /** A key event from the device with the scan code; Robolectric's events look their device up through the shadow. */
    private static KeyEvent key(int action, int keyCode, InputDevice device, int scanCode) {
        // The arguments are downTime, eventTime, action, key code, repeat, metaState, device id,
        // scan code, flags and source.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, device.getId(), scanCode, 0, device.getSources());
        shadowOf(event).setDevice(device);
        return event;
    }

    /** Starts the game with the input backend created and initialised as the native game does. */
    private static ActivityController<Application> startWithBackend() {
        ActivityController<Application> c = Robolectric.buildActivity(Application.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.clear();
        // Callback object 0: these backend calls go out as jni* methods rather than
        // fireNativeCallback.
        com.hg.framework.manager.InputManager.configure(0);
        com.hg.framework.manager.InputManager.create(BACKEND, InputBackendSystem.class.getName(), new HashMap<String, String>());
        com.hg.framework.manager.InputManager.init(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static List<String> inputCalls() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            if (call.method.startsWith("jni")) {
                out.add(call.toString());
            }
        }
        NativeCalls.clear();
        return out;
    }

    private static MotionEvent stick(int deviceId, float x) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, x);
        // A single pointer with only AXIS_X set, from a joystick source on the given device id.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void controllerEventsReachTheEngine() {
        addDevice(1, "Keyboard", InputDevice.SOURCE_KEYBOARD); // no controller: not reported
        InputDevice pad = addDevice(7, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        ActivityController<Application> c = startWithBackend();
        Application app = c.get();
        // Only the pad is reported, with its id, name, vendor id and product id.
        assertEquals(List.of("jniFireOnDeviceConnected[system, 7, Pad, 045e, 028e]"), inputCalls());

        app.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, pad, 304));
        app.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, pad, 304));
        app.dispatchGenericMotionEvent(stick(7, 0.5f));
        app.dispatchGenericMotionEvent(stick(7, 0.5f)); // nothing changed
        app.dispatchGenericMotionEvent(stick(8, 0.5f)); // a second pad's stick to the same place
        c.pause();
        // The button is sent with scan code 304 and key code 96 (KEYCODE_BUTTON_A), and the stick
        // as axis 0 (AXIS_X). The repeat from pad 7 is dropped but pad 8's first 0.5 goes through,
        // so the last values are kept per device. Pausing sends one reset, for pad 7.
        assertEquals(List.of("jniFireOnButtonPressed[system, 7, 304, 96]", "jniFireOnButtonReleased[system, 7, 304, 96]",
                "jniFireOnAxisChanged[system, 7, 0, 0.5]", "jniFireOnAxisChanged[system, 8, 0, 0.5]", "jniFireOnResetKeys[system, 7]"), inputCalls());

        // the system reports the pad unplugged: the new list (device id, generation pairs) holds only the
        // keyboard (Android's loop over the old list skips its first entry, so the pad isn't first)
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ClassParameter.from(int[].class, new int[] {1, 0}));
        // Runs the device-change work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the pad is reported gone; the keyboard was never reported.
        assertEquals(List.of("jniFireOnDeviceDisconnected[system, 7]"), inputCalls());
    }

    @Test
    public void otherKeysGoAsInternalUntilDispose() {
        InputDevice keyboard = addDevice(1, "Keyboard", InputDevice.SOURCE_KEYBOARD);
        Application app = startWithBackend().get();
        app.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, keyboard, 57));
        com.hg.framework.manager.InputManager.dispose(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        app.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, keyboard, 57));
        // The keyboard's space key goes out as "<internal>" with key code 62 (KEYCODE_SPACE) twice
        // rather than its scan code, and the release after dispose sends nothing.
        assertEquals(List.of("jniFireOnButtonPressed[system, <internal>, 62, 62]"), inputCalls());
    }
}
