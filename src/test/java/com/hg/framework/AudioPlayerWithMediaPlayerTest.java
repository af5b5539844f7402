/*
 * Exercises the MediaPlayer-based audio player's static API under Robolectric: loading, playing,
 * volume, pause and resume, stop and release, and the calls it makes back into native code.
 * ShadowMediaPlayer is told the length of each source and hands over every player it creates, so
 * the test can reach the MediaPlayer behind an id and inspect its shadow state. Native callbacks
 * are recorded by NativeCalls and compared as strings, so the record is cleared after start-up and
 * after each test.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;

import java.time.Duration;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerWithMediaPlayerTest {
    @After
    public void tearDown() {
        // NativeCalls keeps its records across tests; clearing here keeps one test's calls out of
        // the next.
        NativeCalls.clear();
    }

    @Test
    public void playsAnAssetAndReportsCompletion() {
        Robolectric.buildActivity(Application.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the calls made during activity start-up so that only the player's callbacks are
        // compared below.
        NativeCalls.clear();
        // Robolectric's player decodes nothing: it is told the asset's length (800 samples at 8 kHz)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The one-element array lets the lambda keep the player it is handed, which the test needs
        // in order to read its volume and state.
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        // A missing asset yields -1, while a found one yields a positive id that every later call
        // uses.
        assertEquals(-1, AudioPlayerWithMediaPlayer.load("missing.wav"));
        int id = AudioPlayerWithMediaPlayer.load("silence.wav");
        assertTrue(id > 0);
        // The first argument is echoed back in the native callbacks, as nativeOnCompletion[77]
        // below shows.
        assertTrue(AudioPlayerWithMediaPlayer.play(77L, id, false, 0.5f, 0.5f));
        // The duration is reported in seconds: the 100 ms from the media info gives 0.1f.
        assertEquals(0.1f, AudioPlayerWithMediaPlayer.getDuration(id), 0.0001f);
        MediaPlayer player = created[0];
        AudioPlayerWithMediaPlayer.setVolume(id, 0.2f, 0.3f);
        // Only the left channel is checked; the shadow records 0.2f from setVolume(id, 0.2f,
        // 0.3f).
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.0001f);
        AudioPlayerWithMediaPlayer.pause(id);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        AudioPlayerWithMediaPlayer.resume(id);
        assertTrue(player.isPlaying());

        // Advancing the clock by the full 100 ms lets playback reach its end, which fires the
        // completion listener and the single nativeOnCompletion call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[nativeOnCompletion[77]]", NativeCalls.all().toString());

        AudioPlayerWithMediaPlayer.stop(id);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // After release the player is in END and the id no longer has a duration, so getDuration
        // falls back to 0.
        AudioPlayerWithMediaPlayer.release(id);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0.0f, AudioPlayerWithMediaPlayer.getDuration(id), 0.0f);
    }

    @Test
    public void aDecoderErrorReachesTheGameAsAnError() {
        Robolectric.buildActivity(Application.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        int id = AudioPlayerWithMediaPlayer.load("silence.wav");
        assertTrue(AudioPlayerWithMediaPlayer.play(78L, id, false, 1f, 1f));
        // Cleared after play so that the error is the only recorded native call.
        NativeCalls.clear();

        // The listener's what and extra reach nativeOnError together with the handle 78;
        // MEDIA_ERROR_UNKNOWN is 1 on the platform, hence the 1 in the expected string.
        shadowOf(created[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("[nativeOnError[78, 1, -1004]]", NativeCalls.all().toString());
    }
}
