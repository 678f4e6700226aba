/*
 * A SurfaceView that shows the camera preview and turns taps into focus requests on a
 * CameraController. The constructor records the full display size and rotation and registers the
 * view as its own surface callback. When the surface is created, it hands the holder to the
 * controller, asks for a preview size fitted to the display, resizes its layout to that size and
 * starts the preview. Destroying the surface stops the preview. A touch that goes down and comes
 * up inside a small square around the down point becomes a fixed-size focus square, clamped inside
 * the view.
 */
package com.braletec.android.plugin.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    // Display parameters
    private Point screenSize = new Point();
    // Current display rotation
    private int displayRotation;
    // Focus area on the screen
    private final int focusAreaSize;
    // Padding around touched focus area
    private final int focusPadding;

    // Last touch start area for focus
    private RectF touchArea = new RectF();
    // SurfaceViews holder
    private SurfaceHolder holder;
    // Camera preview controller instance
    private CameraController controller;

    public CameraPreview(Activity activity, CameraController controller) {
        super(activity);

        this.controller = controller;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize includes areas taken by system decorations, so the preview is fitted to
            // the whole physical display rather than the app window.
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        } else {
            activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }

        displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // Touch focus sizes in pixels
        focusAreaSize = (int)(getResources().getDisplayMetrics().density * 72);
        // Both sizes scale with screen density; at density 2 the focus square is 144 px and the
        // tap tolerance is 32 px either side of the down point.
        focusPadding = (int)(getResources().getDisplayMetrics().density * 16);

        //Build a preview surface
        holder = getHolder();
        holder.addCallback(this);
    }

    protected void removeHolderCallback() {
        // After this, surface creation and destruction no longer start or stop the controller's
        // preview.
        holder.removeCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchArea.left = x - focusPadding;
            touchArea.right = x + focusPadding;
            touchArea.top = y - focusPadding;
            touchArea.bottom = y + focusPadding;
        } else if (!touchArea.contains(x, y)) {
            touchArea.setEmpty();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            double offset = focusAreaSize / 2d;
            // Centres the square on the tap but keeps it inside the view: with a 144 px square in
            // a 1080 px wide view, a tap at x=10 gives max(0, min(936, -62)) = 0.
            int left = (int)Math.max(0, Math.min((getWidth() - focusAreaSize), x - offset));
            int top = (int)Math.max(0, Math.min((getHeight() - focusAreaSize), y - offset));
            RectF focusArea = new RectF(left, top, left + focusAreaSize, top + focusAreaSize);
            // Requesting to lock focus on the area selected
            controller.focusAt(focusArea, getWidth(), getHeight());
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        controller.setPreviewHolder(surfaceHolder);

        // Passes the display size and rotation rather than the surface size; the controller swaps
        // width and height when the sensor is rotated relative to the display.
        Point newPreviewSize = controller.computePreviewSize(screenSize, displayRotation);
        if (newPreviewSize != null) {
            // The cast requires the view's parent to be a FrameLayout.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
            lp.width = newPreviewSize.x;
            lp.height = newPreviewSize.y;
            setLayoutParams(lp);
        }

        // Must follow computePreviewSize, because startPreview picks a picture size matching the
        // preview aspect ratio that computePreviewSize stored.
        controller.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        controller.stopPreview();
    }
}
