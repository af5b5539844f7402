/*
 * Broadcast receiver that asks BillingManager to restore purchases for one named billing backend
 * whenever an intent reaches it. The intent's content is ignored. The backend name given at
 * construction decides which backend restores.
 */
package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hg.framework.manager.BillingManager;

/**
 * Receives broadcast intents and requests a restore of purchases.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    public IabBroadcastReceiver(String backendName, boolean debugLogging)
    {
        this.debugLogging = debugLogging;
        this.backendName = backendName;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // When debug logging is on, the backend name and the receiving thread are logged before
        // the restore request.
        if (debugLogging)
        {
            String message = "BillingBackendGooglePlay(" + this.backendName + "): onReceive()";
            message += "\n    Thread: " + FrameworkWrapper.getThreadInfo();
            FrameworkWrapper.logDebug(message);
        }
        BillingManager.requestRestorePurchases(backendName);
    }

    private final boolean debugLogging;
    private final String backendName;
}
