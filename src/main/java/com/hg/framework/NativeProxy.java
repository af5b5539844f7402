/*
 * Holds a manager name and returns it through the INativeMessageReceiver interface.
 */
package com.hg.framework;

public class NativeProxy implements INativeMessageReceiver {

    private String mManagerName;

    public NativeProxy(String manager) {
        mManagerName = manager;
    }

    @Override
    public String getManagerName() {
        return mManagerName;
    }
}
