/*
 * Services a plugin receives in initialize: a context, the activity, and permission requests
 * answered asynchronously through PermissionCallback.
 */
package com.braletec.android.plugin;

import android.app.Activity;
import android.content.Context;

public interface PluginHost {

	interface PermissionCallback {
		void onPermissionResult(boolean allGranted, boolean rationaleAccepted);
	}

	Context getContext();

	Activity getActivity();

	void requestPermissions(PermissionCallback callback, String[] permissions);

}
