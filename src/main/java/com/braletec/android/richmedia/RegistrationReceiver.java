/*
 * Receives the local registration broadcast and turns it into a token report, a retry with a
 * growing delay, or a timeout failure through the SnsCallback listener. registered, listener and
 * retryDelay are static, so every instance shares them.
 */
package com.braletec.android.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class RegistrationReceiver extends BroadcastReceiver {
	protected static String ACTION_REGISTER = "com.braletec.android.richmedia.Register";
	/**
	 * Retry delay in milliseconds, reset to 1 by setListener, on success and after a timeout.
	 */
	static long retryDelay = 1;
	private static boolean registered = false;
	private static SnsNotificationHandler.SnsCallback listener = null;

	public void setListener(SnsNotificationHandler.SnsCallback snsCallback) {
		RegistrationReceiver.listener = snsCallback;
		retryDelay = 1;
	}

	/**
	 * Registers with LocalBroadcastManager only while registered is false, and returns true in
	 * both cases.
	 */
	public boolean register(Context context) {
		if (!registered) {
			IntentFilter filter = new IntentFilter(
					RegistrationReceiver.ACTION_REGISTER);
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					filter);
			registered = true;
		}
		return registered;
	}

	public void unregister(Context context) {
		if (registered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String token = intent.getStringExtra("registration_id");
		if (token != null) {
			listener.onTokenRefreshed(context, token);
			retryDelay = 1;
		} else {
			// The delay doubles with each retry, so retries are posted at 1, 2, 4 and so on up to
			// 2097152. The next returned value is 4194304, which is not below 3600000, so the
			// following empty broadcast reports the timeout after 22 retries.
			if (retryDelay < 3600000) {
				retryDelay = listener
						.scheduleRetry(context, retryDelay);
			} else {
				listener.onTokenFailed(context, "timemout");
				retryDelay = 1;
			}
		}
	}
}
