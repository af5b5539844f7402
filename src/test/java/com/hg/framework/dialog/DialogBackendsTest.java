/*
 * Runs the rate-me, info, Facebook-like and purchase-item dialog backends through DialogManager
 * and checks what they show, open, store and report. create() records each name so tearDown
 * disposes it from both managers, and tearDown wipes the "frameworkData" preferences that hold the
 * rate-me schedule. Creating a name a second time within one test keeps those preferences and so
 * stands for a restart. press() requests a dialog and clicks a button on the newest AlertDialog. A
 * button callback reads "0 [n]", where n is 0 for the positive button and 1 for the negative one.
 */
package com.hg.framework.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.BillingBackendGooglePlay;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogManager;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialog backends as the native side drives them through DialogManager (request types: 0 default, 1 custom, 2 forced). */
@RunWith(RobolectricTestRunner.class)
public class DialogBackendsTest {
    /**
     * Separate callback object ids let callbacks() tell dialog callbacks from billing callbacks.
     */
    private static final int DIALOGS = 21;
    private static final int BILLING = 22;
    private final List<String> created = new ArrayList<>();
    private Application app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        NativeCalls.clear();
        DialogManager.configure(DIALOGS);
        BillingManager.configure(BILLING);
    }

    @After
    public void tearDown() {
        for (String name : created) {
            DialogManager.dispose(name);
            BillingManager.dispose(name);
        }
        idle();
        // commit writes synchronously, so the next test starts with no stored schedule.
        prefs().edit().clear().commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("frameworkData", 0);
    }

    private static HashMap<String, String> config(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd count makes pairs[i + 1] run past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private boolean create(String name, Class<?> backend, String... pairs) {
        // The name is recorded before create, so tearDown disposes it even when creation fails.
        created.add(name);
        boolean ok = DialogManager.create(name, backend.getName(), config(pairs));
        // Init runs only after a successful create; one test calls init on a failed name itself to
        // show that it still shows nothing.
        if (ok) {
            DialogManager.init(name);
            idle();
        }
        return ok;
    }

    /** The callbacks the native side got as "method [details]", for one callback object and name. */
    private static List<String> callbacks(int object, String name) {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            // args[0] is the callback object and args[2] the backend name; args[1] and the details
            // make up the entry.
            if (call.method.equals("fireNativeCallback") && call.args[0].equals(object) && call.args[2].equals(name)) {
                out.add(call.args[1] + " " + Arrays.toString((String[]) call.args[3]));
            }
        }
        return out;
    }

    private static void await(int object, String name, int count) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 s, idling first so callbacks posted to the main
        // looper run; a timeout just returns.
        for (int i = 0; i < 1500 && callbacks(object, name).size() < count; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Shows the dialog of a request and presses one of its buttons. */
    private static void press(String name, int type, int button) {
        // Fails the test if the request was refused.
        assertTrue(DialogManager.requestDialog(name, type));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    private String openedUrl() {
        // Takes the next started activity off the queue, so each call sees a new one; its data
        // string is the opened URL.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void rateMeLaterReschedulesAndRateOpensTheStore() {
        // The timeouts are minutes; they are sorted, so 0 comes first and is due at once.
        assertTrue(create("rate", DialogBackendRateMe.class, "rateme.title", "Rate", "rateme.rate.button", "Rate now",
                "rateme.later.button", "Later", "rateme.url", "market://details?id=game", "rateme.timeout", "60;0"));
        assertTrue(DialogManager.checkShowDialog("rate", 0)); // the first timeout (0 min) is due

        // Later reports [1] and moves the schedule on to the 60-minute timeout.
        press("rate", 0, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(DialogManager.checkShowDialog("rate", 0)); // next one in 60 min
        assertTrue(DialogManager.checkShowDialog("rate", 1));
        // A forced request with Rate opens the configured store URL and reports [0].
        press("rate", 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=game", openedUrl());
        assertEquals(List.of("0 [1]", "0 [0]"), callbacks(DIALOGS, "rate"));

        // rated: only a forced request shows it, also after a restart
        assertTrue(create("rate", DialogBackendRateMe.class));
        assertFalse(DialogManager.requestDialog("rate", 1));
        assertTrue(DialogManager.checkShowDialog("rate", 2));
    }

    @Test
    public void rateMeTimeoutScheduleIsSortedCappedAndKeptAcrossRestarts() {
        // "60;0;30" is sorted to 0, 30, 60.
        assertTrue(create("rate", DialogBackendRateMe.class, "rateme.timeout", "60;0;30"));
        assertTrue(DialogManager.checkShowDialog("rate", 0)); // sorted: 0 min comes first
        assertEquals(0, prefs().getInt("dialog.rateme.timeout.index", -1)); // the first schedule is stored at once
        for (int i = 0; i < 3; i++) {
            // Three Later presses move the index from 0 to 1 and then 2; the third press does not
            // go past the last entry.
            DialogManager.sendDialogButtonPressed("rate", 1);
        }
        idle();
        assertEquals(2, prefs().getInt("dialog.rateme.timeout.index", -1)); // stays on the last timeout
        assertDueIn(60);

        // a new start keeps the schedule instead of beginning again
        long next = prefs().getLong("dialog.rateme.next.notification.time", 0);
        assertTrue(create("rate", DialogBackendRateMe.class, "rateme.timeout", "60;0;30"));
        assertFalse(DialogManager.checkShowDialog("rate", 0));
        DialogManager.sendDialogButtonPressed("rate", 1);
        idle();
        assertTrue(prefs().getLong("dialog.rateme.next.notification.time", 0) >= next);
        assertEquals(2, prefs().getInt("dialog.rateme.timeout.index", -1));
        // Cleared so rate2 starts without a stored schedule.
        prefs().edit().clear().commit();

        // an unreadable list falls back to 15 min, 24 h, 3 days, 7 days
        assertTrue(create("rate2", DialogBackendRateMe.class, "rateme.timeout", "soon"));
        assertFalse(DialogManager.checkShowDialog("rate2", 0));
        DialogManager.sendDialogButtonPressed("rate2", 1);
        idle();
        // One Later moves from the first fallback entry to the second, 24 h or 1440 minutes.
        assertDueIn(24 * 60);
    }

    private void assertDueIn(long minutes) {
        long left = prefs().getLong("dialog.rateme.next.notification.time", 0) - System.currentTimeMillis();
        // The one-minute window below the target allows for the time that passed between the press
        // and this check.
        assertTrue(left > (minutes - 1) * 60000L && left <= minutes * 60000L);
    }

    @Test
    public void rateMeSystemPopupFallsBackWhenTheReviewFlowFails() throws InterruptedException {
        // With the system popup enabled, a request goes to the review flow first.
        assertTrue(create("rate", DialogBackendRateMe.class, "rateme.system.popup", "true", "rateme.timeout", "0;60"));
        assertTrue(DialogManager.requestDialog("rate", 0));
        await(DIALOGS, "rate", 1); // no Play Store here: the review request fails and counts as "later"
        assertEquals(List.of("0 [1]"), callbacks(DIALOGS, "rate"));
        assertFalse(DialogManager.checkShowDialog("rate", 0));

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("0 [1]", "0 [0]"), callbacks(DIALOGS, "rate"));
        assertNull(shadowOf(app).getNextStartedActivity()); // the system popup replaces the store page
    }

    @Test
    public void infoDialogOpensThePolicyForThisAppAndLanguage() {
        assertTrue(create("info", DialogBackendInfo.class, "info.title", "About", "info.policy.button", "Privacy",
                "info.back.button", "Back", "info.policy.url", "https://policy.test/privacy"));
        press("info", 0, DialogInterface.BUTTON_POSITIVE);
        // The URL is info.policy.url followed by "/?app=" with the package name and "&lng=" with
        // the locale, en_US under Robolectric.
        assertEquals("https://policy.test/privacy/?app=com.hg.pacificfrontfree&lng=en_US", openedUrl());
        press("info", 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("0 [0]", "0 [1]"), callbacks(DIALOGS, "info"));
    }

    @Test
    public void infoDialogNeedsAPolicyUrlUnlessThePolicyIsDisabled() {
        // Without a policy URL, creation fails.
        assertFalse(create("info", DialogBackendInfo.class, "info.title", "About"));
        DialogManager.init("info");
        idle();
        assertFalse(DialogManager.requestDialog("info", 2)); // a name that failed to create shows nothing
        assertTrue(create("info", DialogBackendInfo.class, "info.disable.policy", "true", "info.back.button", "Back"));
        assertTrue(DialogManager.requestDialog("info", 0));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Disabling the policy hides the policy button entirely (GONE), so only Back is usable.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void facebookLikeOpensThePageAndIsNotOfferedAgain() {
        // Without a like URL, creation fails.
        assertFalse(create("like", DialogBackendFacebookLike.class, "facebook.title", "Like us"));
        assertTrue(create("like", DialogBackendFacebookLike.class, "facebook.like.button", "Like",
                "facebook.back.button", "Back", "facebook.like.url", "https://like.test/page"));
        press("like", 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://like.test/page", openedUrl());
        // Sending button 1 directly reports it just as pressing Back would.
        DialogManager.sendDialogButtonPressed("like", 1);
        idle();
        assertEquals(List.of("0 [0]", "0 [1]"), callbacks(DIALOGS, "like"));

        // Re-created after the like: only a forced request is accepted now.
        assertTrue(create("like", DialogBackendFacebookLike.class, "facebook.like.url", "https://like.test/page"));
        assertFalse(DialogManager.requestDialog("like", 0));
        assertTrue(DialogManager.checkShowDialog("like", 2));
    }

    @Test
    public void purchaseItemDialogBuysThroughTheBillingManager() {
        // Recorded so tearDown disposes this billing backend as well.
        created.add("store");
        assertTrue(BillingManager.create("store", BillingBackendGooglePlay.class.getName(), config(
                "googleplay.developer.key", "key", "billingmanager.managed.item.0", "unlock")));
        BillingManager.init("store");
        idle();
        // Without purchase.store.module, creation fails.
        assertFalse(create("buy", DialogBackendPurchaseItem.class, "purchase.store.item", "unlock"));
        assertTrue(create("buy", DialogBackendPurchaseItem.class, "purchase.store.item", "unlock",
                "purchase.store.module", "store", "purchase.store.button", "Buy", "purchase.back.button", "Back"));

        // Buy reports [0] and sends a purchase of "unlock" through billing backend "store"; Back
        // reports [1].
        press("buy", 0, DialogInterface.BUTTON_POSITIVE);
        press("buy", 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("0 [0]", "0 [1]"), callbacks(DIALOGS, "buy"));
        // the store has no details of the item here, so the purchase fails (ERROR_UNKNOWN)
        assertEquals(List.of("1 [unlock, 7]"), callbacks(BILLING, "store"));
    }

    @Test
    public void purchaseItemDialogIsNotOfferedForAnOwnedItem() {
        // No billing backend named "store" exists in this test, yet creation succeeds.
        assertTrue(create("buy", DialogBackendPurchaseItem.class, "purchase.store.item", "owned.item",
                "purchase.store.module", "store"));
        assertTrue(DialogManager.checkShowDialog("buy", 0));
        BillingManager.fireOnRequestPurchaseSuccess("store", "owned.item", 1); // paid, set by the test only
        // Once the item is reported as purchased, even a forced request is refused.
        assertFalse(DialogManager.requestDialog("buy", 2));
    }
}
