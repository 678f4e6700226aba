/*
 * Full-screen still capture that writes the picture into a content Uri given as EXTRA_OUTPUT and
 * then finishes with a result code. Each onResume builds a CameraController, adds a CameraPreview
 * and starts an orientation listener, and onPause tears all three down again, so the camera is
 * held only while the activity is in the foreground. A capture click calls takePicture, the
 * controller answers through the CameraListener methods, and onPictureTaken writes the bytes on a
 * background task; the result is RESULT_OK on a good write, 2 when setup fails and 3 when the
 * write fails.
 */
package com.braletec.android.plugin.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.OutputStream;

import tdp.app.col.R;

public class CameraActivity extends Activity implements CameraController.CameraListener {

	/* public interface */

	public void onCaptureClick(View v) {
		// camera is null while paused or after a failed setup, so a click then does nothing; the
		// focus rectangle is hidden before the shot.
		if (camera != null) {
			overlay.hideFocusView();
			camera.takePicture();
		}
	}

	/* lifecycle */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_capture);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		overlay = (CameraPreviewOverlay) findViewById(R.id.stz_camera_overlay);

		// Called again in onResume so the flags are reapplied whenever the activity comes back.
		hideSystemUi();

		Intent intent = getIntent();
		if (intent != null) {
			Parcelable uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The instanceof check also rejects a missing extra, leaving outputUri null so
			// onResume finishes with code 2.
			if (uri instanceof Uri) {
				outputUri = (Uri) uri;
				String url = outputUri.toString();
				if (!URLUtil.isContentUrl(url)) {
					Log.e("UXFMECAM", "ourput uri must be a content uri");
					outputUri = null;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Locks the screen to the orientation it shows now, so turning the device does not rotate
		// the layout; rotation reaches the camera and overlay through the listener below instead.
		setRequestedOrientation(computeScreenOrientation());
		hideSystemUi();

		if (outputUri == null) {
			Log.e("UXFMECAM", "output uri is not defined");
			finishWithResult(2);
			return;
		}

		// A fresh controller each time, because onPause releases and nulls the previous one.
		camera = new CameraController(this);

		if (!camera.openAndConfigure()) {
			Log.e("UXFMECAM", "Cannot initialize camera");
			finishWithResult(2);
			return;
		}

		preview = new CameraPreview(this, camera);

		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.stz_camera_preview);
		previewLayout.addView(preview);

		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
					// onPause disables and nulls the listener; this check drops any callback that
					// still arrives after that.
					if (orientationListener != null) {
						camera.setOrientation(orientation);
						overlay.onDeviceRotated(orientation);
					}
				}
			}
		};
		orientationListener.enable();
	}

	@Override
	protected void onPause() {
		// Teardown runs in this order: stop orientation callbacks, detach the preview's holder
		// callback, release the camera, then remove the preview view.
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		if (preview != null) {
			preview.removeHolderCallback();
		}
		if (camera != null) {
			camera.release();
		}
		camera = null;
		if (preview != null) {
			FrameLayout previewLayout = (FrameLayout) findViewById(R.id.stz_camera_preview);
			previewLayout.removeView(preview);
			preview = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// cancel(false) lets a running write complete but, as AsyncTask defines, keeps
		// onPostExecute from running, so the activity closes through the normal back path rather
		// than finishWithResult.
		if (saveTask != null) {
			saveTask.cancel(false);
			saveTask = null;
		}
		super.onBackPressed();
	}

	/* callbacks */

	@Override
	public void onCaptureStarting() {
		overlay.playCaptureAnimation();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onPictureTaken(byte[] data) {
		// The raw AsyncTask takes its inputs as an Object array whose order, context then bytes
		// then Uri, must match the casts in doInBackground.
		saveTask = new AsyncTask() {

			static final String TAG = "UXFMECAM";

			@Override
			protected Object doInBackground(Object[] params) {
				Context context = (Context) params[0];
				byte[] data = (byte[]) params[1];
				Uri output = (Uri) params[2];

				OutputStream stream = null;
				try {
					stream = context.getContentResolver().openOutputStream(output);
					if (stream == null) {
						Log.e(TAG, "write picture failed : cannot open the output uri");
						return Boolean.FALSE;
					} else {
						stream.write(data);
						return Boolean.TRUE;
					}
				} catch (Exception e) {
					Log.e(TAG, "write picture failed", e);
					return Boolean.FALSE;
				} finally {
					// Closing happens in finally; a close error is ignored and does not change the
					// result already returned.
					if (stream != null)
						try {
							stream.close();
						} catch (IOException e) {
						}
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// A result arriving after cancellation or while the activity is already finishing
				// is dropped.
				if (!isCancelled() && !isFinishing()) {
					saveTask = null;
					finishWithResult(((Boolean) result).booleanValue() ? RESULT_OK : 3);
				}
			}

		};
		saveTask.execute(getApplicationContext(), data, outputUri);
	}

	@Override
	public void onFocusStarted(RectF r) {
		overlay.showFocusRect(r);
	}

	@Override
	public void onFocusResult(boolean focused) {
		overlay.setFocusVisible(focused);
	}

	/* implementation */

	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	/**
	 * Turns the display rotation plus the current configuration into a fixed orientation constant.
	 * A phone turned to ROTATION_90 reports landscape and gets LANDSCAPE; a device whose natural
	 * orientation is landscape, at ROTATION_90, reports portrait and gets REVERSE_PORTRAIT.
	 */
	private int computeScreenOrientation() {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		int orientation = getResources().getConfiguration().orientation;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			screenOrientation = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90: // Rotated 90 degrees from natural
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_180: // Rotated 180 degrees from natural
			screenOrientation = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_270: // Rotated 270 degrees from natural
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		default:
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		return screenOrientation;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint("InlinedApi")
	private void hideSystemUi() {
		final View decorView = getWindow().getDecorView();
		// Existing flags are kept and new ones ORed in: API 16 and up adds fullscreen, API 19 and
		// up hides navigation in sticky immersive mode, and below 19 low profile is added instead.
		int uiVisibility = decorView.getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			uiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		decorView.setSystemUiVisibility(uiVisibility);
	}

	/* attributes */

	private CameraController camera;
	private CameraPreview preview;
	private CameraPreviewOverlay overlay;

	private OrientationEventListener orientationListener;

	private Uri outputUri;
	/**
	 * Non-null only while a save is pending; cleared when it completes or on back press.
	 */
	private AsyncTask<Object, Void, Boolean> saveTask;

}
