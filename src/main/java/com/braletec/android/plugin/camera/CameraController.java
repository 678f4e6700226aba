package com.braletec.android.plugin.camera;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the android.hardware.Camera device. state is a bit set of PREVIEWING and CAPTURING, and
 * IDLE means no bits are set.
 */
class CameraController {
    // Internal controller state
    private static int STATE_IDLE = 0;
    /**
     * These are bit masks combined with | and &~, so any new state must be a new power of two.
     */
    private static int STATE_PREVIEWING = 1;
    private static int STATE_CAPTURING = 2;

    // The camera device instance being managed
    private Camera camera;
    // Aspect ratio of current preview
    private double previewAspectRatio;
    // Current camera facing and orientation
    private CameraInfo cameraInfo;
    // Focus mode in use
    private String focusMode;
    // Current device's orientation
    private int orientation;
    // Desired rotation for the display
    private int displayRotation;
    // Combination of internal state flags
    private int state = STATE_IDLE;
    // Callbacks listener
    private CameraListener listener;

    protected CameraController(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a rectangle in view pixels into the camera's -1000..1000 area space. The forward
     * transform (mirror, rotate, scale 2000 units to the view, move the origin to the centre) is
     * built and then inverted. For example, with w=1000, h=2000, a back camera and rotation 0,
     * view (500,1000) maps to (0,0) and view (0,0) maps to (-1000,-1000).
     */
    private Rect toFocusRect(RectF screenRect, int w, int h) {
        // Inversed view transformation matrix
        Matrix m = new Matrix();
        // Mirror for front camera
        m.setScale(cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK ? 1 : -1, 1);
        // Apply rotation
        m.postRotate(displayRotation);
        // Change size and restore dimensions offset
        m.postScale(w / 2000f, h / 2000f);
        m.postTranslate(w / 2f, h / 2f);
        // Invert it!
        Matrix im = new Matrix();
        // If w or h is zero the matrix is singular: invert returns false and im stays the
        // identity.
        m.invert(im);

        // Transform metering area to view coordinates
        RectF focusRect = new RectF(screenRect);
        im.mapRect(focusRect);

        // Build final rectangle
        return new Rect(
                Math.round(focusRect.left),
                Math.round(focusRect.top),
                Math.round(focusRect.right),
                Math.round(focusRect.bottom));
    }

    /**
     * Produces the value for setDisplayOrientation, and unknown rotations count as 0. For a back
     * camera, sensor 90 with ROTATION_90 gives 0. For a front camera it is mirrored: sensor 270
     * with ROTATION_0 gives 90.
     */
    private void updateDisplayRotation(int rotation) {
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
            displayRotation = (cameraInfo.orientation - degrees + 360) % 360;
        } else {
            displayRotation = (360 - (degrees + cameraInfo.orientation) % 360) % 360;
        }
    }

    /**
     * The first back camera wins at once; otherwise the first front camera is used. Returns false
     * when there is no camera or when open throws.
     */
    private boolean openCamera() {
        boolean result = false;
        int cameraId = -1;

        CameraInfo info = new CameraInfo();
        int cams = Camera.getNumberOfCameras();

        // Preferring the first back camera, otherwise the first front camera
        for (int i = 0; i < cams; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT && cameraId == -1) {
                cameraId = i;
            }
        }

        if (cameraId != -1) {
            // Queried again because the loop may have left info holding another camera's data.
            Camera.getCameraInfo(cameraId, info);
            cameraInfo = info;
            try {
                camera = Camera.open(cameraId);
                result = true;
            } catch (Throwable ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Does nothing until computePreviewSize has set the ratio. Picks the largest picture size
     * within ±0.01 of the preview ratio; for a ratio of 1.333, 4000x3000 beats 640x480.
     */
    private void applyPictureSizeForAspect() {
        if (previewAspectRatio != 0) {
            // Configuring camera to take pictures in same format we showing preview
            double minRatio = previewAspectRatio - 0.01;
            double maxRatio = previewAspectRatio + 0.01;

            Camera.Parameters p = camera.getParameters();
            Camera.Size pictureSize = null;
            long area = 0;

            for (Camera.Size size : p.getSupportedPictureSizes()) {
                double ratio = size.width / (double) size.height;
                // Picking largest size matching preview ratio
                if (ratio >= minRatio && ratio <= maxRatio && (size.width * size.height > area || pictureSize == null)) {
                    pictureSize = size;
                    area = pictureSize.width * pictureSize.height;
                }
            }

            if (pictureSize != null) {
                p.setPictureSize(pictureSize.width, pictureSize.height);
                try {
                    camera.setParameters(p);
                } catch (Exception ex) {
                    Log.w("UXFMECAM", "Cannot set picture size", ex);
                }
            }
        }
    }

   /**
    * The requested size is in display orientation and is swapped into sensor orientation for
    * comparison. Returns the view size that fits inside the request with the preview's aspect
    * ratio, back in display orientation. Returns null when no preview size shares a ratio with a
    * picture size.
    */
   protected Point computePreviewSize(Point requestedSize, int rotation) {
        updateDisplayRotation(rotation);
        // Adjusting camera rotation afterwards
        camera.setDisplayOrientation(displayRotation);

        Point size = new Point(requestedSize);
        boolean swap = false;

        // Swap sizes when the camera sensor is rotated relative to the display
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (cameraInfo.orientation == 90 || cameraInfo.orientation == 270) {
                swap = true;
                size.set(requestedSize.y, requestedSize.x);
            }
        } else if (cameraInfo.orientation == 0 || cameraInfo.orientation == 180) {
            swap = true;
            size.set(requestedSize.y, requestedSize.x);
        }

        Camera.Parameters p = camera.getParameters();

        // Collecting available picture sizes dimensions
        List<Camera.Size> pictureSizes = p.getSupportedPictureSizes();
        List<Double> pSizesAspect = new ArrayList<Double>();
        for (Camera.Size s : pictureSizes) {
            double aspect = s.width / (double) s.height;
            // The ratios are compared as exact doubles. 1920x1080 and 1280x720 match because both
            // are exactly 16/9; 1920x1088 does not.
            if (!pSizesAspect.contains(aspect)) {
                pSizesAspect.add(aspect);
            }
        }

        // Listing all available preview dimension to find acceptable
        List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();
        Camera.Size newSize = null;

        // Requested preview size dimension aspect ratio
        double targetAspect = size.x / (double) size.y;
        // Aspect ratio error for the currently selected size
        double aspectError = 0;
        // Aspect ratio error for the checked size
        double sizeAspectError = 0;
        // Represents overscaling amount for the current candidate
        double oversize = 0;
        // Represents overscaling amount for the best candidate
        double bestOversize=0;

        // Target dimensions area
        double area = (double) size.x * size.y;


        // Rules: the first candidate is taken. A closer ratio wins if it scales less, or if its
        // scale is at most 4. On an equal ratio, the larger area wins. A worse ratio wins only
        // when the best so far scales over 4 and the candidate scales less. Scale is target area
        // over candidate area; a 1920x1080 target against 640x360 gives 9.
        for(Camera.Size s: previewSizes) {
            // Calculating candidate's ratio
            double ratio = s.width / (double) s.height;
            // Calculating current ratio difference
            sizeAspectError = Math.abs(targetAspect - ratio);
            // Overscale amount of this size
            oversize = area / ((double) s.width * s.height);
            // Only sizes whose ratio is also available for pictures are considered
            if (pSizesAspect.contains(ratio)) {
                if (newSize == null) {
                    newSize = s;
                    aspectError = sizeAspectError;
                    bestOversize = oversize;
                    continue;
                }

                if (sizeAspectError < aspectError) {
                    if (oversize < bestOversize) {
                        // Better ratio with less overscaling
                        newSize = s;
                        aspectError = sizeAspectError;
                        bestOversize = oversize;
                    } else if (oversize <= 4){
                        // Better ratio is preferred while scale stays within 4x
                        newSize = s;
                        aspectError = sizeAspectError;
                        bestOversize = oversize;
                    }
                } else if (sizeAspectError == aspectError) {
                    // In case of same ratio bigger size preferred
                    if (newSize.width * newSize.height < s.width * s.height) {
                        newSize = s;
                        aspectError = sizeAspectError;
                        bestOversize = oversize;
                    }
                } else {
                    if (bestOversize > 4 && oversize < bestOversize) {
                        // When the best candidate scales over 4x, less scaling wins over ratio
                        newSize = s;
                        aspectError = sizeAspectError;
                        bestOversize = oversize;
                    }
                }
            }
        }

        Point newPreviewSize = null;

        if (newSize != null) {
            // Remember preview aspect ratio
            previewAspectRatio = newSize.width / (double)newSize.height;
            // Apply new size
            p.setPreviewSize(newSize.width, newSize.height);
            camera.setParameters(p);

            // Calculating best fit for the surface
            double scaleW = size.x / (double) newSize.width;
            double scaleH = size.y / (double) newSize.height;

            int newWidth = size.x;
            int newHeight = (int)Math.floor(scaleW * newSize.height);
            if (newHeight > size.y) {
                newHeight = size.y;
                newWidth = (int)Math.floor(newSize.width * scaleH);
            }

            newPreviewSize = new Point();
            // Swapped back to display orientation.
            if (swap) {
                newPreviewSize.x = newHeight;
                newPreviewSize.y = newWidth;
            } else {
                newPreviewSize.x = newWidth;
                newPreviewSize.y = newHeight;
            }
        }
        return newPreviewSize;
    }

    protected void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    protected void setPreviewHolder(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only if no camera opens. Each setParameters call is wrapped so one rejected
     * setting does not stop the rest. p keeps accumulating, so later calls resend earlier
     * settings.
     */
    protected boolean openAndConfigure() {
        if (!openCamera()) {
            // cant open camera
            return false;
        }

        // Prepare camera for capture and preview
        Camera.Parameters p = camera.getParameters();
        List<String> focusModes = p.getSupportedFocusModes();
        // Setting autofocus
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(p);
        } catch (Exception ex) {
            // It's okay if focus isn't supported
        }
        // Read from the local p, so it holds the requested mode even if the driver rejected it.
        this.focusMode = p.getFocusMode();

        List<String> flashMode = p.getSupportedFlashModes();
        // These getters return null when the feature is unsupported.
        if (flashMode != null) {
            if (flashMode.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            try {
                camera.setParameters(p);
            } catch (Exception ex) {
                // It's ok if flash mode setting failed
            }
        }

        List<String> whiteBalance = p.getSupportedWhiteBalance();
        if (whiteBalance != null) {
            if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            try {
                camera.setParameters(p);
            } catch (Exception ex) {
                // It's ok if white balance setting failed
            }
        }

        List<String> sceneMode = p.getSupportedSceneModes();
        if (sceneMode != null) {
            if (sceneMode.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }
            try {
                camera.setParameters(p);
            } catch (Exception ex) {
                // It's ok if scene mode setting failed
            }
        }

        // Setting maximum JPEG image quality
        p.setJpegQuality(95);
        try {
            camera.setParameters(p);
        } catch (Exception ex) {
            // It's ok if JPEG quality setting failed
        }

        return true;
    }

    /**
     * Acts only while previewing and not capturing. Returns true once that check passes, even when
     * the device has no focus areas and nothing is reported. A failed setParameters reports
     * onFocusResult(false) and returns false.
     */
    protected boolean focusAt(RectF area, int w, int h) {
        boolean result = false;
        if (camera != null && (state & STATE_PREVIEWING) != 0  && (state & STATE_CAPTURING) == 0) {
            Camera.Parameters p = camera.getParameters();
            if (p.getMaxNumFocusAreas() > 0) {
                final Rect focusRect = toFocusRect(area, w, h);
                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // 1000 is the largest allowed weight. With a single area the weight has no
                // relative effect.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                // Setting focus areas
                p.setFocusAreas(focusAreas);

                // Setting metering area is optional
                if (p.getMaxNumMeteringAreas() > 0) {
                    p.setMeteringAreas(focusAreas);
                }
                try {
                    camera.setParameters(p);
                } catch (Exception ex) {
                    Log.w("UXFMECAM", "Cannot set focus area", ex);
                    if (listener != null) {
                        listener.onFocusResult(false);
                    }
                    return result;
                }
                if (listener != null) {
                    listener.onFocusStarted(area);
                }
                // Take care about focus result
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (listener != null) {
                            listener.onFocusResult(success);
                        }
                    }
                });
            }
            result = true;
        }
        return result;
    }

    /**
     * Clears all flags and drops the listener, so later device callbacks reach no one. Calling it
     * a second time does nothing.
     */
    protected void release() {
        if ((state & STATE_PREVIEWING) != 0) {
            state &= ~STATE_PREVIEWING;
            camera.stopPreview();
        }
        state = STATE_IDLE;
        if (camera != null) {
            camera.release();
            camera = null;
            cameraInfo = null;
        }
        listener = null;
    }

    protected void startPreview() {
        // Relies on the preview ratio set by computePreviewSize, so that runs first.
        applyPictureSizeForAspect();
        state |= STATE_PREVIEWING;
        camera.startPreview();
    }

    protected void stopPreview() {
        if ((state & STATE_PREVIEWING) != 0) {
            state &= ~STATE_PREVIEWING;
            camera.stopPreview();
        }
    }

    /**
     * While CAPTURING is set, further captures and focus requests are ignored. It is cleared here
     * if takePicture throws, and by release.
     */
    protected void takePicture() {
        if (camera == null || (state & STATE_CAPTURING) != 0) {
            // Not ready yet or already processing capture
            return;
        }

        state |= STATE_CAPTURING;
        if (listener != null) {
            listener.onCaptureStarting();
        }

        Camera.Parameters param = camera.getParameters();

        // Rounding device orientation to the nearest multiple of 90 degrees
        int rotation = ((orientation + 45) / 90) * 90;
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
            // For a back camera, sensor 90 with device 270 gives 0. A front camera subtracts
            // instead, because its image is mirrored.
            rotation = (rotation + cameraInfo.orientation) % 360;
        } else {
            rotation = (cameraInfo.orientation - rotation + 360) % 360;
        }

        param.setRotation(rotation);
        try {
            camera.setParameters(param);
        } catch(Exception ex) {
            Log.w("UXFMECAM", "Cannot set picture orientation", ex);
        }

        try {
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                }
            }, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    if (listener != null) {
                        listener.onPictureTaken(bytes);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("UXFMECAM", "Failed to take a picture", ex);
            state &= ~STATE_CAPTURING;
        }
    }

    interface CameraListener {
        void onFocusStarted(RectF area);
        void onFocusResult(boolean result);
        void onCaptureStarting();
        void onPictureTaken(byte[] bytes);
    }
}
