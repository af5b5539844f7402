/*
 * Checks under Robolectric that ad backends created through InterstitialManager and AdManager wait
 * for enough GDPR consent. At consent 1 no banner view appears and no callback is recorded, even
 * after an interstitial request. Raising consent to 3 brings the banner area and lets a request
 * answer. A consent change of -2 then removes the banner, so no interstitial is ready and the
 * banner width is 0. AdTests supplies the started Application, main-looper idling and the recorded
 * engine callbacks.
 */
package com.hg.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.AdTests;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.core.R;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {
    @After
    public void tearDown() {
        // Runs after every test, even a failing one; the managers are used only through static
        // calls, so their state would otherwise outlive a test.
        AdTests.cleanUp();
    }

    @Test
    public void adsStartOnlyAboveMinimalConsentAndStopWhenItDrops() {
        Application app = AdTests.start().get();
        HashMap<String, String> config = new HashMap<>();
        config.put("unityads.game.id", "1234567");
        config.put("unityads.ad.unit.id", "Video_Android");
        // The 6 set here comes back as the first number of each recorded callback, as in "6/0
        // video" below.
        InterstitialManager.configure(6);
        assertTrue(InterstitialManager.create("video", "com.hg.framework.InterstitialBackendUnityAds", config));
        assertTrue(AdManager.create("banner", "com.hg.framework.AdBackendUnityAds", config));

        FrameworkWrapper.setGDPRConsent(1); // minimal consent: nothing starts
        InterstitialManager.init("video");
        AdManager.init("banner");
        InterstitialManager.requestInterstitial("video");
        // Runs the work posted to the main thread, so any callback from the request above would be
        // recorded before the check.
        AdTests.idle();
        assertNull(app.findViewById(R.id.offline_banner)); // no banner area
        assertEquals(List.of(), AdTests.callbacks());

        FrameworkWrapper.setGDPRConsent(3); // the managers init their backends now
        AdTests.idle();
        assertNotNull(app.findViewById(R.id.offline_banner));
        InterstitialManager.requestInterstitial("video");
        AdTests.idle();
        // Exactly one callback is recorded: the configured id 6, then 0, then the interstitial's
        // name.
        assertEquals(List.of("6/0 video"), AdTests.callbacks());

        // what setGDPRConsent tells the managers on a drop, before it ends the process
        InterstitialManager.onConsentChanged(-2);
        AdManager.onConsentChanged(-2);
        AdTests.idle();
        assertNull(app.findViewById(R.id.offline_banner));
        assertFalse(InterstitialManager.isInterstitialReady("video"));
        // A width of 0 shows that the banner is no longer placed.
        assertEquals(0, AdManager.getAdWidth("banner"));
    }
}
