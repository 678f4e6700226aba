/*
 * Serves the web command capture: it asks the host for permissions, launches a camera activity for
 * result, reads the picture back with a FileLoader and hands the bytes to the page's success
 * callback. With options.saveToGallery the system camera writes a timestamped file in the public
 * Pictures folder through a FileProvider Uri; otherwise CameraActivity writes to an in-memory Uri.
 * Per-request state (cookie, callback names, output Uri and file, gallery flag) lives in fields, a
 * non-null successCallback marks a request in progress, and sendError and resetState clear it for
 * the next one.
 */
package com.braletec.android.plugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginHost;
import com.braletec.android.plugin.annotation.PluginInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@PluginInfo
public class CameraPlugin extends PluginBase implements FileLoader.LoadCallback {

	@Override
	public String getName() {
		return "CAMERA";
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void destroy() {
		if (captureTask != null) {
			captureTask.cancel();
			captureTask = null;
		}

		// An in-memory capture still pending is deleted on destroy; a gallery file is kept.
		if (outputUri != null && !saveToGallery) {
			host.getActivity().getContentResolver().delete(outputUri, null, null);
		}

		host = null;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onActivityReady(Activity activity) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5 is the request code launchCamera passes to startActivityForResult.
		if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {

				if (saveToGallery && outputFile != null) {
					// Registers the new file with the media scanner so it shows up in the gallery.
					MediaScannerConnection.scanFile(host.getContext(), new String[] { outputFile.toString() }, null, null);
				}

				startCaptureTask();

			} else if (resultCode == Activity.RESULT_CANCELED) {
				sendError("UserCancelled");
			} else {
				sendError(null);
			}
		}
	}

	@Override
	public void onWebCommand(int cookie, String command, String paramsAsJSON) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(paramsAsJSON);
		} catch (JSONException e) {
			// Unparsable params drop the command without any callback, since the callback names
			// come from those params.
			Log.e("UXFMECAM", "Invalid Web Command");
			return;
		}

		// A request is already in progress: the new one gets only its own onError, called without
		// params, and the running request's state is left untouched.
		if (successCallback != null) {
			String onError = getStringOrNull(obj, "onError");
			if (onError != null) {
				callback(cookie, onError, null);
			}
			return;
		}

		this.requestId = cookie;
		// Either callback name may be absent; a null name makes sendError or onLoaded skip that
		// call.
		this.errorCallback = getStringOrNull(obj, "onError");
		this.successCallback = getStringOrNull(obj, "onSuccess");

		JSONObject optionsObj = getJsonObjectOrNull(obj, "options");
		if (optionsObj != null) {
			saveToGallery = getBooleanOrDefault(optionsObj, "saveToGallery", false);
		}

		if ("capture".equals(command)) {
			PluginHost.PermissionCallback callback = new PluginHost.PermissionCallback() {
				@Override
				public void onPermissionResult(boolean allGranted, boolean rationaleAccepted) {
					if (!allGranted) {
						// rationaleAccepted picks the error text: UserDenied when true,
						// AccessDenied when false.
						String error = rationaleAccepted ? "UserDenied" : "AccessDenied";
						sendError(error);
					} else {
						launchCamera();
					}
				}
			};
			String[] permissions;
			if (saveToGallery) {
				permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
			} else {
				permissions = new String[] { Manifest.permission.CAMERA };
			}
			host.requestPermissions(callback, permissions);
		} else {
			Log.e("UXFMECAM", "Unknown command " + command);
			sendError(null);
		}
	}

	@Override
	public void onLoaded(byte[] data) {
		if (data == null) {
			sendError(null);
			return;
		}

		captureTask = null;

		String[] pnames;
		Object[] pvalues;
		// Gallery captures also return the file path, e.g. data with the bytes and url with
		// /…/Pictures/<timestamp>.jpg.
		if (saveToGallery) {
			pnames = new String[] { "data", "url" };
			pvalues = new Object[] { data, outputFile.getAbsolutePath() };
		} else {
			pnames = new String[] { "data" };
			pvalues = new Object[] { data };
		}

		if (successCallback != null) {
			// A false return from callWithParams is turned into an error callback.
			if (callWithParams(requestId, successCallback, pnames, pvalues)) {
				resetState();
			} else {
				sendError(null);
			}
		} else {
			resetState();
		}
	}

	@Override
	public boolean handleCommand(Context context, Map<String, String> mapToExpose, int cookie) {
		return false;
	}

	@Override
	public boolean initialize(PluginHost host) {
		this.host = host;
		return true;
	}

	/**
	 * Sends {"errorMsg":message}, or {} when message is null, and resets state even when no error
	 * callback was registered.
	 */
	private void sendError(String message) {
		if (errorCallback != null) {
			JSONObject error = new JSONObject();
			if (message != null) {
				try {
					error.put("errorMsg", message);
				} catch (JSONException e) {
				}
			}
			String errorJson = error.toString();
			callback(requestId, errorCallback, errorJson);
		}
		resetState();
	}

	private void resetState() {
		// Withdraws the URI grants launchCamera made for the gallery Uri.
		if (outputUri != null && saveToGallery) {
			host.getActivity().revokeUriPermission(outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		outputUri = null;
		outputFile = null;
		successCallback = null;
		errorCallback = null;
		saveToGallery = false;
	}

	private void launchCamera() {
		Activity activity = host.getActivity();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// These flags let the activity that handles the intent read and write outputUri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (saveToGallery) {
			// generate folder path /sdcard/Pictures
			File folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			try {
				if (!folderPath.exists()) {
					folderPath.mkdirs();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				sendError("AccessDenied");
				return;
			}

			// generate full path /sdcard/Pictures/<timestamp>.jpg
			final long ts = System.currentTimeMillis();

			this.outputFile = new File(folderPath, ts + ".jpg");
			// The authority is the package name plus .fileprovider, which has to match a
			// FileProvider declared for the app.
			this.outputUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outputFile);

			// Every activity that can handle the capture intent gets read and write access, since
			// any of them may be the one the user picks.
			List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else {
			// capture with the built-in CameraActivity into an in-memory uri
			intent.setClass(host.getContext(), CameraActivity.class);
			// This path targets CameraActivity explicitly, whose onCreate rejects any EXTRA_OUTPUT
			// that is not a content Uri.
			this.outputUri = InMemoryFileProvider.buildUri(activity.getApplicationContext(), "captured.jpg");
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

		try {
			activity.startActivityForResult(intent, 5);
		} catch (Exception e) {
			e.printStackTrace();
			// Failure to start the activity, such as no app handling the intent, is reported as
			// NoCamera.
			sendError("NoCamera");
		}
	}

	private void startCaptureTask() {
		captureTask = new FileLoader();
		// Gallery captures are read back through a file Uri rather than the FileProvider Uri.
		Uri uri = (saveToGallery && outputFile != null) ? Uri.fromFile(outputFile) : outputUri;
		captureTask.load(host.getActivity(), uri, this);
	}

	/**
	 * Cookie of the request in progress; success and error callbacks are both sent with it.
	 */
	private int requestId;
	private Uri outputUri;
	private File outputFile;
	private boolean saveToGallery;

	private PluginHost host;

	private String successCallback;
	private String errorCallback;

	private FileLoader captureTask;

}
