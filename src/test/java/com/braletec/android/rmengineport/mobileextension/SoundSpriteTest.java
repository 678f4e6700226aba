/*
 * Drives SoundSprite's whole sound lifecycle on the engine thread, then checks through the shadow
 * of its SoundPool that the loaded file was played with the requested loop count.
 */
package com.braletec.android.rmengineport.mobileextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The engine loads and plays short sounds through SoundSprite from its own thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class SoundSpriteTest {

    @Test
    public void engineLoadsPlaysStopsAndRemovesASound() throws Exception {
        AppHarness.startApp();
        String file = "/data/sounds/ding.ogg";
        int[] ids = new int[2];
        // One-slot arrays carry results out of the lambda, whose captured locals must stay
        // effectively final.
        boolean[] constructed = new boolean[1];
        AppHarness.onEngineThread(() -> {
            constructed[0] = SoundSprite.construct();
            ids[0] = SoundSprite.addSound(file);
            ids[1] = SoundSprite.play(ids[0], 2);
            SoundSprite.allSuspend();
            SoundSprite.allResume();
            SoundSprite.stop(ids[1]);
            SoundSprite.removeSound(ids[0]);
        });
        // The pool is read from SoundSprite's static field soundPool by name, so renaming that
        // field breaks this test.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundSprite.class, "soundPool"));
        assertTrue(constructed[0]);
        assertTrue(ids[0] > 0 && ids[1] > 0);
        ShadowSoundPool.Playback played = pool.getPathPlaybacks(file).get(0);
        // The 2 passed to play reaches the pool as its loop count.
        assertEquals(2, played.loop);
        // Destroy runs on the engine thread like the other SoundSprite calls.
        AppHarness.onEngineThread(SoundSprite::destroy);
    }
}
