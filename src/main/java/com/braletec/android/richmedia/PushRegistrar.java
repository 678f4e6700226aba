/*
 * Runs push-token registration on shared static state guarded by lock. start creates the Handler
 * and a RegistrationReceiver. register checks Google Play services, registers the receiver and
 * sends it the current Firebase token as a local broadcast. The receiver then reports the token or
 * asks for a retry through scheduleRetry, which reposts the single RegisterRetryTask to call
 * register again. stop drops the handler and receiver, after which no retry is posted.
 */
package com.braletec.android.richmedia;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

public class PushRegistrar {
	protected static Handler handler = null;
	protected static Object lock = new Object();
	static String lastToken = null;
	static RegistrationReceiver receiver = null;
	private static RegisterRetryTask retryTask = new RegisterRetryTask();

	/**
	 * removeCallbacks first keeps at most one retry pending. The returned delay, in milliseconds,
	 * is doubled only when a retry was posted, so 1 becomes 2, then 4. With no handler, the caller
	 * gets its own delay back.
	 */
	protected static long scheduleRetry(Context context, long delay) {
		synchronized (PushRegistrar.lock) {
			if (PushRegistrar.handler != null) {
				PushRegistrar.handler.removeCallbacks(PushRegistrar.retryTask);
				PushRegistrar.handler.postDelayed(PushRegistrar.retryTask
						.withContext(context), delay);
				delay *= 2;
			}
		}
		return delay;
	}

	protected static void stop() {
		synchronized (PushRegistrar.lock) {
			if (PushRegistrar.handler != null) {
				PushRegistrar.handler.removeCallbacks(PushRegistrar.retryTask);
				PushRegistrar.handler = null;
			}
			PushRegistrar.receiver = null;
		}
	}

	/**
	 * start must have run first, because receiver is used directly. lastToken is cleared so the
	 * token fetched now is reported even if it equals the previous one. A null token is still
	 * broadcast, without the extra, and the receiver treats that as a failure to retry.
	 */
	protected static void register(Context context) throws Exception {
		if (!checkPlayServices(context))
			throw new Exception();
		if (PushRegistrar.receiver.register(context)) {
			PushRegistrar.lastToken = null;
			String token = FirebaseInstanceId.getInstance().getToken();
			Intent intent = new Intent();
			intent.setAction(RegistrationReceiver.ACTION_REGISTER);
			if (token != null) {
				intent.putExtra("registration_id", token);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	protected static void start(SnsNotificationHandler.SnsCallback callback) {
		synchronized (PushRegistrar.lock) {
			// new Handler() binds to the calling thread's Looper, so retries and posted results
			// later run on that thread.
			PushRegistrar.handler = new Handler();
			PushRegistrar.receiver = new RegistrationReceiver();
			PushRegistrar.receiver.setListener(callback);
		}
	}

	static boolean checkPlayServices(Context context) {
		final GoogleApiAvailability availability = GoogleApiAvailability
				.getInstance();
		final int resultCode = availability
				.isGooglePlayServicesAvailable(context);
		boolean canRegister = false;
		if (resultCode == ConnectionResult.SUCCESS) {
			canRegister = true;
		} else if (availability.isUserResolvableError(resultCode)) {
			AppContext.engineHost.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					availability.getErrorDialog(AppContext.engineHost.activity,
							resultCode, 0).show();
				}
			});
		}
		return canRegister;
	}

	private static class RegisterRetryTask implements Runnable {
		private Context context;

		/**
		 * One instance is shared, so each scheduled retry replaces the context the pending one
		 * would have used.
		 */
		protected Runnable withContext(Context context) {
			this.context = context;
			return this;
		}

		@Override
		public void run() {
			try {
				PushRegistrar.register(this.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
