/*
 * Checks the consent dialogs and consent-level rules held in FrameworkWrapper's static state,
 * under Robolectric. setUp and tearDown reset that state through reflection and setters, and setUp
 * starts the game activity and opens the frameworkData preferences, where the chosen level is
 * stored as GDPRUserConsent. The tests press dialog views found by resource id, read the URLs the
 * dialogs open as started activities and read the recorded fireNativeCallback calls. Where a
 * lowered consent ends the process, expectExit traps the exit.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private Application app;
    /**
     * The preferences file FrameworkWrapper writes; tests read the stored level from it and also
     * plant values in it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built, so it starts from a fresh install's state.
        resetConsent();
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        prefs = app.getSharedPreferences("frameworkData", 0);
        NativeCalls.clear();
    }

    @After
    public void tearDown() throws Exception {
        resetConsent();
        NativeCalls.clear();
    }

    /** The consent state is static: each test starts from, and leaves, a fresh install's. */
    private static void resetConsent() throws Exception {
        // These two private statics are written by reflection; the rest go through
        // FrameworkWrapper's setters.
        setStatic("gdprConsent", 0);
        setStatic("tripletDialogShowing", false);
        FrameworkWrapper.setAdsRequired(false);
        FrameworkWrapper.setHasRewarded(false);
        FrameworkWrapper.setInitOnConsent(true);
        FrameworkWrapper.setUseOldConsentHandling(false);
    }

    /**
     * Writes a static FrameworkWrapper field by name, overriding private access; a wrong name
     * throws NoSuchFieldException and fails setUp or tearDown.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = FrameworkWrapper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Thrown from checkExit so System.exit never ends the process; having its own type lets
     * expectExit tell it apart from other security failures.
     */
    private static class ExitTrapped extends SecurityException {
    }

    /** Runs r and expects it to end the process (System.exit), which is trapped here. */
    private static void expectExit(Runnable r) {
        // The previous manager is restored in finally, so later tests are unaffected whether or
        // not an exit was trapped. Both checkPermission overrides allow everything, so only the
        // exit is blocked.
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int status) { throw new ExitTrapped(); }
        });
        try {
            r.run();
            // Reached only when r returns normally, meaning no exit was attempted.
            fail("the process was not ended");
        } catch (ExitTrapped expected) {
        } finally {
            System.setSecurityManager(saved);
        }
    }

    /**
     * Returns the raw argument arrays of fireNativeCallback calls; the first two entries are the
     * numbers displayGDPRDialog was given, and entry 3 holds the string arguments.
     */
    private static List<Object[]> callbacks() {
        List<Object[]> out = new ArrayList<>();
        for (NativeCalls.Call c : NativeCalls.all()) {
            if (c.method.equals("fireNativeCallback")) out.add(c.args);
        }
        return out;
    }

    /**
     * Drains the looper, then returns the data URI of the next activity the dialog started; if the
     * dialog started none, getNextStartedActivity returns null and this throws.
     */
    private Uri nextOpenedUrl() {
        idle();
        return shadowOf(app).getNextStartedActivity().getData();
    }

    @Test
    public void privacyDialogAnswersCheckboxState() {
        // 6 and 1 come back as the first two callback values. By the cases below, the booleans say
        // whether the box starts ticked and whether it is optional.
        FrameworkWrapper.displayGDPRDialog(6, 1, false, false);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox box = dialog.findViewById(R.id.checkbox_consent);
        Button confirm = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("privacy_confirm", confirm.getText().toString());
        assertFalse(box.isChecked());
        assertFalse(confirm.isEnabled()); // the box is required
        box.setChecked(true);
        assertTrue(confirm.isEnabled());

        dialog.findViewById(R.id.button_terms).performClick();
        assertEquals(Uri.parse("http://play.studio.example/privacy/agb.html"), nextOpenedUrl());
        dialog.findViewById(R.id.button_privacy).performClick();
        assertEquals(Uri.parse("http://play.studio.example/privacy/?app=com.hg.pacificfrontfree&lng=en_US"), nextOpenedUrl());

        // Confirm closes the dialog and reports the ticked box as "1".
        confirm.performClick();
        idle();
        assertFalse(dialog.isShowing());

        FrameworkWrapper.displayGDPRDialog(6, 1, true, true);
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        box = dialog.findViewById(R.id.checkbox_consent);
        assertTrue(box.isChecked());
        box.setChecked(false);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled()); // the box is optional
        // Confirming with the optional box cleared reports "0".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // One callback per confirm: two dialogs were confirmed and the third is still open.
        List<Object[]> calls = callbacks();
        assertEquals(2, calls.size());
        assertEquals(6, calls.get(0)[0]);
        assertEquals(1, calls.get(0)[1]);
        assertArrayEquals(new String[] {"1"}, (String[]) calls.get(0)[3]);
        assertArrayEquals(new String[] {"0"}, (String[]) calls.get(1)[3]);

        // required and ticked by default: confirm can be pressed at once
        FrameworkWrapper.displayGDPRDialog(6, 1, true, false);
        idle();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
    }

    @Test
    public void tripletDialogKeepsChosenLevel() {
        FrameworkWrapper.setHasRewarded(true);
        // The true argument is what lets this read open the dialog; the same read without it, in
        // consentLevelRules, shows none.
        assertEquals(1, FrameworkWrapper.getGDPRConsent(true)); // nothing stored: the dialog opens
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With rewarded ads the title is stringNinth, against stringEighth once ads are required
        // below.
        assertEquals("stringNinth", ((TextView) dialog.findViewById(R.id.idSeventh)).getText().toString());
        CheckBox ads = dialog.findViewById(R.id.idSecond);
        CheckBox personal = dialog.findViewById(R.id.idFifth);
        Button accept = dialog.findViewById(R.id.idThird);
        // Both boxes start clear, and idFifth stays disabled until idSecond is ticked.
        assertFalse(ads.isChecked() || personal.isChecked() || personal.isEnabled());
        assertEquals("stringFifth", accept.getText().toString());

        dialog.findViewById(R.id.idEighth).performClick();
        assertEquals(Uri.parse("http://play.publisher.example/privacy/agb.html"), nextOpenedUrl());
        dialog.findViewById(R.id.idEleventh).performClick();
        assertEquals(Uri.parse("http://play.publisher.example/privacy/?app=com.hg.pacificfrontfree&lng=en_US"), nextOpenedUrl());

        ads.setChecked(true);
        assertTrue(personal.isEnabled());
        personal.setChecked(true);
        // With both boxes ticked, accept stores level 3 and the game keeps running.
        accept.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(3, prefs.getInt("GDPRUserConsent", 0));
        assertEquals(3, FrameworkWrapper.getGDPRConsent());
        assertFalse(app.isFinishing());

        // ads required: the advertising box is gone, the dialog can't be cancelled, and a lower
        // choice warns, then quits the game
        FrameworkWrapper.setAdsRequired(true);
        FrameworkWrapper.setHasRewarded(false);
        FrameworkWrapper.displayTripletGDPRDialog();
        idle();
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("stringEighth", ((TextView) again.findViewById(R.id.idSeventh)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.idSecond).getVisibility());
        // While ads are required, Back does not dismiss the dialog.
        again.onBackPressed();
        assertTrue(again.isShowing());
        final CheckBox personalAgain = again.findViewById(R.id.idFifth);
        // Unlike the first showing, idFifth starts ticked here.
        assertTrue(personalAgain.isChecked());
        personalAgain.setChecked(false);
        // Clearing it shows the idSixth warning and changes the button text to stringSixth.
        assertEquals(View.VISIBLE, again.findViewById(R.id.idSixth).getVisibility());
        assertEquals("stringSixth", ((Button) again.findViewById(R.id.idThird)).getText().toString());
        // Accepting the lower choice stores 2, finishes the activity and ends the process.
        expectExit(() -> again.findViewById(R.id.idThird).performClick());
        assertEquals(2, prefs.getInt("GDPRUserConsent", 0));
        assertTrue(app.isFinishing());
    }

    @Test
    public void consentLevelRules() throws Exception {
        // nothing stored reads as 1, without a dialog and without keeping it
        assertEquals(1, FrameworkWrapper.getGDPRConsent());
        assertNull(ShadowDialog.getLatestDialog());
        // The out-of-range 7 reads as 1, while 2 is returned as stored.
        prefs.edit().putInt("GDPRUserConsent", 7).commit();
        assertEquals(1, FrameworkWrapper.getGDPRConsent());
        prefs.edit().putInt("GDPRUserConsent", 2).commit();
        assertEquals(2, FrameworkWrapper.getGDPRConsent());
        FrameworkWrapper.setUseOldConsentHandling(true);
        // Old consent handling reports 3 whatever is stored.
        assertEquals(3, FrameworkWrapper.getGDPRConsent());
        FrameworkWrapper.setUseOldConsentHandling(false);

        // the first minimal choice and any rise are kept and the game goes on (the ad managers,
        // with no backend, have nothing to start); a drop is kept and quits the game
        setStatic("gdprConsent", 0);
        FrameworkWrapper.setGDPRConsent(1);
        assertEquals(1, prefs.getInt("GDPRUserConsent", 0));
        FrameworkWrapper.setInitOnConsent(false);
        FrameworkWrapper.setGDPRConsent(3);
        assertEquals(3, FrameworkWrapper.getGDPRConsent());
        assertFalse(app.isFinishing());
        // Dropping from 3 to 2 stores 2, finishes the activity and ends the process, which is
        // trapped here.
        expectExit(() -> FrameworkWrapper.setGDPRConsent(2));
        assertEquals(2, prefs.getInt("GDPRUserConsent", 0));
        assertTrue(app.isFinishing());
    }
}
