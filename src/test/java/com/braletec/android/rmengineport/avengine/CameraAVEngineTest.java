package com.braletec.android.rmengineport.avengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.richmedia.VideoArea;
import com.braletec.android.rmengineport.basics.FileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** The engine previews the camera on VideoArea, takes a still and records a video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, CameraAVEngineTest.ShadowCameraAVEngine.class,
        CameraAVEngineTest.ShadowPhoneCamera.class, CameraAVEngineTest.ShadowPhoneRecorder.class})
public class CameraAVEngineTest {
    // The list is synchronized because onEvent can be called from threads other than the test
    // thread. It is static and shared by both tests, so each test clears it before it checks
    // anything.
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    // Replaces the engine's event callback, so every event is recorded here and is not sent to the
    // engine.
    @Implements(CameraAVEngine.class)
    public static class ShadowCameraAVEngine {
        @Implementation
        protected static void onEvent(int engineId, int type, int code) {
            events.add(engineId + ":" + type + "," + code);
        }
    }

    /** As on a phone, a picture needs the preview running. */
    @Implements(Camera.class)
    public static class ShadowPhoneCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Throwing before delegating lets the failure test get 19 from getCapture before
            // playAt has started the preview.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            super.takePicture(shutter, raw, jpeg);
        }
    }

    /** As on a phone, prepare needs the output's folder, and stop fails when nothing was recorded yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowPhoneRecorder extends ShadowMediaRecorder {
        /**
         * The test sets this flag just before stopVideoRecording and clears it just after.
         */
        static boolean nothingRecorded;

        @Implementation
        protected void prepare() {
            // The failure test points videosDir at a folder it never creates, so prepare throws
            // and startVideoRecording returns 19.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) throw new IllegalStateException("prepare failed");
            super.prepare();
        }

        @Implementation
        protected void stop() {
            if (nothingRecorded) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    @Test
    public void enginePreviewsCapturesAndRecords() throws Exception {
        // the phone's back camera, mounted a quarter turn, and its recording profile
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A sensor mounted at 90 degrees shows up as a display orientation of 90 and as a frame
        // with width and height swapped.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // This profile gives the camera its 640x480 preview size.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        AppHarness.startApp();
        // the build's folders for pictures and videos (stz_pictures_dir, stz_videos_dir)
        AppContext.picturesDir = folder.getRoot() + "/";
        AppContext.videosDir = folder.getRoot() + "/";
        FileIO.applyStoragePaths();

        int[] results = new int[6];
        String[] files = new String[2];
        Camera[] reopened = new Camera[1];
        AppHarness.onEngineThread(() -> {
            // playAt before construct and openURL is expected to return 2.
            results[0] = CameraAVEngine.playAt(0);
            CameraAVEngine.construct(3);
            results[1] = CameraAVEngine.openURL("camera://");
            results[2] = CameraAVEngine.playAt(0);
            // The first four arguments are x 30, y 40, width 120 and height 160, and they come
            // back as the VideoArea's margins and size.
            CameraAVEngine.setVideoOutputParams(30, 40, 120, 160, 0, 0, 0);
            // run delivers the queued events. The failure test shows this by clearing the list
            // just before run and still finding every earlier event in it.
            CameraAVEngine.run();
        });
        assertArrayEquals(new int[] {2, 0, 0}, Arrays.copyOf(results, 3));
        assertEquals(Arrays.asList("3:0,1", "3:0,5"), events);
        Camera camera = ReflectionHelpers.getStaticField(CameraAVEngine.class, "camera");
        ShadowCamera shadowCamera = Shadow.extract(camera);
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(AppContext.surfaceHolder, shadowCamera.getPreviewDisplay());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // portrait: the preview is 480 wide and 640 high, placed at x 30, y 40
        assertArrayEquals(new int[] {480, 640}, CameraAVEngine.getVideoFrameSize());
        RelativeLayout main = AppContext.engineHost.activity.findViewById(AppContext.mainLayoutId);
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) main.getChildAt(0).getLayoutParams();
        assertTrue(main.getChildAt(0) instanceof VideoArea);
        assertArrayEquals(new int[] {30, 40, 120, 160}, new int[] {layout.leftMargin, layout.topMargin, layout.width, layout.height});

        // The first block's events are dropped here so the second list holds only this block's
        // events.
        events.clear();
        AppHarness.onEngineThread(() -> {
            results[0] = CameraAVEngine.getCapture();
            results[1] = CameraAVEngine.getCapture();
            // Reading the file name collects the pending still, which lets the next getCapture
            // succeed.
            files[0] = CameraAVEngine.getCaptureFileName();
            results[2] = CameraAVEngine.startVideoRecording();
            results[3] = CameraAVEngine.getCapture();
            results[4] = CameraAVEngine.stopVideoRecording();
            files[1] = CameraAVEngine.getCaptureFileName();
            // This is the camera object held after the recording, and the end of the test checks
            // it is released along with the first one.
            reopened[0] = ReflectionHelpers.getStaticField(CameraAVEngine.class, "camera");
            CameraAVEngine.close();
            results[5] = CameraAVEngine.getState();
            CameraAVEngine.run();
        });
        // a second still waits until the engine has collected the first; a recording blocks stills
        assertArrayEquals(new int[] {0, 19, 0, 19, 0, 0}, results);
        assertTrue(new File(files[0]).isFile());
        assertTrue(files[0].startsWith(folder.getRoot() + "/") && files[0].endsWith(".jpg"));
        assertTrue(files[1].startsWith(folder.getRoot() + "/") && files[1].endsWith(".3gp"));
        // Each capture gives 3:10,0, the recording gives 3:11,0 between them, and close gives
        // 3:0,5 and 3:0,0.
        assertEquals(Arrays.asList("3:10,0", "3:11,0", "3:10,0", "3:0,5", "3:0,0"), events);
        ShadowCamera shadowReopened = Shadow.extract(reopened[0]);
        assertTrue(shadowCamera.isReleased() && shadowReopened.isReleased());
    }

    @Test
    public void failedStillsAndRecordingsLeaveTheCameraReady() throws Exception {
        AppHarness.startApp();
        AppContext.picturesDir = folder.getRoot() + "/";
        // This folder is never created, so the first recording fails in prepare.
        AppContext.videosDir = folder.getRoot() + "/missing/";
        FileIO.applyStoragePaths();
        int[] results = new int[7];
        AppHarness.onEngineThread(() -> {
            CameraAVEngine.construct(3);
            CameraAVEngine.openURL("camera://");
            results[0] = CameraAVEngine.getCapture(); // before the preview runs
            CameraAVEngine.playAt(0);
            results[1] = CameraAVEngine.getCapture();
            CameraAVEngine.getCaptureFileName();
            results[2] = CameraAVEngine.startVideoRecording(); // into a missing folder
            results[3] = CameraAVEngine.getCapture();
            CameraAVEngine.getCaptureFileName();
            AppContext.videosDir = folder.getRoot() + "/";
            FileIO.applyStoragePaths();
            results[4] = CameraAVEngine.startVideoRecording();
            ShadowPhoneRecorder.nothingRecorded = true; // stopped at once
            results[5] = CameraAVEngine.stopVideoRecording();
            ShadowPhoneRecorder.nothingRecorded = false;
            results[6] = CameraAVEngine.getCapture();
            CameraAVEngine.close();
            // Clearing here drops nothing that is still queued, because the earlier events only
            // reach the list when run is called below.
            events.clear();
            CameraAVEngine.run();
        });
        // Index 0 fails because there is no preview, 2 because the folder is missing, and 5
        // because the stop fails. Each capture after a failure returns 0.
        assertArrayEquals(new int[] {19, 0, 19, 0, 0, 19, 0}, results);
        // The failed stop is reported as 3:1,19, and it comes after the 3:11,0 of the recording
        // that started.
        assertEquals(Arrays.asList("3:0,1", "3:0,5", "3:10,0", "3:0,5", "3:10,0", "3:11,0", "3:1,19", "3:0,5", "3:10,0", "3:0,0"), events);
        // The static list is cleared so no event carries over into another test.
        events.clear();
    }
}
