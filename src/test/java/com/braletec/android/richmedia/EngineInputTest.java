/*
 * Checks that input given to the started activity reaches the engine calls that ShadowRMEInterface
 * records. Volume keys become adjustAudioVolume steps. Key presses become onKeyEvent pairs, with
 * the release code 64 above the press code. Touches become onPointerEvent calls with a mode and
 * coordinates. Order matters: the soft key has no mapping until engine event 9 arrives, and the
 * Back check follows it.
 */
package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Keys, volume keys and touch reach the engine through the frame loop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class EngineInputTest {

    @Test
    public void volumeKeysAndTouchReachTheEngine() throws Exception {
        // The volume is set before startApp, so the host's first adjustAudioVolume reflects it; 15
        // / 2 + 1 = 8 on the music stream.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, 0);
        // useAlternateCodes is static and outlives a single test, so it is set to a known value
        // before the app starts and again after the key checks.
        KeyCodeMapper.useAlternateCodes = false;
        RichMedia activity = AppHarness.startApp().get();

        // the stream volume (8 of 15) maps to 5 of 10; a key raises and lowers it by one
        assertTrue(called("adjustAudioVolume(5)"));
        // Each ACTION_UP of a volume key moves the engine volume by one: 5 to 6, then two downs
        // take it from 6 through 5 to 4.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(called("adjustAudioVolume(6)"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(called("adjustAudioVolume(4)"));

        // digit 1 is key 49, its release 49 + 64
        key(activity, KeyEvent.KEYCODE_1);
        // Key codes reach the engine through the frame loop, so both the press (49) and the
        // release (49 + 64 = 113) are waited for.
        AppHarness.waitFor(() -> called("onKeyEvent(49)") && called("onKeyEvent(113)"));
        // the soft key is unmapped until engine event 9
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT)));
        AppHarness.onEngineThread(() -> com.braletec.android.rmenginesdk.RMEInterface.onRMEngineEvent(9, null, null, 1));
        key(activity, KeyEvent.KEYCODE_SOFT_LEFT);
        // After event 9 the soft key maps to 7, and its release to 7 + 64 = 71.
        AppHarness.waitFor(() -> called("onKeyEvent(7)") && called("onKeyEvent(71)"));
        // Back then is key 34 and leaves the engine running
        key(activity, KeyEvent.KEYCODE_BACK);
        // 34 + 64 = 98 for the release; the engine host must still be running afterwards.
        AppHarness.waitFor(() -> called("onKeyEvent(34)") && called("onKeyEvent(98)"));
        assertTrue(AppContext.engineHost.isRunning());
        KeyCodeMapper.useAlternateCodes = false;

        // touch goes to onPointerEvent(engine, mode, x, y): 16 down, 17 up
        touch(activity, MotionEvent.ACTION_DOWN, 30, 40);
        AppHarness.waitFor(() -> called("onPointerEvent(16, 30, 40)"));
        touch(activity, MotionEvent.ACTION_UP, 50, 60);
        AppHarness.waitFor(() -> called("onPointerEvent(17, 50, 60)"));
    }

    /**
     * Sends a press and then a release, so the engine gets both codes of a pair.
     */
    static void key(RichMedia activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Uses the same time for the down time and the event time, with meta state 0.
     */
    static void touch(RichMedia activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
