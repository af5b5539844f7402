/*
 * Tests that the app passes the store's INSTALL_REFERRER broadcast on to receivers registered for
 * "com.hg.framework.INSTALL_REFERRER", and keeps going past one that throws. startWithTargets
 * registers test receivers with the shadow package manager, and sendReferrer broadcasts a referrer
 * extra to the app's package and drains the main looper. Target records each referrer in a shared
 * static list that tearDown clears. The failure test expects one log entry under the "Cocos2dx"
 * tag and the referrer still reaching the later receiver.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    /**
     * Static because the framework, not the test, creates the receivers; tearDown clears it
     * between tests.
     */
    static final List<String> received = new ArrayList<>();

    /** A receiver of the app's own referrer broadcast. */
    public static class Target extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getStringExtra("referrer"));
        }
    }

    /**
     * Always throws, so the test can check delivery continues past a failing receiver.
     */
    public static class Failing extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            throw new IllegalStateException("fails");
        }
    }

    @After
    public void tearDown() {
        received.clear();
    }

    private static Application startWithTargets(Class<?>... targets) {
        Application app = Robolectric.buildActivity(Application.class).setup().get();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (Class<?> target : targets) {
            ComponentName name = new ComponentName(app, target);
            // Receivers are found only through the package manager, so each needs both its
            // component and its intent filter registered.
            pm.addReceiverIfNotPresent(name);
            pm.addIntentFilterForReceiver(name, new IntentFilter("com.hg.framework.INSTALL_REFERRER"));
        }
        return app;
    }

    private static void sendReferrer(Application app) {
        // Restricted to the app's own package, so only its receivers get the store broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerReachesTheAppsReceivers() {
        sendReferrer(startWithTargets(Target.class));
        assertEquals(List.of("utm_source=store"), received);
    }

    @Test
    public void aFailingReceiverDoesNotStopTheOthers() {
        // Failing is registered first, so it runs before Target.
        sendReferrer(startWithTargets(Failing.class, Target.class));
        assertEquals(List.of("utm_source=store"), received);
        assertEquals(1, ShadowLog.getLogsForTag("Cocos2dx").size()); // Failing's, which ran first
    }
}
