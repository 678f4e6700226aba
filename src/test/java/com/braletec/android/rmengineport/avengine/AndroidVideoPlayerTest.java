/*
 * Drives an AndroidVideoPlayer on the engine thread through open, play, pause, seek, stop and
 * close. A shadowed AndroidAVEngine.onEvent records the player's reports to the engine, and the
 * test checks the volume, duration, state and VideoArea layout that result. A shadowed VideoArea
 * answers frame size queries with a fixed 4 by 2 and records which handle asked. After close, the
 * test feeds VideoArea's static display and frame calls to check where the engine's own decoded
 * video is placed. Both static lists fill across the single test, and only events is cleared,
 * once, partway through.
 */
package com.braletec.android.rmengineport.avengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.richmedia.VideoArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The engine plays a media source on VideoArea through the player constructNativeAVEngine gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, AndroidVideoPlayerTest.ShadowAndroidAVEngine.class,
        AndroidVideoPlayerTest.ShadowVideoArea.class})
public class AndroidVideoPlayerTest {
    // Each entry is "engineId:type,code" as onEvent got it. The list is synchronized because it is
    // written on other threads than the test that reads it.
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    static final List<Integer> frameSizeQueries = Collections.synchronizedList(new ArrayList<>());

    @Implements(AndroidAVEngine.class)
    public static class ShadowAndroidAVEngine {
        @Implementation
        protected static void onEvent(int engineId, int type, int code) {
            events.add(engineId + ":" + type + "," + code);
        }
    }

    @Implements(VideoArea.class)
    public static class ShadowVideoArea extends ShadowSurfaceView {
        @Implementation
        protected static int[] getDSAVideoFrameSize(int engineHandle) {
            frameSizeQueries.add(engineHandle);
            // A fixed 4 by 2, which comes back as the layout width and height asserted at the end.
            return new int[] {4, 2};
        }
    }

    /** Runs one engine frame of the player, as the engine does each frame. */
    private static void frame(AndroidVideoPlayer player) throws Exception {
        AppHarness.onEngineThread(player::run);
    }

    private static RelativeLayout.LayoutParams videoLayout() {
        // Looks for the VideoArea among the children of the host activity's main layout and fails
        // the test if there is none.
        RelativeLayout main = AppContext.engineHost.activity.findViewById(AppContext.mainLayoutId);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof VideoArea) return (RelativeLayout.LayoutParams) main.getChildAt(i).getLayoutParams();
        }
        throw new AssertionError("no VideoArea");
    }

    @Test
    public void enginePlaysPausesSeeksStopsAndClosesAVideo() throws Exception {
        AppHarness.startApp();
        String url = "http://localhost/clip.mp4";
        // Registers a 10000 ms duration with no preparation delay for the URL, so the player can
        // prepare it and getDuration later returns 10000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AndroidVideoPlayer player = (AndroidVideoPlayer) AndroidAVEngine.constructNativeAVEngine();
        int[] opened = new int[1];
        AppHarness.onEngineThread(() -> {
            // Engine id 7 prefixes every recorded event, as in "7:0,1".
            player.construct(7);
            opened[0] = player.openURL(url);
            player.setAudioVolume(5);
            player.run();
        });
        assertEquals(0, opened[0]);
        frame(player);
        assertEquals(Arrays.asList("7:0,1", "7:0,2", "7:0,3"), events);
        // Volume 5 of 10 maps to the same share of the stream maximum with integer division; for
        // example, a maximum of 15 gives 15 * 5 / 10 = 7.
        assertEquals(AppContext.maxVolume * 5 / 10, AppContext.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(10000, player.getDuration());

        // the decoder reports the video's size, then the engine places the video at x 30, y 40
        player.onVideoSizeChanged(null, 320, 180);
        AppHarness.onEngineThread(() -> player.setVideoOutputParams(30, 40, 200, 100, 5, 6, 0));
        RelativeLayout.LayoutParams layout = videoLayout();
        // The placement is applied as margins and size on the VideoArea's layout params: left 30,
        // top 40, 200 by 100.
        assertArrayEquals(new int[] {30, 40, 200, 100}, new int[] {layout.leftMargin, layout.topMargin, layout.width, layout.height});

        events.clear();
        AppHarness.onEngineThread(() -> player.playAt(0));
        frame(player);
        frame(player);
        assertEquals(5, player.getState());
        assertEquals(0, player.pause());
        AppHarness.onEngineThread(() -> player.playAt(4000));
        frame(player);
        frame(player);
        // The seek to 4000 ms shows up as the current time.
        assertEquals(4000, player.getCurrentTime());
        assertArrayEquals(new int[] {100, 0}, player.getLevel(1));
        AppHarness.onEngineThread(() -> {
            player.setMute(true);
            player.stop();
            player.close();
            player.run();
        });
        assertEquals(Arrays.asList("7:0,5", "7:0,6", "7:0,5", "7:6,0", "7:0,1", "7:0,0"), events);
        // Muting sets the music stream volume to 0.
        assertEquals(0, AppContext.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No media is open after close, so the duration reads -1.
        assertEquals(-1, player.getDuration());

        // closed, the area takes the engine's own decoded video, whose size the engine gives
        assertTrue(VideoArea.finalizeVideoArea((byte) 1));
        AppHarness.onEngineThread(() -> {
            // These arguments end up as left 60 and top 50 in the layout, and the size as 4 by 2,
            // which matches the shadowed frame size.
            VideoArea.onVideoDisplayUpdate((byte) 1, 50, 60, 4, 2, 0, 0, 0);
            VideoArea.onVideoFrameUpdate((byte) 1, new int[8]);
        });
        // Exactly one frame size query was made, with the host's engine handle read by reflection.
        assertEquals(Arrays.asList((Integer) ReflectionHelpers.getField(AppContext.engineHost, "engineHandle")), frameSizeQueries);
        layout = videoLayout();
        assertArrayEquals(new int[] {60, 50, 4, 2}, new int[] {layout.leftMargin, layout.topMargin, layout.width, layout.height});
        VideoArea.onVideoOutputStop((byte) 1);
    }
}
