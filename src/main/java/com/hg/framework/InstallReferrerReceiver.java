/*
 * Forwards each broadcast it receives to every receiver the package manager finds for the
 * com.hg.framework.INSTALL_REFERRER action. Each enabled target is created by reflection from its
 * class name and gets the original context and intent, so one broadcast can reach several
 * receivers.
 */
package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent receiverIntent = new Intent();
        receiverIntent.setAction("com.hg.framework.INSTALL_REFERRER");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receiverInfos = packageManager.queryBroadcastReceivers(receiverIntent, 0);

        for (ResolveInfo info : receiverInfos) {
            ActivityInfo activityInfo = info.activityInfo;
            try {
                // Disabled receivers are skipped. Each target class needs a no-argument
                // constructor that can be reached by reflection.
                if (activityInfo.enabled) {
                    Class<?> classe = Class.forName(activityInfo.name);
                    ((BroadcastReceiver) classe.newInstance()).onReceive(context, intent);
                }
            } catch (Exception e) {
                // A failure to load, create or run one receiver is logged and the loop goes on, so
                // the remaining receivers still get the broadcast.
                Log.e("Cocos2dx", "InstallReferrerReceiver: Failed to execute reciever: " + activityInfo.name + " " + e.getMessage());
            }
        }
    }
}
