/*
 * Checks the game activity's lifecycle rules under Robolectric. Lifecycle events reach listeners
 * registered with PluginRegistry, and suspendGame holds the game paused through onPause and focus
 * changes until resumeGame. Focus loss pauses only when resume-on-focus is set, and dream
 * broadcasts suspend and resume the game through the receiver the activity registers. The listener
 * registration and the resume-on-focus flag are static, so tearDown clears both after every test.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * The listener records each lifecycle callback by name, so a test compares the whole sequence
     * at once.
     */
    private final List<String> events = new ArrayList<>();
    private final IActivityLifecycleListener listener = new IActivityLifecycleListener() {
        public void onCreate() { events.add("create"); }
        public void onStart() { events.add("start"); }
        public void onRestart() { events.add("restart"); }
        public void onResume() { events.add("resume"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onDestroy() { events.add("destroy"); }
    };

    @After
    public void tearDown() {
        PluginRegistry.unregisterActivityLifecycleListener(listener);
        Application.setResumeOnFocus(false);
    }

    /**
     * The engine's GL view is the game layout's first child, and the tests read its running flag
     * as the engine's run state.
     */
    private static boolean running(Application app) {
        return ((Cocos2dxActivity.Cocos2dxGLSurfaceView) app.getGameLayout().getChildAt(0)).isRunning();
    }

    /**
     * setup runs create, start and resume, and idling the main looper runs the tasks startup
     * posted, so tests see the finished start.
     */
    private static ActivityController<Application> start() {
        ActivityController<Application> c = Robolectric.buildActivity(Application.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void startsResumedAndRunsTheEngineStartup() {
        Application app = start().get();
        // Passes whether or not Robolectric gave the window focus, as long as the unfocused flag
        // agrees.
        assertTrue(app.hasWindowFocus() || !app.unfocused);
        assertFalse(app.paused || app.suspended);
        assertTrue(running(app));
        assertEquals(app, Application.getInstance());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(app.getPackageName() + ".notificationChannel"));
        assertNotNull(app.getSharedPreferences("frameworkData", 0).getString("framework.news.lastviewed", null));
    }

    @Test
    public void lifecycleReachesRegisteredListener() {
        PluginRegistry.registerActivityLifecycleListener(listener);
        ActivityController<Application> c = start();
        c.pause().stop().restart().resume().pause().stop().destroy(); // restart runs onStart too
        assertEquals(List.of("create", "start", "resume", "pause", "stop", "restart", "start", "resume",
                "pause", "stop", "destroy"), events);
    }

    @Test
    public void suspendKeepsGamePausedUntilResumeGame() {
        ActivityController<Application> c = start();
        Application app = c.get();
        // The listener is registered after start, so the recorded events begin with what
        // suspendGame sends.
        PluginRegistry.registerActivityLifecycleListener(listener);

        app.suspendGame();
        assertTrue(app.suspended);
        assertFalse(running(app));
        // suspendGame on its own sends listeners a pause and stops the engine view.
        assertEquals(List.of("pause"), events);

        // onPause skips its work while suspended; focus back does not resume a suspended game
        c.pause();
        assertFalse(app.paused);
        assertEquals(List.of("pause"), events);
        app.onWindowFocusChanged(true);
        assertFalse(running(app));

        app.resumeGame();
        assertFalse(app.suspended);
        assertTrue(running(app));
    }

    @Test
    public void focusLossPausesOnlyWithResumeOnFocus() {
        Application app = start().get();
        app.onWindowFocusChanged(false);
        assertTrue(app.unfocused);
        assertFalse(app.paused);
        assertTrue(running(app)); // nothing paused it

        // Focus comes back first, so the next loss is a real change, this time with
        // resume-on-focus set.
        app.onWindowFocusChanged(true);
        Application.setResumeOnFocus(true);
        app.onWindowFocusChanged(false);
        assertTrue(app.paused);
        assertFalse(running(app));

        app.onWindowFocusChanged(true);
        assertFalse(app.paused || app.unfocused);
        assertTrue(running(app));
    }

    @Test
    public void focusBackAfterALifecycleResumeResumesOnce() {
        Application.setResumeOnFocus(true);
        ActivityController<Application> c = start();
        Application app = c.get();
        PluginRegistry.registerActivityLifecycleListener(listener);
        // The order is lifecycle pause, focus loss, lifecycle resume, then focus gain; listeners
        // must see one pause and one resume, with no second resume from the focus gain.
        c.pause();
        app.onWindowFocusChanged(false);
        c.resume();
        app.onWindowFocusChanged(true);
        assertEquals(List.of("pause", "resume"), events);
        assertTrue(running(app));
    }

    @Test
    public void dreamReceiverIsGoneAfterASuspendedActivityIsDestroyed() {
        ActivityController<Application> c = start();
        c.get().suspendGame();
        c.pause().stop().destroy();
        // Every receiver still registered with the application is checked by class name, and a
        // DreamReceiver among them fails the test with that name.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver().getClass().getName(), w.getBroadcastReceiver().getClass().getName().contains("DreamReceiver"));
        }
    }

    @Test
    public void dreamStartedSuspendsAndDreamStoppedResumes() {
        Application app = start().get();
        // Idling the main looper delivers the broadcast, which reaches the game only through the
        // receiver registered at startup.
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.suspended);
        assertFalse(running(app));

        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.suspended);
        assertTrue(running(app));
    }
}
