/*
 * Tests the offer wall currency backend through VirtualCurrencyManager: opening the wall, the
 * callback sent when it closes, currency reported after a delayed request, retries while nothing
 * has been earned, and dispose. Fyber.addCoins sets what the backend will find, and main-looper
 * time is advanced with idleFor, because currency requests run after a delay. callbacks() reads
 * and then clears the record, so each assertion sees only what arrived since the previous one.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.Fyber;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VirtualCurrencyBackendSponsorpayTest {
    private static final String BACKEND = "offerwall";
    private static final int CALLBACK_ID = 7;

    @After
    public void tearDown() {
        VirtualCurrencyManager.dispose(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        // Called after dispose, so coins a test added don't carry into the next one.
        Fyber.takeCoins();
        NativeCalls.clear();
    }

    private static HashMap<String, String> config() {
        HashMap<String, String> config = new HashMap<>();
        config.put("sponsorpay.application.identifier", "12345");
        config.put("sponsorpay.security.token", "token");
        return config;
    }

    /** Starts the game with the offer wall backend created and initialised as the native game does. */
    private static Application startWithBackend() {
        Application app = Robolectric.buildActivity(Application.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.clear();
        VirtualCurrencyManager.configure(CALLBACK_ID);
        // Creation succeeds only with both the application id and the security token; the last
        // test shows it fails without the token.
        assertEquals(true, VirtualCurrencyManager.create(BACKEND, VirtualCurrencyBackendSponsorpay.class.getName(), config()));
        VirtualCurrencyManager.init(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The callbacks the engine got: method ordinal, name and details. */
    private static List<String> callbacks() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            if (call.method.equals("fireNativeCallback")) {
                // Any callback in these tests with a different object id fails the test here.
                assertEquals(CALLBACK_ID, call.args[0]);
                String[] details = (String[]) call.args[3];
                // Each entry is args[1], the backend name, then the details joined by commas, e.g.
                // "1 offerwall 40".
                out.add(call.args[1] + " " + call.args[2] + (details == null ? "" : " " + String.join(",", details)));
            }
        }
        // Clearing after each read keeps the next read limited to new callbacks.
        NativeCalls.clear();
        return out;
    }

    @Test
    public void offerWallOpensClosesAndCurrencyArrives() {
        Application app = startWithBackend();
        VirtualCurrencyManager.requestOffers(BACKEND);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult wall = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(com.fyber.requesters.c.OFFER_WALL, wall.intent.getAction());
        assertEquals("12345", wall.intent.getStringExtra("appId"));
        // Opening the wall sends no callback.
        assertEquals(List.of(), callbacks());

        // the user earns 40 coins on the wall and closes it; the currency is asked for a second later
        Fyber.addCoins(40);
        shadowOf(app).receiveResult(wall.intent, Activity.RESULT_OK, null);
        // Closing the wall sends callback 0 at once; the currency callback 1 only comes after the
        // one-second delay.
        assertEquals(List.of("0 offerwall"), callbacks());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("1 offerwall 40"), callbacks());

        // asked for by the game
        Fyber.addCoins(2.4);
        VirtualCurrencyManager.requestCurrencyUpdate(BACKEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 2.4 coins are reported as 2: the fraction is dropped.
        assertEquals(List.of("1 offerwall 2"), callbacks());
    }

    @Test
    public void withNothingEarnedTheRequestIsRetriedLater() {
        startWithBackend();
        VirtualCurrencyManager.requestCurrencyUpdate(BACKEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing has been earned yet, so no callback is sent and the request is retried later.
        assertEquals(List.of(), callbacks());
        Fyber.addCoins(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of(), callbacks()); // the next try is 10 s after the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Eleven seconds after the request, the retry finds the 5 coins added in between.
        assertEquals(List.of("1 offerwall 5"), callbacks());
    }

    @Test
    public void disposeStopsRequestsAndMissingCredentialsFailCreate() {
        Application app = startWithBackend();
        VirtualCurrencyManager.requestCurrencyUpdate(BACKEND);
        VirtualCurrencyManager.dispose(BACKEND);
        VirtualCurrencyManager.requestOffers(BACKEND);
        Fyber.addCoins(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        // Disposing right after the request stops the pending delayed request; requestOffers after
        // dispose opens no wall, even ten minutes later.
        assertEquals(List.of(), callbacks());

        HashMap<String, String> noToken = config();
        noToken.remove("sponsorpay.security.token");
        assertFalse(VirtualCurrencyManager.create("other", VirtualCurrencyBackendSponsorpay.class.getName(), noToken));
    }
}
