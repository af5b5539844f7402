/*
 * Runs the Play Games snapshot backend through CloudStorageManager under Robolectric: sign-in,
 * open, save, load, delete, choosing on the snapshot screen, cover images and conflict resolution.
 * Before each test one backend named "cloud" is created and initialized with callback id 62.
 * NativeCallbacks turns the recorded native calls into strings named after
 * CloudStorageCallbackType and returns the bytes sent with a callback. Sign-in follows the static
 * GamesSignInClient.account, which tearDown resets together with the backend. A second
 * SnapshotsClient writes the same snapshots behind the backend's back, and most steps need idle()
 * before their callbacks appear.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.CloudStorageManager;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageBackendGooglePlayTest {
    /**
     * The same id goes to the manager and to the NativeCallbacks reader, so both refer to the same
     * callbacks.
     */
    private static final int CALLBACK = 62;
    private Activity app;
    private NativeCallbacks callbacks;

    @Before
    public void startGameAndBackend() throws Exception {
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        NativeCalls.clear();
        callbacks = new NativeCallbacks(CALLBACK, "com.hg.framework.manager.CloudStorageManager$CloudStorageCallbackType");
        CloudStorageManager.configure(CALLBACK);
        CloudStorageManager.create("cloud", "com.hg.framework.CloudStorageBackendGooglePlay", new HashMap<>());
        CloudStorageManager.init("cloud");
        idle();
    }

    @After
    public void tearDown() {
        CloudStorageManager.dispose("cloud");
        idle();
        // The account is static, so without this reset one test's player would still be signed in
        // for the next.
        GamesSignInClient.account = null;
        NativeCalls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the account that sign-in will report, then logs in and drains the looper, so the
     * backend has that player before the test goes on.
     */
    private void login(String playerId) {
        GamesSignInClient.account = new Player(playerId, playerId, null);
        CloudStorageManager.login("cloud");
        idle();
    }

    /** A second device of the same player saves the snapshot meanwhile. */
    private void saveOnOtherDevice(String name, String desc, byte[] data, Bitmap cover) {
        SnapshotsClient other = PlayGames.getSnapshotsClient(app);
        // Opens with create set and manual conflict resolution, then writes the bytes and commits
        // with the description and optional cover inside the success listener; idle() at the end
        // lets open and commit finish before the caller continues.
        other.open(name, true, SnapshotsClient.RESOLUTION_POLICY_MANUAL).addOnSuccessListener(opened -> {
            Snapshot snapshot = opened.getData();
            snapshot.getSnapshotContents().writeBytes(data);
            other.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().setDescription(desc).setCoverImage(cover).build());
        });
        idle();
    }

    /** The last callback of that name, its timestamp left out. */
    private String lastSnapshot(String name) {
        String found = null;
        for (String c : callbacks.all()) {
            if (c.startsWith(name + " ")) {
                // Drops the second-to-last number of a bracketed list, so "CREATE_NATIVE_SNAPSHOT
                // [slot1, Level 3, 555, 42]" becomes "[slot1, Level 3, 42]"; a later match
                // overwrites an earlier one.
                found = c.replaceFirst(", \\d+(, \\d+\\])$", "$1");
            }
        }
        return found;
    }

    @Test
    public void loginOpenSaveLoadAndDelete() {
        // Nothing is available until a player is signed in.
        assertFalse(CloudStorageManager.isCloudStorageAvailable("cloud"));
        login("p1");
        assertTrue(CloudStorageManager.isCloudStorageAvailable("cloud"));
        // Opening a new name with create on first sends an empty native snapshot (blank
        // description, value 0), then OPEN_SNAPSHOT_SUCCESS with 1, where an existing snapshot
        // gets 0 further down.
        CloudStorageManager.openSnapshot("cloud", "slot1", true);
        idle();
        CloudStorageManager.saveSnapshot("cloud", "slot1", "Level 3", 42, new byte[] {1, 2, 3});
        idle();
        // Timestamps are stripped with the same regex as in lastSnapshot before the whole sequence
        // is compared.
        assertEquals(List.of("LOGIN_SUCCESS", "CREATE_NATIVE_SNAPSHOT [slot1, , 0]", "OPEN_SNAPSHOT_SUCCESS [slot1, 1]",
                "SAVE_SNAPSHOT_SUCCESS [slot1]"), callbacks.all().stream().map(c -> c.replaceFirst(", \\d+(, \\d+\\])$", "$1")).toList());

        NativeCalls.clear();
        // The list names slot1, and the reopened snapshot carries the saved description, the value
        // 42 and the bytes {1, 2, 3}.
        CloudStorageManager.loadSnapshots("cloud", true);
        CloudStorageManager.openSnapshot("cloud", "slot1", false);
        idle();
        assertEquals("LOAD_SNAPSHOTS_SUCCESS [slot1]", callbacks.all().get(0));
        assertEquals("CREATE_NATIVE_SNAPSHOT [slot1, Level 3, 42]", lastSnapshot("CREATE_NATIVE_SNAPSHOT"));
        assertArrayEquals(new byte[] {1, 2, 3}, callbacks.data("CREATE_NATIVE_SNAPSHOT"));
        assertEquals("OPEN_SNAPSHOT_SUCCESS [slot1, 0]", callbacks.all().get(2));

        NativeCalls.clear();
        // The expected order puts the save failure ahead of the open failure although open is
        // called first, and the list comes back empty once the snapshot is deleted.
        CloudStorageManager.deleteSnapshot("cloud", "slot1");
        idle();
        CloudStorageManager.openSnapshot("cloud", "slot1", false);
        CloudStorageManager.saveSnapshot("cloud", "slot1", "Level 4", 43, new byte[] {4});
        CloudStorageManager.loadSnapshots("cloud", false);
        idle();
        assertEquals(List.of("DELETE_SNAPSHOT_SUCCESS [slot1]", "SAVE_SNAPSHOT_FAILURE [slot1]", "OPEN_SNAPSHOT_FAILURE [slot1]",
                "LOAD_SNAPSHOTS_SUCCESS []"), callbacks.all());
        // Logout answers without idle().
        CloudStorageManager.logout("cloud");
        assertEquals("LOGOUT_SUCCESS", callbacks.all().get(4));
    }

    @Test
    public void withoutSignInEverySnapshotCallFails() {
        CloudStorageManager.login("cloud"); // no account on the device
        idle();
        // Every call answers without idle(), in call order: the screen request reports it closed,
        // and the cover request still answers CREATE_NATIVE_COVER_IMAGE, with only the name.
        CloudStorageManager.showSnapshots("cloud", "Saves", true, true);
        CloudStorageManager.loadSnapshots("cloud", true);
        CloudStorageManager.openSnapshot("cloud", "slot", true);
        CloudStorageManager.deleteSnapshot("cloud", "slot");
        CloudStorageManager.requestCoverImage("cloud", "slot");
        assertFalse(CloudStorageManager.isCloudStorageAvailable("cloud"));
        assertEquals(List.of("LOGIN_FAILURE", "SNAPSHOT_UI_CLOSED", "LOAD_SNAPSHOTS_FAILURE", "OPEN_SNAPSHOT_FAILURE [slot]",
                "DELETE_SNAPSHOT_FAILURE [slot]", "CREATE_NATIVE_COVER_IMAGE [slot]"), callbacks.all());
    }

    @Test
    public void snapshotsScreenReportsTheChoice() {
        login("p2");
        saveOnOtherDevice("chosen", "From the screen", new byte[] {9}, null);
        NativeCalls.clear();
        CloudStorageManager.showSnapshots("cloud", "Saves", true, false);
        idle();
        // The backend starts the snapshot screen for a result; its intent is used below to send
        // results back as that screen.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, screen.intent.getAction());
        // Sends back an existing snapshot's metadata as the selection, which gives
        // SNAPSHOT_SELECTED with its name and 0.
        PlayGames.getSnapshotsClient(app).load(false).addOnSuccessListener(loaded -> shadowOf(app).receiveResult(screen.intent,
                Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, loaded.get().get(0))));
        idle();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        List<String> all = callbacks.all();
        // Each selection reports SNAPSHOT_SELECTED followed by SNAPSHOT_UI_CLOSED, and the cancel
        // adds one more SNAPSHOT_UI_CLOSED.
        assertEquals(List.of("SNAPSHOT_SELECTED [chosen, 0]", "SNAPSHOT_UI_CLOSED"), all.subList(0, 2));
        // Choosing a new snapshot gets a generated name of "snapshot-" plus digits, flagged 1
        // where an existing choice is flagged 0.
        assertTrue(all.get(2), all.get(2).matches("SNAPSHOT_SELECTED \\[snapshot-\\d+, 1\\]"));
        assertEquals(List.of("SNAPSHOT_UI_CLOSED", "SNAPSHOT_UI_CLOSED"), all.subList(3, 5));
    }

    @Test
    public void coverImageSetElsewhereIsSentAsImageData() {
        login("p3");
        saveOnOtherDevice("covered", "With cover", new byte[] {1}, Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
        // The snapshots are loaded before the cover is requested, and the cover callback then
        // arrives without idle().
        CloudStorageManager.loadSnapshots("cloud", false);
        idle();
        NativeCalls.clear();
        CloudStorageManager.requestCoverImage("cloud", "covered");
        assertEquals(List.of("CREATE_NATIVE_COVER_IMAGE [covered]"), callbacks.all());
        // The 6x4 bitmap reaches native code as data under COVER_IMAGE, while the callback string
        // names only the snapshot.
        assertNotNull(callbacks.data("COVER_IMAGE"));
    }

    @Test
    public void conflictingSaveIsHandedToTheGameAndResolved() {
        login("p4");
        CloudStorageManager.openSnapshot("cloud", "slot", true);
        idle();
        saveOnOtherDevice("slot", "remote", new byte[] {2}, null);
        CloudStorageManager.saveSnapshot("cloud", "slot", "local", 5, new byte[] {1}); // on the older copy
        idle();
        NativeCalls.clear();
        // Opening without create now meets two versions: the local and remote copies go to the
        // game, each with its own data, followed by OPEN_SNAPSHOT_CONFLICT with an id.
        CloudStorageManager.openSnapshot("cloud", "slot", false);
        idle();
        List<String> all = callbacks.all();
        assertEquals(3, all.size());
        // The local copy carries value 5 from its save; the remote one carries 0 because
        // saveOnOtherDevice sets no value.
        assertTrue(all.get(0), all.get(0).matches("CREATE_NATIVE_CONFLICT_DATA_LOCAL \\[slot, local, \\w+, \\d+, 5\\]"));
        assertTrue(all.get(1), all.get(1).matches("CREATE_NATIVE_CONFLICT_DATA_REMOTE \\[slot, remote, \\w+, \\d+, 0\\]"));
        assertArrayEquals(new byte[] {1}, callbacks.data("CONFLICT_DATA_LOCAL"));
        assertArrayEquals(new byte[] {2}, callbacks.data("CONFLICT_DATA_REMOTE"));
        // Pulls the id out of "OPEN_SNAPSHOT_CONFLICT [slot, abc123]" so it can be handed back
        // when resolving.
        String conflictId = all.get(2).replaceFirst("^OPEN_SNAPSHOT_CONFLICT \\[slot, (\\w+)\\]$", "$1");

        NativeCalls.clear();
        CloudStorageManager.resolveSnapshotConflict("cloud", "slot", conflictId, "merged", 7, new byte[] {1, 2});
        idle();
        CloudStorageManager.resolveSnapshotConflict("cloud", "slot", conflictId, "again", 8, new byte[] {3}); // settled already
        CloudStorageManager.openSnapshot("cloud", "slot", false);
        idle();
        // The first callbacks are the merged snapshot and a successful open, then one failure. The
        // last native snapshot of all still carries "merged", value 7 and bytes {1, 2}, so the
        // second resolve did not replace it.
        assertEquals("CREATE_NATIVE_SNAPSHOT [slot, merged, 7]", callbacks.all().get(0).replaceFirst(", \\d+(, \\d+\\])$", "$1"));
        assertEquals(List.of("OPEN_SNAPSHOT_SUCCESS [slot, 0]", "OPEN_SNAPSHOT_FAILURE [slot]"), callbacks.all().subList(1, 3));
        assertEquals("CREATE_NATIVE_SNAPSHOT [slot, merged, 7]", lastSnapshot("CREATE_NATIVE_SNAPSHOT"));
        assertArrayEquals(new byte[] {1, 2}, callbacks.data("CREATE_NATIVE_SNAPSHOT"));
    }
}
