/*
 * Tests the Unity Ads banner backend through AdManager for the slot named bottom. Each test starts
 * the game with consent, then creates and inits the backend from the config built in setUp. The
 * tests check the banner's border, its remove-ad button, visibility, pause handling and the
 * offline banner shown on failure, reading engine callbacks as AdTests lists them. tearDown
 * disposes every backend and forgets the consent, so tests share no state.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;
import com.hg.framework.manager.AdManager;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdBackendUnityAdsTest {
    private ActivityController<Application> app;
    private final HashMap<String, String> config = new HashMap<>();

    @Before
    public void setUp() {
        app = AdTests.startWithConsent();
        // The 5 given here is the object number that leads each callback entry, as in 5/0 bottom.
        AdManager.configure(5);
        config.put("unityads.game.id", "1234567");
        config.put("unityads.ad.unit.id", "Banner_Android");
        config.put("unityads.border.enabled", "true");
        // The border color is given as ARGB hex; the test later reads it back from the border's
        // background as 0xFF204060.
        config.put("unityads.border.colorARGB", "FF204060");
        config.put("unityads.anchor", "bottom|center");
    }

    @After
    public void tearDown() {
        AdTests.cleanUp();
    }

    private void createAndInit() {
        assertTrue(AdManager.create("bottom", "com.hg.framework.AdBackendUnityAds", config));
        AdManager.init("bottom");
        AdTests.idle();
    }

    private ViewGroup border() {
        // The border is found as the parent of the offline banner image, which sits inside it.
        return (ViewGroup) app.get().findViewById(R.id.offline_banner).getParent();
    }

    /**
     * The remove-ad button is taken to be the border's first ImageView that is not the offline
     * banner.
     */
    private static ImageView removeAdButton(ViewGroup border) {
        for (int i = 0; i < border.getChildCount(); i++) {
            View child = border.getChildAt(i);
            if (child instanceof ImageView && child.getId() != R.id.offline_banner) return (ImageView) child;
        }
        throw new AssertionError("no remove-ad button");
    }

    @Test
    public void showsBannerInItsBorderWithRemoveAdButton() {
        createAndInit();
        assertEquals(320, AdManager.getAdWidth("bottom")); // the border takes the screen's width
        assertEquals(66, AdManager.getAdHeight("bottom")); // 50 + 16 of border, at density 1
        ViewGroup border = border();
        // After init the border stays hidden until an ad is requested.
        assertEquals(View.GONE, border.getVisibility());
        assertEquals(0xFF204060, ((ColorDrawable) border.getBackground()).getColor());

        AdManager.requestAd("bottom");
        AdTests.idle();
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(List.of("5/0 bottom", "5/2 bottom"), AdTests.callbacks());

        ImageView button = removeAdButton(border);
        AdManager.startRemoveAdButtonAnimation("bottom");
        AdTests.idle();
        assertNotNull(button.getAnimation());
        // The button can't be clicked while it animates; stopping the animation with true makes it
        // clickable again.
        assertFalse(button.isClickable());
        AdManager.stopRemoveAdButtonAnimation("bottom", true);
        AdTests.idle();
        assertNull(button.getAnimation());
        assertTrue(button.performClick());
        assertTrue(border.performClick());

        // Hiding adds two 5/5 entries, and showing again repeats the 5/0 and 5/2 pair of the first
        // request.
        AdManager.setAdVisibility("bottom", false);
        AdTests.idle();
        assertEquals(View.GONE, border.getVisibility());
        AdManager.setAdVisibility("bottom", true);
        AdTests.idle();
        assertEquals(List.of("5/0 bottom", "5/2 bottom", "5/5 bottom", "5/5 bottom", "5/0 bottom", "5/2 bottom"),
                AdTests.callbacks());
    }

    @Test
    public void pausedActivityHoldsTheBannerBackUntilResumed() {
        createAndInit();
        app.pause();
        // A request made while the activity is paused sends nothing to the engine; its callbacks
        // come only once the activity resumes.
        AdManager.requestAd("bottom");
        AdTests.idle();
        assertEquals(List.of(), AdTests.callbacks());

        app.resume();
        AdTests.idle();
        assertEquals(List.of("5/0 bottom", "5/2 bottom"), AdTests.callbacks());
    }

    @Test
    public void failedBannerShowsTheOfflineBannerAndReportsANetworkError() {
        config.put("unityads.game.id", "not-a-number"); // Unity Ads does not start, so banners fail to load
        createAndInit();
        AdManager.requestAd("bottom");
        AdTests.idle();
        assertEquals(List.of("5/1 bottom[1]"), AdTests.callbacks()); // NATIVE_ERROR -> AD_ERROR_NETWORK
        ImageView offline = app.get().findViewById(R.id.offline_banner);
        // On failure the offline banner image is made visible with its own drawable.
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNotNull(offline.getDrawable()); // offline_banner_320x50
    }
}
