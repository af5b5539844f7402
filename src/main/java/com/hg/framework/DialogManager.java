/*
 * Keeps a static registry of dialog backends keyed by module identifier and routes native-side
 * calls to them. Backends are built by reflection from a class name and must offer a public
 * (String, HashMap) constructor. init, dispose and button presses are posted to the UI thread,
 * while requestDialog and checkShowDialog run on the caller's thread. An unknown identifier makes
 * every call a no-op, returning false where a result is expected. Button events from backends go
 * back through fireOnDialogButtonPressed to the callback object set by configure.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

class DialogManager {

    private static HashMap<String, DialogBackend> sBackends = new HashMap<String, DialogBackend>();
    /**
     * Handle for the native callback target; configure should be called before any button event,
     * otherwise 0 is passed on.
     */
    private static int sCallbackObject = 0;

    public static void configure(int callbackObject) {

        sCallbackObject = callbackObject;
    }

    public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {

        DialogBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
        if (backend != null) {

            // An existing backend with the same identifier is replaced without being disposed.
            sBackends.put(moduleIdentifier, backend);
            return true;
        }

        return false;
    }

    public static void init(String moduleIdentifier) {

        final DialogBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    backend.init();
                }
            });
        }
    }

    public static void dispose(String moduleIdentifier) {

        // The entry is removed at once, so later calls for this identifier do nothing, even before
        // dispose runs on the UI thread.
        final DialogBackend backend = sBackends.remove(moduleIdentifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    backend.dispose();
                }
            });
        }
    }

    public static boolean requestDialog(String moduleIdentifier, int requestType) {

        DialogBackend backend = sBackends.get(moduleIdentifier);
        boolean dialogRequested = false;
        if (backend != null) {

            // The int is the ordinal of DialogRequestType: 0 default, 1 custom, 2 forced. Any
            // other value throws ArrayIndexOutOfBoundsException.
            dialogRequested = backend.requestDialog(DialogRequestType.values()[requestType]);
        }

        return dialogRequested;
    }

    public static boolean checkShowDialog(String moduleIdentifier, int requestType) {

        boolean showDialog = false;
        DialogBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {
            showDialog = backend.checkShowDialog(DialogRequestType.values()[requestType]);
        }
        return showDialog;
    }

    public static void sendDialogButtonPressed(String moduleIdentifier, final int buttonNumber) {

        final DialogBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null) {

            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    backend.sendDialogButtonPressed(buttonNumber);
                }
            });
        }
    }

    /**
     * Any reflection failure is printed and yields null, which makes create return false;
     * exceptions thrown inside the backend constructor arrive wrapped in
     * InvocationTargetException.
     */
    private static DialogBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {

        DialogBackend backend = null;
        try {
            Class<? extends DialogBackend> frameworkClass = (Class<? extends DialogBackend>) Class.forName(moduleClass);
            Constructor<? extends DialogBackend> constructor = frameworkClass.getConstructor(String.class, HashMap.class);
            backend = constructor.newInstance(moduleIdentifier, backendData);
        } catch (InstantiationException e) {

            e.printStackTrace();
        } catch (IllegalAccessException e) {

            e.printStackTrace();
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        } catch (InvocationTargetException e) {

            e.printStackTrace();
        } catch (NoSuchMethodException e) {

            e.printStackTrace();
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        }
        return backend;
    }

    static public enum CallbackMethods {
        CALLBACK_ON_DIALOG_BUTTON_PRESSED,
    }

    static public void fireOnDialogButtonPressed(String moduleIdentifier, int pressedButton) {

        // The callback method is sent as its ordinal, 0, and the button number as a one-element
        // string array.
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(), moduleIdentifier, new String[] {String.valueOf(pressedButton)});
    }
}
