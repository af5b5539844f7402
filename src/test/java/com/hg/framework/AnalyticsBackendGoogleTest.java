/*
 * Drives the Google Analytics backend through AnalyticsManager under Robolectric and compares the
 * hits that GoogleAnalytics records with expected parameter maps. Each test starts the game
 * activity, creates a backend named "ga" from a configuration map and then calls init. Manager
 * calls queue work on the main looper, so idle() must run before hits are read. tearDown disposes
 * "ga" and clears the hit list from GoogleAnalytics.getInstance, so each test reads only its own
 * hits.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.AnalyticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBackendGoogleTest {
    /**
     * Fully qualified class name of the backend that AnalyticsManager.create is asked to build.
     */
    private static final String BACKEND = "com.hg.framework.AnalyticsBackendGoogle";

    @After
    public void tearDown() {
        AnalyticsManager.dispose("ga");
        idle();
        GoogleAnalytics.getInstance(null).getHits().clear();
    }

    /**
     * Runs every task posted to the main looper so far; backend work queued by manager calls only
     * takes effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the game activity through its full lifecycle, then drains the looper so start-up
     * tasks finish before any backend is created.
     */
    private static Application start() {
        Application app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        return app;
    }

    /**
     * Builds one expected hit from the configured tracking id, the hit type and params read as
     * key, value pairs. An odd number of params throws on the last key. For example, hit("event",
     * "&ec", "score", "&ev", "120") gives {&tid=UA-7-1, &t=event, &ec=score, &ev=120}.
     */
    private static Map<String, String> hit(String type, String... params) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&tid", "UA-7-1");
        hit.put("&t", type);
        for (int i = 0; i < params.length; i += 2) {
            hit.put(params[i], params[i + 1]);
        }
        return hit;
    }

    @Test
    public void eventsAndViewsAreSentAsHits() {
        Application app = start();
        HashMap<String, String> config = new HashMap<String, String>();
        // The key carries the instance name "ga" as a prefix; the second test shows that the same
        // key without the prefix is not found.
        config.put("ga.google.application.identifier", "UA-7-1");
        AnalyticsManager.configure(3);
        assertTrue(AnalyticsManager.create("ga", BACKEND, config));
        AnalyticsManager.init("ga");
        // The event name becomes &ec, the first string parameter &ea (or the name again when none
        // is given), the second &el, and a number &ev, as the expected list spells out.
        AnalyticsManager.logEvent("ga", "start");
        AnalyticsManager.logEventWithValue("ga", "score", 120);
        AnalyticsManager.logEventWithStringParameter("ga", "level", "won", "island");
        AnalyticsManager.logEventWithIntegerParameter("ga", "coins", "shop", 30);
        AnalyticsManager.logEventWithStringParameterAndValue("ga", "boss", "beaten", "carrier", 7);
        AnalyticsManager.enterView("ga", "menu");
        idle();

        // The list is compared in order, so the order of the calls above is part of the check;
        // numbers arrive as strings, with 120 sent as "120".
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getHits();
        assertEquals(List.of(
                hit("event", "&ec", "start", "&ea", "start"),
                hit("event", "&ec", "score", "&ea", "score", "&ev", "120"),
                hit("event", "&ec", "level", "&ea", "won", "&el", "island"),
                hit("event", "&ec", "coins", "&ea", "shop", "&ev", "30"),
                hit("event", "&ec", "boss", "&ea", "beaten", "&el", "carrier", "&ev", "7"),
                hit("screenview", "&cd", "menu")), hits);

        // After dispose the late event adds no hit, and the same list object still holds six
        // entries.
        AnalyticsManager.dispose("ga");
        AnalyticsManager.logEvent("ga", "after");
        idle();
        assertEquals(6, hits.size());
    }

    @Test
    public void initWithoutApplicationIdentifierFails() {
        start();
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("google.application.identifier", "UA-7-1"); // the key is read under the backend's name
        assertTrue(AnalyticsManager.create("ga", BACKEND, config));
        // init itself, or a task it posts that runs during idle(), must throw; either way the
        // RuntimeException must name the missing application identifier.
        try {
            AnalyticsManager.init("ga");
            idle();
            fail("init without an application identifier");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("application identifier"));
        }
    }
}
