/*
 * Overlay above the camera preview holding a focus rectangle and the capture button, both looked
 * up in onFinishInflate along with their scale animations. onAttachedToWindow records the display
 * rotation as baseRotation, and onDeviceRotated measures sensor angles from it, snapping them to
 * quarter turns to rotate the capture button. CameraActivity drives the rest: showFocusRect starts
 * a pulse, setFocusVisible ends it, and hideFocusView clears it before a shot.
 */
package com.braletec.android.plugin.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import tdp.app.col.R;

public class CameraPreviewOverlay extends FrameLayout {

	public CameraPreviewOverlay(Context context) {
		super(context);
	}

	public CameraPreviewOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraPreviewOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CameraPreviewOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	protected void hideFocusView() {
		if (focusView != null && focusView.getVisibility() == VISIBLE) {
			focusView.setVisibility(GONE);
		}
	}

	protected void onDeviceRotated(int rotation) {
		// Adding 360 keeps the difference non-negative before snapping. With baseRotation 270, a
		// sensor angle of 280 gives 10 and snaps to 0; with baseRotation 0, an angle of 100 snaps
		// to 270.
		int rot = (rotation - baseRotation + 360) % 360;
		if (rot >= 45 && rot < 135) {
			rot = 270;
		} else if (rot >= 135 && rot < 225) {
			rot = 180;
		} else if (rot >= 225 && rot < 315) {
			rot = 90;
		} else {
			rot = 0;
		}
		// The button is rotated only when the snapped quarter turn changes.
		if (rot != currentRotation) {
			currentRotation = rot;
			captureButton.setRotation(rot);
		}
	}

	protected void showFocusRect(RectF rectf) {
		if (focusView != null) {
			// Copies the current params and places the view by margins, truncating the rect's
			// float edges to whole pixels.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(focusView.getLayoutParams());
			lp.leftMargin = (int) rectf.left;
			lp.topMargin = (int) rectf.top;
			lp.width = (int) rectf.width();
			lp.height = (int) rectf.height();
			focusView.setLayoutParams(lp);

			focusView.setVisibility(View.VISIBLE);
			// Restores full opacity, since setFocusVisible leaves it at 0.33.
			focusView.setAlpha(1f);
			focusView.startAnimation(focusAnimation);
		}
	}

	protected void setFocusVisible(boolean focused) {
		// Acts only while the rect is shown: the pulse stops, a focused result leaves it dimmed
		// and a failed one hides it.
		if (focusView != null && focusView.getVisibility() == View.VISIBLE) {
			focusView.clearAnimation();
			focusView.setAlpha(0.33f);
			focusView.setVisibility(focused ? View.VISIBLE : View.GONE);
		}
	}

	protected void playCaptureAnimation() {
		captureButton.startAnimation(captureAnimation);
	}

	/* private */

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// get rotation angle when attached to window
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// ROTATION_90 maps to 270 and ROTATION_270 to 90, the reverse of the display's own
		// numbering; any other value leaves baseRotation at -1.
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			this.baseRotation = 0;
			break;
		case Surface.ROTATION_90:
			this.baseRotation = 270;
			break;
		case Surface.ROTATION_180:
			this.baseRotation = 180;
			break;
		case Surface.ROTATION_270:
			this.baseRotation = 90;
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// init focus view
		this.focusView = (ImageView) findViewById(R.id.stz_rect_camera_focus);
		// Pulses between 40% and full size around the center, 200 ms each way, reversing without
		// end until setFocusVisible clears it.
		this.focusAnimation = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.focusAnimation.setDuration(200);
		this.focusAnimation.setInterpolator(new AccelerateInterpolator(2));
		this.focusAnimation.setRepeatCount(ScaleAnimation.INFINITE);
		this.focusAnimation.setRepeatMode(ScaleAnimation.REVERSE);

		// init capture button
		this.captureButton = (ImageButton) findViewById(R.id.stz_button_capture);
		// Press effect that shrinks the button to 70% around its center once over 200 ms.
		this.captureAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.captureAnimation.setDuration(200);
	}

	/* attributes */

	private ImageView focusView;
	private Animation focusAnimation;

	private ImageButton captureButton;
	private Animation captureAnimation;

	private int baseRotation = -1;
	private int currentRotation = 0;

}
