/*
 * Creates Play Billing backends through BillingManager under Robolectric and checks the native
 * callbacks they fire and the log lines they write. Each test starts the activity, registers
 * callback id 17 with the manager and creates named instances from key/value configuration.
 * tearDown disposes every name passed to create, including those whose creation failed. Some
 * answers come from the billing library's own threads, so await polls the recorded calls, draining
 * the looper and sleeping, until the expected callback shows up.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.BillingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Billing as the native side drives it, on the real Play Billing library: here it finds no store
 * and answers BILLING_UNAVAILABLE, so what runs is the backend's handling of that answer.
 * Callback methods: 1 purchase failure, 2 restored, 3 restore finished, 4 supported, 5 item information.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingBackendGooglePlayTest {
    /**
     * Callback id given to BillingManager.configure; callbacks() keeps only calls whose first
     * argument equals it.
     */
    private static final int CALLBACK = 17;
    private static final String BACKEND = BillingBackendGooglePlay.class.getName();
    /**
     * Names passed to create, in order, kept even when create fails so that tearDown disposes each
     * of them.
     */
    private final List<String> created = new ArrayList<>();
    private Application app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        NativeCalls.clear();
        BillingManager.configure(CALLBACK);
    }

    @After
    public void tearDown() {
        for (String name : created) {
            BillingManager.dispose(name);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads pairs as key, value in turn into the configuration map and records the name before
     * create runs.
     */
    private boolean create(String name, String... pairs) {
        HashMap<String, String> config = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(pairs[i], pairs[i + 1]);
        }
        created.add(name);
        return BillingManager.create(name, BACKEND, config);
    }

    /** A store with a consumable "gold" (store id com.game.gold) and a managed item. */
    private void createStore(String name, String managed) {
        // Both items are listed by item name, while the map entry links "gold" to store id
        // com.game.gold; debug logging is on because later checks read the log.
        assertTrue(create(name, "googleplay.developer.key", "key", "googleplay.debug.logs", "true",
                "billingmanager.map.items.gold", "com.game.gold",
                "billingmanager.consumable.item.0", "gold", "billingmanager.managed.item.0", managed));
        BillingManager.init(name);
        idle();
    }

    /**
     * Formats each call with this callback id and instance name as its callback type, a space and
     * its string arguments, so a purchase failure for gold reads "1 [gold, 7]". A null array
     * prints as "null", as in "5 null".
     */
    private static List<String> callbacks(String name) {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            if (call.method.equals("fireNativeCallback") && call.args[0].equals(CALLBACK) && call.args[2].equals(name)) {
                out.add(call.args[1] + " " + Arrays.toString((String[]) call.args[3]));
            }
        }
        return out;
    }

    /**
     * Polls up to 1500 times, draining the looper and sleeping 20 ms each round, which is about 30
     * seconds at most. If the callback never arrives, the final assertion message lists what did
     * arrive.
     */
    private static void await(String name, String callback) throws InterruptedException {
        for (int i = 0; i < 1500 && !callbacks(name).contains(callback); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(callbacks(name) + " lacks " + callback, callbacks(name).contains(callback));
    }

    /**
     * True when any nativeLog call's second argument contains text; it is a substring match, so
     * part of a multi-line log block can be checked.
     */
    private static boolean logged(String text) {
        for (NativeCalls.Call call : NativeCalls.all()) {
            if (call.method.equals("nativeLog") && ((String) call.args[1]).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyBillingCallReachesTheStoreAndAnswersUnpaid() throws InterruptedException {
        createStore("play", "noads");
        BillingManager.requestInAppPurchaseSupported("play");
        // The supported check answers 0 because the store is unavailable.
        await("play", "4 [0]");
        BillingManager.requestItemInformation("play");
        await("play", "5 null");
        BillingManager.requestRestorePurchases("play");
        await("play", "3 null");
        BillingManager.requestPurchase("play", "gold");
        idle();
        assertTrue(callbacks("play").contains("1 [gold, 7]")); // no item details from the store: ERROR_UNKNOWN
        BillingManager.consumePurchase("play", "gold");
        idle();
        assertTrue(logged("consumePurchase()\n    Item Identifier: com.game.gold")); // nothing owned, nothing sent
        // Exactly the four callbacks awaited or checked above, so consumePurchase fired none.
        assertEquals(4, callbacks("play").size());
        assertFalse(BillingManager.isItemPurchased("play", "noads"));
        assertTrue(BillingManager.isItemConsumable("play", "gold"));
    }

    @Test
    public void itemsMapToStoreIdsAndOnlyManagedPurchasesStayOwned() {
        createStore("map", "vip");
        // An item counts as consumable under its name or under its mapped store id.
        assertTrue(BillingManager.isItemConsumable("map", "gold"));
        assertTrue(BillingManager.isItemConsumable("map", "com.game.gold"));
        assertFalse(BillingManager.isItemConsumable("map", "vip"));
        // In the logged item lists the consumable appears under its store id.
        assertTrue(logged("Managed Items:\n        vip\n    Consumable Items:\n        com.game.gold\n"));

        // success reports that only a test makes: a consumable is used up, a managed item stays owned
        BillingManager.fireOnRequestPurchaseSuccess("map", "gold", 1);
        BillingManager.fireOnTransactionRestored("map", "vip", 1);
        assertFalse(BillingManager.isItemPurchased("map", "gold"));
        assertTrue(BillingManager.isItemPurchased("map", "vip"));
        // Success is callback type 0 and restore is type 2; both carry the item name and the
        // number passed in.
        assertEquals(List.of("0 [gold, 1]", "2 [vip, 1]"), callbacks("map"));
    }

    @Test
    public void unknownBackendsAndItemsTakeTheErrorPaths() {
        // An unknown class name makes create return false; "none" bypasses the helper and so is
        // not in created.
        assertFalse(BillingManager.create("none", "com.hg.framework.NoSuchBackend", new HashMap<String, String>()));
        // A missing developer key, then a missing item list: both configurations are refused.
        assertFalse(create("nokey", "billingmanager.managed.item.0", "noads"));
        assertFalse(create("noitems", "googleplay.developer.key", "key"));
        // On a name with no backend, the supported request still answers "4 [0]", while the
        // purchase request fires nothing and isItemConsumable is false.
        BillingManager.requestInAppPurchaseSupported("none");
        assertFalse(BillingManager.isItemConsumable("none", "gold"));
        BillingManager.requestPurchase("none", "gold");
        idle();
        assertEquals(List.of("4 [0]"), callbacks("none"));

        createStore("play", "noads");
        // "gems" is neither mapped nor listed, so the purchase fails at once with a failure
        // callback and a log line.
        BillingManager.requestPurchase("play", "gems");
        idle();
        assertEquals(List.of("1 [gems, 7]"), callbacks("play"));
        assertTrue(logged("Error purchasing item: gems. Item not registered."));
    }

    @Test
    public void purchasesUpdatedBroadcastRestoresUntilDispose() throws InterruptedException {
        createStore("play", "noads");
        // The purchases-updated broadcast makes a live backend restore purchases, which ends with
        // restore-finished.
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        app.sendBroadcast(updated);
        await("play", "3 null");

        // After dispose the same broadcast no longer reaches this backend, so nothing logs
        // onReceive().
        BillingManager.dispose("play");
        idle();
        NativeCalls.clear();
        app.sendBroadcast(updated);
        idle();
        assertFalse(logged("onReceive()"));
    }
}
