/*
 * Drives one device camera as a script-visible engine: it opens the camera, shows a preview on the
 * app's shared surface, takes still pictures and records video to files. All state is static, and
 * callbackHandler is the instance that receives camera and recorder callbacks. Results reach
 * native code only through run, which drains a queue of (type, code) events under eventLock: state
 * changes go out as type 0, finished captures as 10, recording start as 11 and errors as 1.
 * openURL must succeed before the preview, capture or recording can work, and close releases the
 * camera and any recording.
 */
package com.braletec.android.rmengineport.avengine;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.VideoArea;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@ScriptExposed
public class CameraAVEngine implements Camera.ErrorCallback, Camera.PictureCallback, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

    /**
     * Sent with every event; set by construct.
     */
    private static int engineId;

    /**
     * Instance that openURL registers for surface callbacks and close removes.
     */
    private static CameraAVEngine activeEngine;
    /**
     * Set by openURL and the surface callbacks; the preview, pictures and recording wait for it.
     */
    public static boolean surfaceReady = false;

    // Pending events, stored as (type, code) pairs
    private static int eventCount = 0;
    /**
     * Counted in ints, so 8 holds four events; pushEvent grows it by 8.
     */
    private static int eventCapacity = 8;
    private static int[] eventQueue = new int[eventCapacity];

    /**
     * Values used here: 0 after close, 1 after openURL, 5 once the preview starts and 6 after
     * allSuspend; each change is queued as an event of type 0.
     */
    private static int state = 0;

    /**
     * Guards eventQueue, eventCount and captureFilePath, which the camera and recorder callback
     * threads also touch.
     */
    private static Object eventLock = new Object();
    /**
     * Set when a preview was asked for without a ready surface; run starts it later.
     */
    private static boolean previewPending = false;
    /**
     * allResume acts only after allSuspend has set this.
     */
    private static boolean suspended = false;

    private static Camera camera = null;
    /**
     * Parameters captured by allSuspend and reapplied by allResume.
     */
    private static Camera.Parameters savedParameters = null;
    private static MediaRecorder recorder = null;
    /**
     * Non-null while a picture or recording owns this path; getCapture and startVideoRecording
     * refuse with 19 while it is set.
     */
    private static String captureFilePath = null;
    private static CameraAVEngine callbackHandler = new CameraAVEngine();
    private static long recordStartTime = 0;
    private static long recordLastTime = 0;
    /**
     * Surface rotation constant 0 to 3, not degrees; it is 0 when orientation setup fails.
     */
    private static int displayRotation = 0;

    /**
     * CamcorderProfile data found by reflection in openCamera; profileClass and profileInstance
     * stay null when unavailable, which makes recording fall back to 3GPP defaults.
     */
    private static int profileQuality = CamcorderProfile.QUALITY_HIGH;
    private static int cameraId = 0;
    private static Class<?> profileClass = null;
    private static Object profileInstance = null;

    /**
     * Opens the default camera, applies a preview and picture size, sets the preview rotation and
     * installs the error callback. Exceptions from Camera.open are not caught here, so openURL can
     * report them.
     */
    private static void openCamera() {
        int width = 640;
        int height = 480;
        boolean parametersFound = false;

        camera = Camera.open();
        // From SDK 8 the size comes from the profile for profileQuality, and the profile is kept
        // for recording.
        if (AppContext.sdkVersion >= 8) {
            try {
                profileClass = Class.forName("android.media.CamcorderProfile");
                Method m = profileClass.getMethod("get", Integer.TYPE);
                profileInstance = m.invoke(profileClass, profileQuality);
                Field f = profileClass.getField("videoFrameWidth");
                width = f.getInt(profileInstance);
                f = profileClass.getField("videoFrameHeight");
                height = f.getInt(profileInstance);
                parametersFound = true;
            } catch (Exception e) {
                profileClass = null;
                profileInstance = null;
            }
        } else if (AppContext.sdkVersion >= 5) {
            List<?> pictureSizes = null;
            try {
                Method m = Class.forName("android.hardware.Camera$Parameters").getMethod("getSupportedPictureSizes", new Class[0]);
                pictureSizes = (List<?>) m.invoke(camera.getParameters());
            } catch (Exception e) {
            }

            if (null == pictureSizes) {
                parametersFound = false;
            } else {
                // Pick the largest supported picture size
                int sizeIdx = 0;
                for (int k = 0; k < pictureSizes.size(); k++) {
                    // Sizes 640x480 (307200) and 1280x720 (921600) select the second; equal areas
                    // keep the earlier size.
                    if (((Camera.Size) pictureSizes.get(k)).width * ((Camera.Size) pictureSizes.get(k)).height > ((Camera.Size) pictureSizes.get(sizeIdx)).width * ((Camera.Size) pictureSizes.get(sizeIdx)).height) {
                        sizeIdx = k;
                    }
                }
                width = ((Camera.Size) pictureSizes.get(sizeIdx)).width;
                height = ((Camera.Size) pictureSizes.get(sizeIdx)).height;
                parametersFound = true;
            }
        }

        // A rejected size is ignored, so the camera stays usable with its own defaults.
        if (parametersFound) try {
            Camera.Parameters myParameters = camera.getParameters();
            myParameters.setPreviewSize(width, height);
            myParameters.setPictureSize(width, height);
            camera.setParameters(myParameters);
        } catch (Exception e) {
        }

        // Below SDK 8 the orientation is only read; the preview rotation is left as it is.
        if (AppContext.sdkVersion < 8) {
            Display display = AppContext.engineHost.activity.getWindowManager().getDefaultDisplay();
            displayRotation = display.getOrientation();
        } else {
            Display display = AppContext.engineHost.activity.getWindowManager().getDefaultDisplay();
            try {
                Method m = display.getClass().getMethod("getRotation", new Class[0]);
                displayRotation = (Integer) m.invoke(display);
                int degrees;
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        degrees = 0;
                        break;
                }
                // 90 is used as the sensor orientation when CameraInfo is unavailable below SDK 9.
                int orientation = 90;
                if (AppContext.sdkVersion >= 9) {
                    Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
                    Class<?> cameraClass = Class.forName("android.hardware.Camera");
                    Object cameraInfoInstance = cameraInfoClass.newInstance();
                    m = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);
                    m.invoke(cameraClass, cameraId, cameraInfoInstance);
                    Field f = cameraInfoClass.getField("orientation");
                    orientation = f.getInt(cameraInfoInstance);
                }
                // A sensor at 90 and a display rotated by 270 give (90 - 270 + 360) % 360 = 180.
                int rotation = (orientation - degrees + 360) % 360;
                m = camera.getClass().getMethod("setDisplayOrientation", Integer.TYPE);
                m.invoke(camera, rotation);
            } catch (Exception e) {
                // After any reflection failure, getVideoFrameSize and recording treat the display
                // like ROTATION_0.
                displayRotation = 0;
            }
        }

        camera.setErrorCallback(callbackHandler);
    }

    /**
     * Appends a (type, code) pair under eventLock. eventCount is always even, so the array grows
     * only when it is exactly full, and the pair then fits.
     */
    private static void pushEvent(int type, int code) {
        synchronized (eventLock) {
            if (eventCount + 1 > eventCapacity) {
                int[] oldQueue = eventQueue;
                eventCapacity += 8;
                eventQueue = new int[eventCapacity];
                // eventCapacity - 8 is the old capacity, so every existing entry is copied.
                System.arraycopy(oldQueue, 0, eventQueue, 0, eventCapacity - 8);
            }
            eventQueue[eventCount++] = type;
            eventQueue[eventCount++] = code;
        }
    }

    /**
     * Reopens the camera and restarts the preview after allSuspend; any failure is swallowed.
     */
    @ScriptExposed
    public static void allResume() {
        if (!suspended) return;
        try {
            openCamera();
            playAt(-1);
            // The saved parameters go last, over the ones openCamera chose.
            camera.setParameters(savedParameters);
        } catch (Exception e) {
        }
    }

    /**
     * Stops any recording first, then saves the parameters and releases the camera; the engine is
     * marked suspended and state 6 queued only if a camera was open.
     */
    @ScriptExposed
    public static void allSuspend() {
        stopVideoRecording();
        if (null != camera) {
            savedParameters = camera.getParameters();
            releaseCamera();
            suspended = true;
            state = 6;
            pushEvent(0, state);
        }
    }

    private static void releaseCamera() {
        if (null != camera) {
            // The preview stops before the release, and the null makes later calls see the camera
            // closed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    @ScriptExposed
    public static void close() {
        // The order matters: after a recording, stopVideoRecording reopens the camera, and
        // releaseCamera below then closes it again.
        stopVideoRecording();
        releaseCamera();
        // Removes the surface callback that openURL registered.
        AppContext.surfaceHolder.removeCallback(activeEngine);
        VideoArea.onVideoOutputStop((byte) 3);
        previewPending = false;
        suspended = false;
        captureFilePath = null;
        surfaceReady = false;
        state = 0;
        pushEvent(0, state);
    }

    @ScriptExposed
    public static void construct(int id) {
        engineId = id;
    }

    /**
     * Closes only when opened, then drops every undelivered event, including the state 0 that
     * close just queued.
     */
    @ScriptExposed
    public static void destroy() {
        if (state != 0) close();
        synchronized (eventLock) {
            eventCount = 0;
        }
    }

    /**
     * Returns 0 once a picture is requested. Returns 19 if the camera or surface is not ready, a
     * capture file is still pending or takePicture fails. The path is fixed before takePicture so
     * that onPictureTaken can write to it.
     */
    @ScriptExposed
    public static int getCapture() {
        int error = 0;
        if (null != camera && surfaceReady) {
            synchronized (eventLock) {
                // A set path means an earlier picture or a running recording still owns it.
                if (null != captureFilePath) return 19;
                captureFilePath = FileIO.getLocationFromType("image") + System.currentTimeMillis() + ".jpg";
            }
            try {
                camera.takePicture(null, null, callbackHandler);
            } catch (RuntimeException e) {
                // No picture comes, for example before the preview runs, so the path is dropped.
                synchronized (eventLock) {
                    captureFilePath = null;
                }
                error = 19;
            }
        } else
            error = 19;
        return error;
    }

    /**
     * Hands the path over once and clears it, so a second call returns null until a new capture
     * sets it.
     */
    @ScriptExposed
    public static String getCaptureFileName() {
        synchronized (eventLock) {
            String path = captureFilePath;
            captureFilePath = null;
            return path;
        }
    }

    /**
     * Milliseconds since recording began: 0 with no recorder, -1 if the clock is now below the
     * start time, and capped at Integer.MAX_VALUE.
     */
    @ScriptExposed
    public static long getRecordingDuration() {
        long duration = 0;
        if (recorder != null) {
            recordLastTime = System.currentTimeMillis();
            if (recordLastTime < recordStartTime) {
                return -1;
            } else {
                duration = recordLastTime - recordStartTime;
                if (duration > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                }
            }
        }
        return duration;
    }

    @ScriptExposed
    public static int getState() {
        return state;
    }

    /**
     * Returns the preview size as {height, width} for rotations 0 and 2 and as {width, height} for
     * 1 and 3; it is null without a camera or for any other rotation value.
     */
    @ScriptExposed
    public static int[] getVideoFrameSize() {
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            if (0 == displayRotation || 2 == displayRotation)
                return new int[]{p.getPreviewSize().height, p.getPreviewSize().width};
            else if (1 == displayRotation || 3 == displayRotation)
                return new int[]{p.getPreviewSize().width, p.getPreviewSize().height};
        }
        return null;
    }

    /**
     * Called only from run, with the id set by construct.
     */
    public static native void onEvent(int engineId, int eventType, int eventCode);

    /**
     * url is ignored. Returns 0 when the camera is already open or opens now, 1 if video area 3
     * cannot be claimed, and 2 if opening the camera throws, in which case the area is released
     * again.
     */
    @ScriptExposed
    public static int openURL(String url) {
        int error = 0;
        if (null == camera) {
            if (VideoArea.finalizeVideoArea((byte) 3)) {
                try {
                    openCamera();
                } catch (Exception e) {
                    VideoArea.onVideoOutputStop((byte) 3);
                    return 2;
                }
                activeEngine = new CameraAVEngine();
                // Set at once, so playAt can start the preview before any surface callback
                // arrives.
                surfaceReady = true;
                AppContext.surfaceHolder.addCallback(activeEngine);
                state = 1;
                pushEvent(0, state);
            } else {
                error = 1;
            }
        }
        return error;
    }

    /**
     * pos is ignored. Returns 2 without a camera. Preview errors are swallowed and still return 0;
     * without a surface the start waits in previewPending for run.
     */
    @ScriptExposed
    public static int playAt(int pos) {
        int error = 0;
        if (null != camera) {
            try {
                if (surfaceReady) {
                    camera.setPreviewDisplay(AppContext.surfaceHolder);
                    camera.startPreview();
                    state = 5;
                    pushEvent(0, 5);
                } else {
                    previewPending = true;
                }
            } catch (Throwable t) {
            }
        } else {
            error = 2;
        }
        return error;
    }

    /**
     * Sends the queued events in order and clears the queue, both under eventLock, so callback
     * threads cannot push in between; then starts a preview that was waiting for the surface. All
     * errors are swallowed.
     */
    @ScriptExposed
    public static void run() {
        try {
            synchronized (eventLock) {
                // eventCount counts ints, so eventCount / 2 pairs are sent.
                for (int i = 0; i < eventCount / 2; i++) {
                    onEvent(engineId, eventQueue[i * 2], eventQueue[i * 2 + 1]);
                }
                eventCount = 0;
            }
            if (previewPending && surfaceReady) {
                camera.stopPreview();
                camera.setPreviewDisplay(AppContext.surfaceHolder);
                camera.startPreview();
                state = 5;
                // Events pushed here go out on the next call to run.
                pushEvent(0, 5);
                previewPending = false;
            }
        } catch (Throwable t) {
        }
    }

    @ScriptExposed
    public static int setVideoOutputParams(int x, int y, int width, int height, int actX, int actY, int rotation) {
        // Forwards the geometry for video area 3 with y given ahead of x, and always returns 0.
        VideoArea.onVideoDisplayUpdate((byte) 3, y, x, width, height, rotation, actX, actY);
        return 0;
    }

    /**
     * Returns 0 once recording starts, queuing event 11. Returns 19 without a camera or ready
     * surface, while a capture path is set, or when any setup step throws, after which the camera
     * is reopened.
     */
    @ScriptExposed
    public static int startVideoRecording() {
        int error = 0;
        if (null != camera && surfaceReady) {
            synchronized (eventLock) {
                if (null != captureFilePath) return 19;
            }
            try {
                int audioEncoder;
                int videoEncoder;
                recorder = new MediaRecorder();
                recorder.setOnErrorListener(callbackHandler);
                recorder.setOnInfoListener(callbackHandler);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                // With a profile from openCamera, format, size, frame rate, bit rates, channels
                // and codecs all come from it; otherwise a 3GPP file with AMR-NB audio and MPEG-4
                // SP video is used.
                if (AppContext.sdkVersion >= 8 && null != profileClass && null != profileInstance) {
                    Field f = profileClass.getField("fileFormat");
                    recorder.setOutputFormat(f.getInt(profileInstance));
                    f = profileClass.getField("videoFrameWidth");
                    int videoFrameWidth = f.getInt(profileInstance);
                    f = profileClass.getField("videoFrameHeight");
                    int videoFrameHeight = f.getInt(profileInstance);
                    Method m = recorder.getClass().getMethod("setVideoSize", Integer.TYPE, Integer.TYPE);
                    m.invoke(recorder, videoFrameWidth, videoFrameHeight);
                    f = profileClass.getField("videoFrameRate");
                    m = recorder.getClass().getMethod("setVideoFrameRate", Integer.TYPE);
                    m.invoke(recorder, f.getInt(profileInstance));
                    f = profileClass.getField("videoBitRate");
                    m = recorder.getClass().getMethod("setVideoEncodingBitRate", Integer.TYPE);
                    m.invoke(recorder, f.getInt(profileInstance));
                    f = profileClass.getField("audioBitRate");
                    m = recorder.getClass().getMethod("setAudioEncodingBitRate", Integer.TYPE);
                    m.invoke(recorder, f.getInt(profileInstance));
                    f = profileClass.getField("audioSampleRate");
                    m = recorder.getClass().getMethod("setAudioSamplingRate", Integer.TYPE);
                    m.invoke(recorder, f.getInt(profileInstance));
                    f = profileClass.getField("audioChannels");
                    m = recorder.getClass().getMethod("setAudioChannels", Integer.TYPE);
                    m.invoke(recorder, f.getInt(profileInstance));
                    f = profileClass.getField("audioCodec");
                    audioEncoder = f.getInt(profileInstance);
                    f = profileClass.getField("videoCodec");
                    videoEncoder = f.getInt(profileInstance);
                } else {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
                    videoEncoder = MediaRecorder.VideoEncoder.MPEG_4_SP;
                }
                recorder.setAudioEncoder(audioEncoder);
                recorder.setVideoEncoder(videoEncoder);
                // The path is set under the lock, so getCapture sees it and refuses while
                // recording.
                synchronized (eventLock) {
                    captureFilePath = FileIO.getLocationFromType("video") + System.currentTimeMillis() + ".3gp";
                    recorder.setOutputFile(captureFilePath);
                }
                // Negative values remove both the duration and the size limits.
                recorder.setMaxDuration(-1);
                recorder.setMaxFileSize(-1);
                recorder.setPreviewDisplay(AppContext.surfaceHolder.getSurface());
                // The camera is released before prepare so that the recorder can open it;
                // stopVideoRecording or the error path below reopens it.
                releaseCamera();
                if (AppContext.sdkVersion >= 9) {
                    Method m = recorder.getClass().getMethod("setOrientationHint", Integer.TYPE);
                    // These hints equal openCamera's formula with a sensor at 90: rotation 3 is
                    // 270 degrees, and (90 - 270 + 360) % 360 = 180.
                    if (0 == displayRotation) m.invoke(recorder, 90);
                    else if (1 == displayRotation) m.invoke(recorder, 0);
                    else if (2 == displayRotation) m.invoke(recorder, 270);
                    else if (3 == displayRotation) m.invoke(recorder, 180);
                }
                recorder.prepare();
                recorder.start();
                recordStartTime = System.currentTimeMillis();
                recordLastTime = 0;
                pushEvent(11, 0);
            } catch (Exception e) {
                error = 19;
                // No recording runs, so the recorder and path are dropped and a released camera
                // is reopened.
                callbackHandler.resetCaptureState();
                if (null == camera) try {
                    openCamera();
                    playAt(-1);
                } catch (Exception e2) {
                }
            }
        } else {
            error = 19;
        }
        return error;
    }

    /**
     * Stops and releases the recorder, queues 10 on success or (1, 19) on failure, then reopens
     * the camera and restarts the preview. Returns 19 when no recorder exists. On success the path
     * stays set so that getCaptureFileName can hand it out.
     */
    @ScriptExposed
    public static int stopVideoRecording() {
        int error = 0;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stop throws when nothing was recorded. The file is unusable, so the recorder and
                // its path are dropped and an error is queued in place of event 10.
                callbackHandler.resetCaptureState();
                error = 19;
            }
            // resetCaptureState may already have released and nulled the recorder.
            if (null != recorder) recorder.release();
            recorder = null;
            recordStartTime = 0;
            recordLastTime = 0;
            if (0 == error) pushEvent(10, 0); else pushEvent(1, 19);
            try {
                openCamera();
                playAt(-1);
            } catch (Exception e) {
            }
        } else {
            error = 19;
        }
        return error;
    }

    @Override
    public void onError(int error, Camera camera) {
        resetCaptureState();
        pushEvent(1, 4);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        resetCaptureState();
        pushEvent(1, 19);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what || MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
            stopVideoRecording();
        } else {
            resetCaptureState();
            pushEvent(1, 19);
        }
    }

    /**
     * Clears the path under the lock and releases the recorder, leaving the camera as it is.
     */
    private void resetCaptureState() {
        synchronized (eventLock) {
            captureFilePath = null;
        }
        releaseRecorder();
        recordStartTime = 0;
        recordLastTime = 0;
    }

    @Override
    public void onPictureTaken(byte[] imageData, Camera camera) {
        synchronized (eventLock) {
            if (null == captureFilePath) return;
            if (FileIO.writeFile(captureFilePath, imageData)) {
                pushEvent(10, 0);
            } else {
                pushEvent(1, 19);
            }
        }
        try {
            // The preview stops for takePicture, so it is restarted here.
            camera.startPreview();
        } catch (Throwable t) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (state == 5) previewPending = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Preview, pictures and recording wait until a surface returns.
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        surfaceReady = true;
    }

}
