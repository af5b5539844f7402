/*
 * Starts the share chooser for a result and answers the callback pair once the chooser returns.
 * The image copy that share made for the receiving app is removed then.
 */
package com.hg.framework;

import android.content.Intent;

import java.io.File;

public class ShareActivityCallback implements IActivityResultListener
{
    private final int callbackObject;
    private final int callbackMethod;
    private final File copiedImage;

    public ShareActivityCallback(int callbackObject, int callbackMethod, File copiedImage)
    {
        this.callbackObject = callbackObject;
        this.callbackMethod = callbackMethod;
        this.copiedImage = copiedImage;
    }

    public void startActivity(Intent intent)
    {
        int requestCode = PluginRegistry.registerActivityResultListener(this);
        FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PluginRegistry.unregisterActivityResultListener(requestCode);

        if (copiedImage != null)
        {
            copiedImage.delete();
        }

        NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
    }
}
