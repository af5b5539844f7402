/*
 * Robolectric tests that run several interstitial backends through InterstitialManager and compare
 * the callbacks AdTests records against an expected list. Each test fills the shared config map,
 * then goes through create, init, request and show using small helpers. Each helper idles the main
 * looper so posted work has run before the next step or assertion. Static SDK fields the tests
 * set, and the Supersonic rewards server address, outlive a test, so tearDown puts them back and
 * stops the local HTTP server when one was started.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.InterstitialManager;
import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sun.net.httpserver.HttpServer;
import com.supersonicads.sdk.SSAPublisher;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialBackendsTest {
    private Application app;
    private final HashMap<String, String> config = new HashMap<>();
    private HttpServer server;
    /**
     * Captured when the test instance is built so tearDown can restore the address after the
     * Supersonic test points it at a local server.
     */
    private final String rewardsServer = SupersonicManager.sRewardsServer;

    @Before
    public void setUp() {
        // The activity is kept so the Sponsorpay test can read the activity the backend starts and
        // hand its result back.
        app = AdTests.startWithConsent().get();
        // The 6 configured here is the number that leads every expected callback entry below.
        InterstitialManager.configure(6);
    }

    @After
    public void tearDown() {
        // Static SDK state survives between tests in one run, so each field a test may set is
        // reset here.
        AdTests.cleanUp();
        SPBrandEngageClient.INSTANCE.coinsPerEngagement = 0;
        SSAPublisher.campaigns.clear();
        SupersonicManager.sRewardsServer = rewardsServer;
        // Only the Supersonic test starts a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * create must return true for the fully qualified class built from the short backend name; the
     * idle lets init work posted to the main looper finish.
     */
    private void createAndInit(String name, String backend) {
        assertTrue(InterstitialManager.create(name, "com.hg.framework." + backend, config));
        InterstitialManager.init(name);
        AdTests.idle();
    }

    private void request(String name) {
        InterstitialManager.requestInterstitial(name);
        AdTests.idle();
    }

    private void show(String name) {
        InterstitialManager.showInterstitial(name);
        AdTests.idle();
    }

    /**
     * Overwrites the same four keys on each call, so calling it again mid-test reconfigures the
     * next backend created from the shared map without clearing it.
     */
    private void unityAds(String adUnit, String rewarded, String reward) {
        config.put("unityads.game.id", "1234567");
        config.put("unityads.ad.unit.id", adUnit);
        config.put("unityads.use.rewarded.interstitial", rewarded);
        config.put("unityads.reward.amount", reward);
    }

    @Test
    public void unityAdsRewardedVideo() {
        unityAds("Rewarded_Android", "true", "25");
        createAndInit("video", "InterstitialBackendUnityAds");
        request("video");
        assertTrue(InterstitialManager.isInterstitialReady("video"));
        show("video");
        assertFalse(InterstitialManager.isInterstitialReady("video"));
        // The rewarded request reports ready with the reward amount; show reports its start and
        // then completion with the same amount, and the ad is no longer ready once shown.
        assertEquals(List.of("6/1 video[25]", "6/4 video", "6/2 video[25]"), AdTests.callbacks());
    }

    @Test
    public void unityAdsRewardIsTheConfiguredAmountOnlyForRewardedAds() {
        unityAds("Interstitial_Android", "false", "25");
        createAndInit("plain", "InterstitialBackendUnityAds");
        request("plain");
        show("plain");
        // The negative amount is only requested; the expected list shows it reported as 0 in the
        // ready callback.
        unityAds("Rewarded_Android", "true", "-5");
        createAndInit("negative", "InterstitialBackendUnityAds");
        request("negative");
        unityAds("Rewarded_Android", "true", "0");
        createAndInit("zero", "InterstitialBackendUnityAds");
        request("zero");
        show("zero"); // a completed video with no reward still reaches the game as finished
        // The plain ad reports no bracketed amount and ends with 6/5, while the zero-reward ad,
        // ready as 6/0 like the plain one, still ends with 6/2 and [0].
        assertEquals(List.of("6/0 plain", "6/4 plain", "6/5 plain", "6/1 negative[0]",
                "6/0 zero", "6/4 zero", "6/2 zero[0]"), AdTests.callbacks());
    }

    @Test
    public void unityAdsStartFailureReachesTheGameAsInvalidRequest() {
        unityAds("Interstitial_Android", "false", "0");
        // A game id that is not a number makes the SDK's initialization fail.
        config.put("unityads.game.id", "not-a-number");
        // create and init are called directly, so no idle runs between init and the request.
        assertTrue(InterstitialManager.create("video", "com.hg.framework.InterstitialBackendUnityAds", config));
        InterstitialManager.init("video");
        request("video"); // asked for before the SDK has answered init
        assertEquals(List.of("6/3 video[2]"), AdTests.callbacks()); // INVALID_ARGUMENT -> INTERSTITIAL_ERROR_INVALID_REQUEST
    }

    @Test
    public void admobRequestTimesOutAfter20Seconds() {
        // the real SDK: with no network here, no ad ever loads
        config.put("admob.application.identifier", "ca-app-pub-0000000000000000/0000000000");
        createAndInit("admob", "InterstitialBackendAdmob");
        request("admob");
        // After 19.9 s of simulated time the request has not yet timed out, so nothing has been
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19900));
        assertEquals(List.of(), AdTests.callbacks());
        // The last 100 ms reaches the 20-second mark, where the timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(InterstitialManager.isInterstitialReady("admob"));
        // Showing an ad that never loaded still produces the 6/5 callback after the error.
        show("admob");
        assertEquals(List.of("6/3 admob[0]", "6/5 admob"), AdTests.callbacks()); // INTERSTITIAL_ERROR_NETWORK
    }

    @Test
    public void chartboostInterstitial() {
        config.put("chartboost.application.identifier", "app-id");
        config.put("chartboost.application.signature", "app-signature");
        createAndInit("cb", "InterstitialBackendChartboost");
        request("cb");
        assertTrue(InterstitialManager.isInterstitialReady("cb"));
        show("cb");
        assertEquals(List.of("6/0 cb", "6/4 cb", "6/5 cb"), AdTests.callbacks());
    }

    @Test
    public void sponsorpayRewardedVideoPaysTheCoinsRoundedUp() {
        config.put("sponsorpay.application.identifier", "12345");
        config.put("sponsorpay.security.token", "token");
        // At 2.5 coins per engagement the expected reward is 3, so the amount is rounded up.
        SPBrandEngageClient.INSTANCE.coinsPerEngagement = 2.5;
        createAndInit("sp", "InterstitialBackendSponsorpay");
        request("sp");
        assertTrue(InterstitialManager.isInterstitialReady("sp"));
        show("sp");
        // Showing starts the SDK's video activity for result; its intent is used both to launch
        // that activity and to deliver the result.
        Intent video = shadowOf(app).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(SPBrandEngageActivity.class, video).setup(); // the player watches it
        AdTests.idle();
        // Returning RESULT_OK to the starter produces the reward and closing callbacks checked
        // next.
        shadowOf(app).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals(List.of("6/0 sp", "6/2 sp[3]", "6/5 sp"), AdTests.callbacks());
    }

    @Test
    public void supersonicRewardedVideoPaysWhatTheRewardServerGrants() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the rewards
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check.php", ex -> reply(ex, "25@1700000000"));
        server.createContext("/claim.php", ex -> reply(ex, "ok"));
        server.start();
        SupersonicManager.sRewardsServer = "http://127.0.0.1:" + server.getAddress().getPort();
        // One campaign worth 10, which appears as the amount in the ready callback.
        SSAPublisher.campaigns.add(10);
        config.put("supersonic.application.identifier", "app-key");
        config.put("supersonic.application.name", "pacific");
        createAndInit("old", "InterstitialBackendSupersonic");
        InterstitialManager.dispose("old"); // a reloaded module: the reward goes to its successor
        AdTests.idle();
        createAndInit("ss", "InterstitialBackendSupersonic");
        request("ss");
        assertTrue(InterstitialManager.isInterstitialReady("ss"));
        show("ss");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the reward check starts a second later
        // The reward check runs off the main thread, so this polls up to 100 times at 50 ms, about
        // five seconds, idling each round and stopping once three callbacks are in.
        for (int i = 0; i < 100 && AdTests.callbacks().size() < 3; i++) {
            Thread.sleep(50);
            AdTests.idle();
        }
        // The server's 25 arrives after the show has finished, and only for "ss"; the disposed
        // "old" module reports nothing.
        assertEquals(List.of("6/1 ss[10]", "6/5 ss", "6/2 ss[25]"), AdTests.callbacks());
    }

    /**
     * Sends status 200 with a length equal to the UTF-8 byte count; closing the body stream in
     * try-with-resources completes the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
