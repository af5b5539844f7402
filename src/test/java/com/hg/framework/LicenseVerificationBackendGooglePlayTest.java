/*
 * Runs the Google Play license backend through LicenseVerificationManager with a public key the
 * check refuses. It then checks that the refusal is only logged: one log line under the backend's
 * tag and no native calls at all.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.LicenseVerificationManager;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerificationBackendGooglePlayTest {
    @After
    public void tearDown() {
        // Disposing, running posted work and clearing recorded calls keeps anything from this test
        // carrying into the next.
        LicenseVerificationManager.dispose("lvl");
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.clear();
    }

    @Test
    public void refusedLicenceIsNotReported() {
        Robolectric.buildActivity(Application.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears calls made while the activity started, so the final assertion sees only what the
        // license check produced.
        NativeCalls.clear();
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("googleplay.public.key", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        // 5 is the callback id the manager is configured with.
        LicenseVerificationManager.configure(5);
        assertTrue(LicenseVerificationManager.create("lvl", "com.hg.framework.LicenseVerificationBackendGooglePlay", config));
        LicenseVerificationManager.init("lvl");
        // Idles so the verification result posted to the main looper is handled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LicenseVerificationBackendGooglePlay.LOG_TAG);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("not licensed"));
        assertTrue(NativeCalls.all().isEmpty()); // no LICENSE_VERIFIED, nothing else
    }
}
