/*
 * Drives AudioChannel through a full playback cycle on the engine thread: init, volume, play, a
 * large write, then pause, flush, play, stop and release. Results are gathered into arrays inside
 * the engine-thread blocks and checked afterwards on the test thread. The 40000-byte minimum
 * buffer fixes the track size at 10000 stereo frames, and that size sets how much of the first
 * write the track takes.
 */
package com.braletec.android.rmengineport.avengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The engine streams PCM through AudioChannel from its own thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class AudioChannelTest {

    @Test
    public void engineStreamsPcmUntilTheTrackIsFull() throws Exception {
        AppHarness.startApp();
        // the phone's smallest track buffer: 40000 bytes, 10000 stereo frames
        ShadowAudioTrack.setMinBufferSize(40000);
        // flags[0] is the init result, flags[1] the underflow state with data pending, and
        // flags[2] the underflow state after the flush.
        boolean[] flags = new boolean[3];
        int[] written = new int[2];
        AppHarness.onEngineThread(() -> {
            flags[0] = AudioChannel.initAudioChannel(8000, 2);
            AudioChannel.setVolume(4);
            AudioChannel.play();
            // 25000 frames and half of one: two buffers (20000 frames) are taken
            written[0] = AudioChannel.write(new short[50001], 0, 50001);
        });
        // The second block must not start until pendingSampleCount drops to zero.
        AppHarness.waitFor(() -> AudioChannel.pendingSampleCount == 0);
        AudioTrack track = ReflectionHelpers.getStaticField(AudioChannel.class, "audioTrack");
        int[] states = new int[3];
        AppHarness.onEngineThread(() -> {
            // The track is already full, so this write is expected to take nothing and return 0.
            written[1] = AudioChannel.write(new short[10], 0, 10);
            flags[1] = AudioChannel.isUnderflow();
            AudioChannel.pause();
            states[0] = track.getPlayState();
            AudioChannel.flush();
            flags[2] = AudioChannel.isUnderflow();
            AudioChannel.play();
            states[1] = track.getPlayState();
            AudioChannel.stop();
            states[2] = track.getPlayState();
            AudioChannel.release();
        });
        assertEquals(10000, track.getBufferSizeInFrames());
        // Two buffers of 10000 stereo frames make 20000 frames, which is 40000 shorts. The 10001
        // extra frames of the first write are not counted, and the second write counts 0.
        assertArrayEquals(new int[] {40000, 0}, written);
        assertArrayEquals(new boolean[] {true, false, true}, flags);
        assertArrayEquals(new int[] {AudioTrack.PLAYSTATE_PAUSED, AudioTrack.PLAYSTATE_PLAYING, AudioTrack.PLAYSTATE_STOPPED}, states);
        // A volume of 4 becomes 4/10 of the music stream's maximum, using integer division.
        assertEquals(AppContext.maxVolume * 4 / 10, AppContext.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After release the track is expected to report STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
