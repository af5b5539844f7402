package com.hg.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.InterstitialManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as a player does and reads what the ad managers sent to the engine. */
public final class AdTests {
    private AdTests() {
    }

    /** The started game, with no consent given yet. */
    public static ActivityController<Application> start() {
        ActivityController<Application> c = Robolectric.buildActivity(Application.class).setup();
        idle();
        forgetConsent();
        NativeCalls.clear();
        return c;
    }

    /** The started game after the player gave full consent in the dialog. */
    public static ActivityController<Application> startWithConsent() {
        ActivityController<Application> c = start();
        FrameworkWrapper.setGDPRConsent(3);
        return c;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each engine callback as "object/method name[details]". */
    public static List<String> callbacks() {
        List<String> out = new ArrayList<>();
        for (NativeCalls.Call c : NativeCalls.all()) {
            if (c.method.equals("fireNativeCallback")) {
                String[] details = (String[]) c.args[3];
                out.add(c.args[0] + "/" + c.args[1] + " " + c.args[2] + (details == null ? "" : Arrays.toString(details)));
            }
        }
        return out;
    }

    /** Disposes every ad backend, as a withdrawn consent does, and forgets the consent. */
    public static void cleanUp() {
        AdManager.onConsentChanged(-1);
        InterstitialManager.onConsentChanged(-1);
        idle();
        forgetConsent();
    }

    /** FrameworkWrapper keeps the level in memory, and lowering it ends the process: set it back directly. */
    private static void forgetConsent() {
        try {
            Field f = FrameworkWrapper.class.getDeclaredField("gdprConsent");
            f.setAccessible(true);
            f.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
