/*
 * Tests the Google Play expansion-file backend by driving it through ExpansionFileManager the way
 * the native game does, then reading what reached native code from NativeCalls and what the
 * activity shows. startWithBackend builds the activity, sets callback object 7, creates backend
 * "obb" with version 3 and file size 5, and initialises it. Each test then triggers a check or an
 * alarm and inspects the recorded calls, the status view or the started service. Results are
 * posted to the main looper, so each test idles it before asserting. tearDown disposes the backend
 * and deletes any placed file so the next test starts with nothing on storage.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.ExpansionFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileBackendGooglePlayTest {
    /**
     * Expansion file placed by a test; it stays null when no test creates one, and tearDown
     * deletes it when set.
     */
    private File obb;

    @After
    public void tearDown() {
        // Disposing before idling lets any work posted by disposal run now, before the recorded
        // calls are cleared for the next test.
        ExpansionFileManager.dispose("obb");
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.clear();
        if (obb != null) {
            obb.delete();
        }
    }

    /**
     * Runs every task queued on the main looper; the backend's answers are read only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started app, with the backend created and initialised as the native game does. */
    private static Application startWithBackend() {
        Application app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        // Drops the calls made while the activity started, so tests count only the backend's own
        // calls.
        NativeCalls.clear();
        HashMap<String, String> config = new HashMap<String, String>();
        // Version 3 and size 5 must match the file the present-file test writes: name
        // "main.3.<package>.obb" holding exactly 5 bytes.
        config.put("googleplay.obb.version", "3");
        config.put("googleplay.obb.filesize", "5");
        // 7 is the object id that comes back as the first argument of every fireNativeCallback.
        ExpansionFileManager.configure(7);
        assertTrue(ExpansionFileManager.create("obb", "com.hg.framework.ExpansionFileBackendGooglePlay", config));
        ExpansionFileManager.init("obb");
        idle();
        return app;
    }

    @Test
    public void fileInPlaceIsReportedAvailableWithItsPath() throws Exception {
        Application app = startWithBackend();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        dir.mkdirs();
        obb = new File(dir, "main.3." + app.getPackageName() + ".obb");
        FileOutputStream out = new FileOutputStream(obb);
        out.write(new byte[5]);
        out.close();

        ExpansionFileManager.checkForExpansionFiles("obb");
        idle();

        List<NativeCalls.Call> calls = NativeCalls.all();
        // A file in place gives exactly one callback: object 7, message 0, backend name "obb" and
        // the file's path as the only detail.
        assertEquals(1, calls.size());
        assertEquals("fireNativeCallback", calls.get(0).method);
        assertEquals(7, calls.get(0).args[0]);
        assertEquals(0, calls.get(0).args[1]); // CALLBACK_ON_EXPANSIONFILE_AVAILABLE
        assertEquals("obb", calls.get(0).args[2]);
        assertArrayEquals(new String[] { obb.getPath() }, (String[]) calls.get(0).args[3]);
        assertEquals(null, app.findViewById(R.id.apkexpansion_status_text)); // no download screen
    }

    @Test
    public void missingFileStartsTheDownloaderWhoseLicenceIsRefused() {
        Application app = startWithBackend();
        // Android creates the declared service and binds the backend's stub to it
        ServiceController<ApkDownloaderService> service = Robolectric.buildService(ApkDownloaderService.class).create();
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApkDownloaderService.class), service.get().onBind(null));

        ExpansionFileManager.checkForExpansionFiles("obb");
        idle();
        TextView status = app.findViewById(R.id.apkexpansion_status_text);
        // With no file in place, the check starts the downloader service instead of calling back.
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(ApkDownloaderService.class.getName(), started.getComponent().getClassName());

        // Running the start command makes the service attempt licensing; here the licence is
        // refused, and the status view shows the unlicensed failure string.
        service.withIntent(started).startCommand(0, 1);
        idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
        assertTrue(NativeCalls.all().isEmpty()); // the game is not told the file is there
    }

    @Test
    public void alarmRestartsTheDownloadService() {
        Application app = startWithBackend();
        // Even an empty intent makes the alarm receiver start the downloader service again.
        new ApkAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(ApkDownloaderService.class.getName(), started.getComponent().getClassName());
    }
}
