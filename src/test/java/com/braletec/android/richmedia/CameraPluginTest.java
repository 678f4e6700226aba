/*
 * Tests the CAMERA web command end to end, with shadows replacing the camera, the native interface
 * and the pipe. Each capture is sent from a separate thread, as the engine would send it. The
 * activity it starts is built and driven by hand, and its result is fed back to the main activity.
 * The test then checks the reply the engine receives: the callback name, the result names and the
 * photo bytes on success, or the error callback and its JSON on cancel, no camera, refused
 * permission or no camera app.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.*;
import static com.braletec.android.richmedia.ShadowRMEInterface.nextReply;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.FrameLayout;

import com.braletec.android.plugin.camera.*;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.*;

import tdp.app.col.R;

/** CAMERA capture: in memory through CameraActivity, to the gallery through a camera app, and the errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, CameraPluginTest.ShadowShootingCamera.class, CameraPluginTest.ShadowPipe.class},
        qualifiers = "hdpi")
public class CameraPluginTest {

    // The bytes the shadow camera delivers as its picture; success checks the first returned value
    // against them.
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The camera: the four-callback takePicture delivers a JPEG. */
    @Implements(Camera.class)
    public static class ShadowShootingCamera extends ShadowCamera {
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback p, Camera.PictureCallback jpeg) {
            // A copy is passed so nothing the receiver does to the array can change the constant
            // used in later comparisons.
            jpeg.onPictureTaken(JPEG.clone(), camera);
        }
    }

    /** A real pipe: Robolectric's is a file, read to its end at once. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowPipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = File.createTempFile("pipe", null);
            // The temp file only reserves a unique path. It is deleted so mkfifo can create the
            // named pipe there, which needs a system where mkfifo exists.
            fifo.delete();
            fifo.deleteOnExit();
            try {
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
                // Opening either end of a FIFO blocks until the other end is opened, so the read
                // end is opened on its own thread while this one opens the write end. get then
                // returns once both are open, and the pair comes back in read, write order.
                FutureTask<ParcelFileDescriptor> reader = new FutureTask<>(() -> ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY));
                new Thread(reader).start();
                ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
                return new ParcelFileDescriptor[] {reader.get(), writer};
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    private static Path storage;
    private RichMedia activity;

    private void start() throws Exception {
        activity = AppHarness.startApp().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // one per class: FileProvider keeps its roots
        if (storage == null) storage = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    private IntentForResult capture(int cookie, boolean saveToGallery) throws Exception {
        // Cleared so nextReply reads only what this capture produces.
        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("CAMERA", cookie, "capture",
                "{\"onSuccess\":\"ok\",\"onError\":\"err\",\"options\":{\"saveToGallery\":" + saveToGallery + "}}"));
        // The activity the command launched for a result: CameraActivity for in-memory capture, or
        // a capture intent carrying an output URI for the gallery path.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Activity screen(IntentForResult started) {
        return Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
    }

    private void answer(IntentForResult started, Activity screen) throws Exception {
        AppHarness.waitFor(screen::isFinishing);
        // Only the result code is passed back; no data intent is given.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
    }

    private static Object[] success(int cookie, String... names) throws Exception {
        // the loader polls the provider every 50 ms until the photo is in
        AppHarness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !ShadowRMEInterface.webCallbacks.isEmpty();
        });
        // A reply holds the cookie, the callback name, the result names and their values, in that
        // order.
        Object[] reply = ShadowRMEInterface.webCallbacks.get(0);
        assertEquals(Arrays.asList(cookie, "ok"), Arrays.asList(reply[0], reply[1]));
        assertArrayEquals(names, (String[]) reply[2]);
        assertArrayEquals(JPEG, (byte[]) ((Object[]) reply[3])[0]);
        return (Object[]) reply[3];
    }

    @Test
    public void capturesInMemoryWithTouchFocus() throws Exception {
        start();
        IntentForResult started = capture(2, false);
        Activity screen = screen(started);
        CameraPreview preview = (CameraPreview) ((FrameLayout) screen.findViewById(R.id.stz_camera_preview)).getChildAt(0);
        // The fake holder does not call its callbacks itself, so surfaceCreated is invoked by
        // hand, as a surface appearing would trigger it.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // the preview takes the size the controller chose
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(preview.getLayoutParams().height, preview.getHeight());
        // A down and an up at the same point 9 ms apart, read as a tap whose focus square is
        // checked next.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 100, 100, 0));
        // the focus square is 72 dp, here at 1.5 pixels a dp
        assertEquals(108, screen.findViewById(R.id.stz_rect_camera_focus).getLayoutParams().width);

        screen.findViewById(R.id.stz_button_capture).performClick();
        answer(started, screen);
        success(2, "data");
    }

    @Test
    public void savesToGalleryAndReportsCancelNoCameraAndRefusal() throws Exception {
        start();
        IntentForResult started = capture(3, true);
        // the camera app writes the photo
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(JPEG);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        String url = (String) success(3, "data", "url")[1];
        // With saveToGallery set, the second value is a file path under the external storage's
        // Pictures directory, named after the output URI's last segment.
        assertEquals(new File(storage.toFile(), "Pictures/" + output.getLastPathSegment()).getPath(), url);
        assertEquals(Collections.singleton(url), ShadowMediaScannerConnection.getSavedPaths());

        started = capture(4, false);
        Activity screen = screen(started);
        screen.onBackPressed();
        answer(started, screen);
        assertEquals("4 err {\"errorMsg\":\"UserCancelled\"}", nextReply());

        // no camera
        ShadowCamera.clearCameraInfo();
        started = capture(5, false);
        answer(started, screen(started));
        // With no camera info, the screen finishes and the error callback gets an empty object.
        assertEquals("5 err {}", nextReply());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        capture(6, false);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("6 err {\"errorMsg\":\"UserDenied\"}", nextReply());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Starting an activity that nothing resolves now fails, so the gallery capture finds no
        // camera app and reports NoCamera.
        shadowOf(activity.getApplication()).checkActivities(true);
        capture(7, true);
        assertEquals("7 err {\"errorMsg\":\"NoCamera\"}", nextReply());
    }
}
