package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IVirtualCurrencyBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The VirtualCurrencyManager gives you access to different virtual currency
 * providers. With this Manager you are able to initialize a provider, show
 * an offerwall (a view where the user can download offers and earn money and other
 * currencies through those) and to get the user balance.
 * <p>
 * A provider is referred to as backend in this class.
 * </p>
 * <p>
 * The VC Manager must be configured with a native handler id using {@link #configure(int)}.
 * The native callback methods are specified in the {@link CallbackMethods} enumeration.
 * </p>
 * <p>
 * Your application is supposed to handle two callback methods:
 * <ul>
 * <li>{@link CallbackMethods#CALLBACK_OFFERWALL_CLOSED}
 * <li>{@link CallbackMethods#CALLBACK_CURRENCY_UPDATE}
 * </ul>
 * <p>
 * {@link VirtualCurrencyBackend VC Backends} are created using the
 * {@link #create(String, String, HashMap)} method. A virtual currency backend
 * needs to be disposed using the {@link #dispose(String)} method.
 * A virtual currency backend is initialized using the {@link #init(String)} method.
 * </p>
 */
public class VirtualCurrencyManager {

    /**
     * The available native callback methods. Your application is supposed to handle these.
     */
    public static enum CallbackMethods {
        CALLBACK_OFFERWALL_CLOSED,
        CALLBACK_CURRENCY_UPDATE,
    }

    private static ArrayList backendListeners = new ArrayList();
    private static HashMap backends = new HashMap();
    private static int nativeHandlerId = 0;

    private static VirtualCurrencyBackend createBackend(String backendName, String className, HashMap data) {
        VirtualCurrencyBackend backend = null;
        Constructor ctor;
        try {
            ctor = Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class});
            backend = (VirtualCurrencyBackend)ctor.newInstance(new Object[]{backendName, data});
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

    /**
     * Configures the virtual currency manager with a native handler id.
     * Must be called before any other methods of the virtual currency manager are called.
     * @param handlerId The handler id which handles the native callbacks
     */
    public static void configure(int handlerId) {
        nativeHandlerId = handlerId;
    }

    /**
     * Creates a new virtual currency backend
     *
     * @param backendName
     * @param className
     * @param data
     */
    public static boolean create(String backendName, String className, HashMap<String, String> data) {
        VirtualCurrencyBackend backend = createBackend(backendName, className, data);
        if (backend != null) {
            backends.put(backendName, backend);
            return true;
        }
        return false;
    }

    /**
     * Disposes a virtual currency backend
     *
     * @param backendName
     *            The name of the backend
     */
    public static void dispose(String backendName) {
        final VirtualCurrencyBackend backend = (VirtualCurrencyBackend)backends.remove(backendName);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    backend.dispose();
                }
            });
        }
    }

    /**
     * Fires the native callback of {@link CallbackMethods#CALLBACK_CURRENCY_UPDATE}
     * @param backendName The backend name of the virtual currency provider
     * @param amount The amount of currency the user has
     */
    public static void fireOnCurrencyUpdate(String backendName, int amount) {
        NativeMessageHandler.fireNativeCallback(nativeHandlerId, CallbackMethods.CALLBACK_CURRENCY_UPDATE.ordinal(), backendName, new String[]{String.valueOf(amount)});
    }

    /**
     * Fires the native callback of {@link CallbackMethods#CALLBACK_OFFERWALL_CLOSED}
     * @param backendName The backend name of the virtual currency provider
     */
    public static void fireOnOfferwallClosed(String backendName) {
        NativeMessageHandler.fireNativeCallback(nativeHandlerId, CallbackMethods.CALLBACK_OFFERWALL_CLOSED.ordinal(), backendName);
    }

    /**
     * Gets the backend listeners.
     *
     * @return backendListeners
     */

    public static ArrayList<IVirtualCurrencyBackendListener> getBackendListeners() {
        return backendListeners;
    }

    /**
     * Initializes a backend. This method has to be called after
     * it is created.
     * @see VirtualCurrencyManager - Class summary of the VirtualCurrencyManager
     *
     * @param backendName
     *            The name of the backend
     */
    public static void init(String backendName) {
        final VirtualCurrencyBackend backend = (VirtualCurrencyBackend)backends.get(backendName);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    backend.init();
                }
            });
        }
    }

    /**
     * Registers a virtual currency backend listener.
     *
     * @param listener
     *            the listener to register
     */
    public static void registerBackendListener(IVirtualCurrencyBackendListener listener) {
        if (!backendListeners.contains(listener)) {
            backendListeners.add(listener);
        }
    }

    /**
     * Requests a currency update from the given backend.
     * @see VirtualCurrencyManager - Class summary of the VirtualCurrencyManager
     * @param backendName The backend name of the currency provider you want a currency update from
     */
    public static void requestCurrencyUpdate(String backendName) {
        final VirtualCurrencyBackend backend = (VirtualCurrencyBackend)backends.get(backendName);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    backend.requestCurrencyUpdate();
                }
            });
        }
    }

    /**
     * Requests an offerwall. An offerwall is a view in which a user can download
     * and install an offer and in that way obtain some amount of a virtual currency.
     * @see VirtualCurrencyManager - Class summary of the VirtualCurrencyManager
     * @param backendName The backend name of the currency provider you want to display the offerwall.
     */
    public static void requestOffers(String backendName) {
        final VirtualCurrencyBackend backend = (VirtualCurrencyBackend)backends.get(backendName);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    backend.requestOffers();
                }
            });
        }
    }

    /**
     * Unregisters a virtual currency backend listener.
     *
     * @param listener
     *            the listener to remove
     */
    public static void unregisterBackendListener(IVirtualCurrencyBackendListener listener) {
        backendListeners.remove(listener);
    }

}
