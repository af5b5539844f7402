/*
 * Drives the Play Games social backend through SocialGamingManager under Robolectric and checks
 * the callbacks that reach the native side, read through NativeCallbacks for callback object 61.
 * Setup starts the game activity, maps the game names first_win, kills and high to Play Games ids,
 * defines three achievements, and then creates and initialises backend "gp". A test signs a player
 * in by setting the static GamesSignInClient.account before calling login. Most calls only queue
 * work on the main looper, so callbacks appear after idle(); image downloads run on another thread
 * and are polled by awaitCallbacks. Teardown disposes the backend, clears the account and empties
 * the record, so each test starts signed out with no callbacks.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.SocialGamingManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialGamingBackendGooglePlayTest {
    /**
     * NativeCallbacks keeps only the fireNativeCallback calls whose first argument equals this id,
     * so it has to match the value given to configure.
     */
    private static final int CALLBACK = 61;
    private Activity app;
    private NativeCallbacks callbacks;

    @Before
    public void startGameAndBackend() throws Exception {
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        // Drops what starting the activity sent to the native side, so callbacks.all() holds only
        // what the backend sends.
        NativeCalls.clear();
        callbacks = new NativeCallbacks(CALLBACK, "com.hg.framework.manager.SocialGamingManager$CallbackType");
        HashMap<String, String> config = new HashMap<>();
        // Keys of the form googleplay.map.achievement.<name> map a game name to a Play Games id;
        // CgkI_steps is defined below but not mapped, so it is reported under its raw id.
        config.put("googleplay.map.achievement.first_win", "CgkI_first");
        config.put("googleplay.map.achievement.kills", "CgkI_kills");
        config.put("googleplay.map.leaderboard.high", "CgkI_high");
        // Each definition gives the id, name, type and total steps; the received lists report the
        // three achievements in this order.
        AchievementsClient.define("CgkI_first", "First win", Achievement.TYPE_STANDARD, 1);
        AchievementsClient.define("CgkI_kills", "Kills", Achievement.TYPE_INCREMENTAL, 10);
        AchievementsClient.define("CgkI_steps", "Steps", Achievement.TYPE_INCREMENTAL, 3);
        // The callback object is set before the backend is created, so its callbacks carry the id
        // that the filter expects.
        SocialGamingManager.configure(CALLBACK);
        SocialGamingManager.create("gp", "com.hg.framework.SocialGamingBackendGooglePlay", config);
        SocialGamingManager.init("gp");
        // Runs the work that init queued, so each test begins with the backend ready.
        idle();
    }

    @After
    public void tearDown() {
        SocialGamingManager.dispose("gp");
        idle();
        // The account is static and outlives this test instance, so it is cleared here or the next
        // test would start signed in.
        GamesSignInClient.account = null;
        NativeCalls.clear();
    }

    private static void idle() {
        // Runs every main-looper task that is due now; tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String id, String name, String icon) {
        // A null icon gives the Player no Uri, which shows as an empty third field in
        // CREATE_PLAYER, e.g. "[p1, Ann, ]".
        GamesSignInClient.account = new Player(id, name, icon == null ? null : Uri.parse(icon));
        SocialGamingManager.login("gp");
        idle();
    }

    @Test
    public void loginCreatesThePlayerAndLogoutReports() {
        login("p1", "Ann", "http://127.0.0.1:1/ann.png");
        SocialGamingManager.logout("gp");
        // CREATE_PLAYER comes before LOGIN, and LOGOUT appears without an idle, so logout reports
        // at once.
        assertEquals(List.of("CREATE_PLAYER [p1, Ann, http://127.0.0.1:1/ann.png]", "LOGIN [p1]", "LOGOUT"), callbacks.all());
    }

    @Test
    public void failedSignInReportsAndCallsBeforeSignInFail() {
        GamesSignInClient.account = null; // no account on the device: sign-in fails
        SocialGamingManager.login("gp");
        idle();
        // While signed out, each call below reports its failure without any idle, carrying the
        // game name and, for a score, the value.
        SocialGamingManager.unlockAchievement("gp", "first_win", false);
        SocialGamingManager.sendScore("gp", "high", 5);
        SocialGamingManager.requestAchievements("gp");
        SocialGamingManager.requestScores("gp", "high", 0, 4, true);
        assertEquals(List.of("LOGIN_FAILED", "FAILED_TO_SUBMIT_ACHIEVEMENT [first_win]", "FAILED_TO_SUBMIT_SCORE [high, 5]",
                "FAILED_TO_RECEIVE_ACHIEVEMENTS", "FAILED_TO_RECEIVE_SCORES [high]"), callbacks.all());
    }

    @Test
    public void achievementsUnlockSetStepsListAndShow() {
        login("p1", "Ann", null);
        NativeCalls.clear();
        SocialGamingManager.unlockAchievement("gp", "first_win", false);
        SocialGamingManager.setAchievementProgress("gp", "kills", 4, false);
        // a new sign-in reloads the list from Play Games, which got both under their mapped ids
        login("p1", "Ann", null);
        NativeCalls.clear();
        SocialGamingManager.requestAchievements("gp");
        // Each achievement fills four fields: name, current steps, total steps and an unlocked
        // flag. Here first_win is 1 of 1 and unlocked, kills is 4 of 10 and locked, and CgkI_steps
        // is 0 of 3.
        assertEquals(List.of("ACHIEVEMENTS_RECEIVED [first_win, 1, 1, 1, kills, 4, 10, 0, CgkI_steps, 0, 3, 0]"), callbacks.all());

        SocialGamingManager.showAchievements("gp");
        idle();
        // The achievements screen is started for a result; a canceled result here, and RESULT_OK
        // in the leaderboard test, both end in SOCIAL_GAMING_UI_CLOSED.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The record was not cleared after requestAchievements, so index 0 is still
        // ACHIEVEMENTS_RECEIVED.
        assertEquals("SOCIAL_GAMING_UI_CLOSED", callbacks.all().get(1));
    }

    @Test
    public void unlockingAnIncrementalAchievementSendsAllItsSteps() {
        login("p3", "Cid", null);
        NativeCalls.clear();
        SocialGamingManager.unlockAchievement("gp", "CgkI_steps", false);
        // Both callbacks come without an idle: unlocking an incremental achievement submits it and
        // reports it unlocked at once.
        assertEquals(List.of("ACHIEVEMENT_SUBMITTED [CgkI_steps]", "ACHIEVEMENT_UNLOCKED [CgkI_steps]"), callbacks.all());
        login("p3", "Cid", null); // Play Games holds all 3 steps
        NativeCalls.clear();
        SocialGamingManager.requestAchievements("gp");
        // After the unlock, CgkI_steps reads 3 of 3 with the flag set, so unlocking an incremental
        // achievement sends all of its steps.
        assertEquals(List.of("ACHIEVEMENTS_RECEIVED [first_win, 0, 1, 0, kills, 0, 10, 0, CgkI_steps, 3, 3, 1]"), callbacks.all());
    }

    @Test
    public void achievementCallsWhileTheListLoadsRunOnceItIsLoaded() {
        GamesSignInClient.account = new Player("p2", "Bob", null);
        SocialGamingManager.login("gp");
        // Only the first queued task runs, so sign-in completes while the list load queued after
        // it is still waiting; achievement calls made now are held back.
        shadowOf(Looper.getMainLooper()).runOneTask(); // signed in; the list is loading
        NativeCalls.clear();
        SocialGamingManager.setAchievementProgress("gp", "CgkI_steps", 3, false); // an unmapped id goes as it is
        SocialGamingManager.requestAchievements("gp");
        assertEquals(List.of(), callbacks.all());
        idle();
        // Only the first three are checked: the held calls replay in the order they were made,
        // once the list has loaded.
        assertEquals(List.of("ACHIEVEMENT_SUBMITTED [CgkI_steps]", "ACHIEVEMENT_UNLOCKED [CgkI_steps]",
                "ACHIEVEMENTS_RECEIVED [first_win, 0, 1, 0, kills, 0, 10, 0, CgkI_steps, 3, 3, 1]"), callbacks.all().subList(0, 3));
    }

    @Test
    public void leaderboardSubmitRequestAndShow() {
        login("p1", "Ann", null);
        NativeCalls.clear();
        SocialGamingManager.sendScore("gp", "high", 500);
        SocialGamingManager.requestScores("gp", "high", 0, 4, true);
        idle();
        // The score is reported as submitted at once; the scores list arrives after idle, preceded
        // by a CREATE_PLAYER for the listed player.
        assertEquals(List.of("SCORE_SUBMITTED [high, 500]", "CREATE_PLAYER [p1, Ann, ]", "SCORES_RECEIVED [high, p1, 500]"),
                callbacks.all());

        SocialGamingManager.showLeaderboard("gp", "high", 0, 4);
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        // The screen gets the mapped id CgkI_high and not the game name high.
        assertEquals("CgkI_high", screen.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // Index 3 follows the three callbacks checked above.
        assertEquals("SOCIAL_GAMING_UI_CLOSED", callbacks.all().get(3));
    }

    @Test
    public void scoresAreReadInTheAskedContextAndTimeScope() {
        login("old", "Olga", null);
        SocialGamingManager.sendScore("gp", "cup", 900);
        // The clock moves two days ahead, so Olga's 900 is too old for the Day scope but still
        // inside Week and Complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        login("new", "Ned", null);
        SocialGamingManager.sendScore("gp", "cup", 300);
        String[][] asked = { // context, time scope -> scores received
            {"0", "4", "[cup, old, 900, new, 300]"}, // Global, Complete
            {"0", "1", "[cup, old, 900, new, 300]"}, // Global, Week
            {"0", "0", "[cup, new, 300]"},           // Global, Day: Olga's is two days old
            {"1", "4", "[cup, new, 300]"},           // Friends: the player alone here
            {"2", "4", "[cup, new, 300]"},           // UserOnly
        };
        for (String[] a : asked) {
            NativeCalls.clear();
            SocialGamingManager.requestScores("gp", "cup", Integer.parseInt(a[0]), Integer.parseInt(a[1]), true);
            idle();
            List<String> all = callbacks.all();
            // The message names the failing row; only the last callback is compared, because
            // CREATE_PLAYER callbacks come first.
            assertEquals(a[0] + "/" + a[1], "SCORES_RECEIVED " + a[2], all.get(all.size() - 1));
        }
        // the player's own score is left out on request, and stands at 0 when there is none
        login("old", "Olga", null);
        NativeCalls.clear();
        SocialGamingManager.requestScores("gp", "cup", 0, 4, false);
        SocialGamingManager.requestScores("gp", "cup", 0, 0, true);
        idle();
        // Traced: with Olga signed in, the Complete request that leaves her out lists only Ned's
        // 300. In the Day request her 900 is too old, so she is appended with 0.
        assertEquals(List.of("CREATE_PLAYER [new, Ned, ]", "SCORES_RECEIVED [cup, new, 300]",
                "CREATE_PLAYER [new, Ned, ]", "SCORES_RECEIVED [cup, new, 300, old, 0]"), callbacks.all());
    }

    @Test
    public void requestImageSendsThePlayersAvatarWithItsSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG is served from a local server on a free port (port 0), so the callback can
        // report that size.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ann.png", exchange -> {
            // The length sent is the exact byte count of the encoded image.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            login("p1", "Ann", base + "/ann.png");
            NativeCalls.clear();
            SocialGamingManager.requestImage("gp", "p1", 0, base + "/ann.png");
            // The download runs off the main thread, so the test waits for the callback instead of
            // only idling.
            awaitCallbacks(1);
            assertNotNull(callbacks.data("IMAGE_LOADED"));
            // The server has no handler for /missing.png, so this load fails and reports -1 for
            // width and height.
            SocialGamingManager.requestImage("gp", "p9", 0, base + "/missing.png");
            awaitCallbacks(2);
        } finally {
            // Stops at once, with no grace period for open exchanges, even when an assertion above
            // fails.
            server.stop(0);
        }
        assertEquals(List.of("IMAGE_LOADED [p1, 0, 7, 5]", "IMAGE_LOADED [p9, 0, -1, -1]"), callbacks.all());
        // data() returns the payload of the last IMAGE_LOADED, which for the failed load is null.
        assertNull(callbacks.data("IMAGE_LOADED"));
    }

    @Test
    public void requestImageLoadsAPlayGamesContentIcon() throws Exception {
        FrameworkWrapperTest.forgetFileProviderRoots();
        // The content URI below ends in hgutil_shared/ann.png, naming this file in the cache
        // directory; its 3 by 2 size comes back in the callback.
        File icon = new File(app.getCacheDir(), "hgutil_shared/ann.png");
        icon.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(icon)) {
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        String url = "content://com.hg.pacificfrontfree.fileprovider/hgutil_shared/ann.png";
        login("p1", "Ann", url);
        NativeCalls.clear();
        SocialGamingManager.requestImage("gp", "p1", 0, url);
        awaitCallbacks(1);
        assertEquals(List.of("IMAGE_LOADED [p1, 0, 3, 2]"), callbacks.all());
    }

    /** The download runs off the UI thread: waits until that many callbacks came. */
    private void awaitCallbacks(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, with an idle each round so callbacks posted to the
        // main looper run. On a timeout it returns quietly and the following assertion fails
        // instead.
        for (int i = 0; i < 500 && callbacks.all().size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
