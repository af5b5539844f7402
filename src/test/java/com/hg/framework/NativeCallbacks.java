package com.hg.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;

/** The callbacks that reached the engine's native side for one callback object, named by a manager's own enum. */
final class NativeCallbacks {
    private final int callbackObject;
    private final Object[] names;

    /** enumClass: the manager's callback enum, e.g. "com.hg.framework.manager.SocialGamingManager$CallbackType". */
    NativeCallbacks(int callbackObject, String enumClass) throws ClassNotFoundException {
        this.callbackObject = callbackObject;
        this.names = Class.forName(enumClass).getEnumConstants();
    }

    /** Each callback as "NAME [details]", the name without its CALLBACK_(FIRE_)ON_ prefix. */
    List<String> all() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call c : calls()) {
            out.add(names[(Integer) c.args[1]].toString().replaceFirst("^CALLBACK_(FIRE_)?(ON_)?", "")
                    + (c.args[3] == null ? "" : " " + Arrays.toString((String[]) c.args[3])));
        }
        return out;
    }

    /** The data of the last callback of that name. */
    byte[] data(String name) {
        byte[] data = null;
        for (NativeCalls.Call c : calls()) {
            if (names[(Integer) c.args[1]].toString().endsWith("_" + name)) {
                data = (byte[]) c.args[4];
            }
        }
        return data;
    }

    private List<NativeCalls.Call> calls() {
        List<NativeCalls.Call> out = new ArrayList<>();
        for (NativeCalls.Call c : NativeCalls.all()) {
            if (c.method.equals("fireNativeCallback") && c.args[0].equals(callbackObject)) {
                out.add(c);
            }
        }
        return out;
    }
}
