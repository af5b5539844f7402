/*
 * The program's start (README: mvn -q -Pstart test). Android is Robolectric here: it resolves the
 * manifest's launcher entry, starts that activity through create, start and resume, lets the
 * engine stand-in do its boot call, and prints the activity's state and what the engine's native
 * side received.
 */
package com.hg.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the manifest's launcher intent; its component names the
        // activity class started below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launch);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume. Idling the main looper then
        // runs what those steps posted, such as the engine's boot call.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = controller.get();
        // The launcher activity has to be the game's Application class, or this cast throws.
        com.hg.android.cocos2dx.Application game = (com.hg.android.cocos2dx.Application) activity;
        System.out.println("activity: " + activity.getClass().getName()
                + " state=" + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
                + " paused=" + game.paused + " unfocused=" + game.unfocused + " suspended=" + game.suspended);
        System.out.println("game view running: " + ((Cocos2dxActivity.Cocos2dxGLSurfaceView) game.getGameLayout().getChildAt(0)).isRunning());
        // The stored news timestamp and the notification channel are read back as signs that
        // startup work ran; a missing channel makes getNotificationChannel return null and this
        // line throw.
        System.out.println("startup done: news timestamp="
                + activity.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", null)
                + ", notification channel="
                + activity.getSystemService(android.app.NotificationManager.class)
                        .getNotificationChannel(activity.getPackageName() + ".notificationChannel").getId());
        // NativeCalls holds the calls that reached the engine's native side.
        System.out.println("engine native side received " + NativeCalls.all().size() + " call(s):");
        for (NativeCalls.Call call : NativeCalls.all()) {
            System.out.println("  " + call);
        }
    }
}
