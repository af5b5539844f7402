/*
 * Receives the alarm that scheduleNotification sets and posts the notification it carries, under
 * the identifier it carries, so a later notification with the same identifier replaces it.
 */
package com.hg.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Notification notification = intent.getParcelableExtra("com.hg.framework.NOTIFICATION_DATA");
        if (notification == null)
        {
            return;
        }

        int identifier = intent.getIntExtra("com.hg.framework.NOTIFICATION_IDENTIFIER", 0);
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.notify(identifier, notification);
    }
}
