/*
 * Runs the engine's SNS commands: it starts push registration for requested notification types,
 * reports the stored types, or drains queued launches. Results are written into engine nodes named
 * in the command. A registration keeps the token, success, error and errorCode node names in
 * static fields and sets registering, which rejects every later command until the outcome arrives.
 * callback receives the token or failure from the receiver, saves the chosen types, and posts
 * NotificationResultTask on the shared handler; that task writes the result and clears the state.
 */
package com.braletec.android.richmedia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;

public class SnsNotificationHandler extends PushRegistrar {
	/**
	 * These node names are captured from an SNSRegister command and used when the asynchronous
	 * result arrives. They are cleared by init, reset and the result task.
	 */
	private static String successNode;
	private static String errorNode;
	private static String tokenNode;
	private static String errorCodeNode;
	/**
	 * Holds the requested types, one per letter of the types parameter, which persistFlags stores
	 * as the FCM_A to FCM_V preferences.
	 */
	private static boolean notifyA = false;
	private static boolean notifyB = false;
	private static boolean notifyS = false;
	private static boolean notifyV = false;
	private static boolean registering = false;
	/**
	 * A single shared runnable, and each post first removes any pending copy, so only the latest
	 * result runs.
	 */
	private static NotificationResultTask resultTask = new NotificationResultTask();

	private static SnsCallback callback = new SnsCallback() {
		@Override
		public long scheduleRetry(Context context, long delay) {
			return PushRegistrar.scheduleRetry(context, delay);
		}

		@Override
		public void onTokenRefreshed(Context context, String token) {
			// Unregistering lets the next register call add the receiver again. From API 26 the
			// flags are saved only when the default channel was created; below API 26 they are
			// saved every time.
			receiver.unregister(context);
			if (Build.VERSION.SDK_INT >= 26) {
				if (RichMediaFirebaseMessagingService.createDefaultChannel(
						context, notifyA, notifyB, notifyS, notifyV)) {
					persistFlags(context);
				}
			} else {
				persistFlags(context);
			}
			// register clears lastToken, so the first token after a registration is posted
			// whenever a handler exists. An equal token arriving again is ignored.
			if (!token.equals(lastToken)) {
				lastToken = token;
				synchronized (lock) {
					if (handler != null) {
						handler.removeCallbacks(resultTask);
						handler.post(resultTask.configure(true, token));
					}
				}
			}
		}

		@Override
		public void onTokenFailed(Context context, String error) {
			receiver.unregister(context);
			synchronized (lock) {
				if (handler != null) {
					handler.removeCallbacks(resultTask);
					handler.post(resultTask.configure(false, error));
				}
			}
		}
	};

	public static void handleCommand(Context context, String command) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		RMEInterface.parseQuery(command, params);
		String success = params.get("onSuccess");
		String error = params.get("onError");
		String errorCode = params.get("errorCode");
		// While a registration is pending, any command, not only SNSRegister, reports InvalidState
		// to its own error node.
		if (registering) {
			reportError(error, errorCode, "InvalidState");
		} else if (command.startsWith("SNSRegister")) {
			if (8 <= AppContext.sdkVersion) {
				registering = true;
				String types = params.get("types");
				tokenNode = params.get("token");
				successNode = success;
				errorNode = error;
				errorCodeNode = errorCode;
				// A missing types parameter selects no types.
				if (types == null)
					types = "";
				try {
					// Example: types "AV" sets notifyA and notifyV and leaves notifyB and notifyS
					// false.
					notifyA = types.indexOf('A') != -1;
					notifyB = types.indexOf('B') != -1;
					notifyS = types.indexOf('S') != -1;
					notifyV = types.indexOf('V') != -1;
				} catch (Exception e) {
				}
				// With no types, nothing is registered: success is reported at once and the state
				// is cleared. Below API 26 the all-false flags are stored; from API 26 the stored
				// flags are left unchanged.
				if (!notifyA && !notifyB && !notifyS && !notifyV) {
					if (Build.VERSION.SDK_INT < 26) {
						persistFlags(context);
					}
					try {
						RMEInterface.startNode(
								AppContext.engineHost.engineHandle, successNode);
					} catch (Exception e) {
					}
					tokenNode = null;
					successNode = null;
					errorNode = null;
					errorCodeNode = null;
					registering = false;
				} else {
					try {
						register(context);
					} catch (Exception exc) {
						// register throws when Play services are unavailable; in a resolvable
						// case, its dialog has already been shown.
						reportError(error, errorCode, "NotAvailable");
						registering = false;
					}
				}
			} else {
				reportError(error, errorCode, "NotSupported");
				registering = false;
			}
		} else if (command.startsWith("SNSGetNotificationTypes")) {
			// Types are read in the fixed order A, B, S, V, so stored A and V give "AV", and an
			// empty string means none are on.
			String typesNode = params.get("types");
			String types = "";
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (preferences.getBoolean("FCM_A", false))
				types += 'A';
			if (preferences.getBoolean("FCM_B", false))
				types += 'B';
			if (preferences.getBoolean("FCM_S", false))
				types += 'S';
			if (preferences.getBoolean("FCM_V", false))
				types += 'V';
			try {
				RMEInterface.setTextContent(AppContext.engineHost.engineHandle,
						typesNode, types);
				RMEInterface.startNode(AppContext.engineHost.engineHandle, success);
			} catch (Exception e) {
			}
		} else if (command.startsWith("SNSCheckNotification")) {
			ScriptedLaunchManager.getInstance(context).drainQueue(context,
					true, 3);
		}
	}

	/**
	 * Must run before any registration, because it creates the handler and receiver that register
	 * and callback use.
	 */
	protected static void init() {
		PushRegistrar.start(callback);
		tokenNode = null;
		successNode = null;
		errorNode = null;
		errorCodeNode = null;
		registering = false;
	}

	protected static void cancelNotifications(Context context) {
		RichMediaFirebaseMessagingService.cancelNotifications(context);
	}

	/**
	 * The two calls are guarded separately, so the error node still starts even when writing the
	 * code text fails.
	 */
	private static void reportError(String error, String errorCode,
			String errorDetail) {
		try {
			RMEInterface.setTextContent(AppContext.engineHost.engineHandle,
					errorCode, errorDetail);
		} catch (Exception e) {
		}
		try {
			RMEInterface.startNode(AppContext.engineHost.engineHandle, error);
		} catch (Exception e) {
		}
	}

	/**
	 * stop takes the same lock again, and Java monitors are reentrant, so this nested entry does
	 * not block.
	 */
	protected static void reset() {
		synchronized (lock) {
			if (handler != null) {
				handler.removeCallbacks(resultTask);
			}
			PushRegistrar.stop();
			tokenNode = null;
			successNode = null;
			errorNode = null;
			errorCodeNode = null;
			registering = false;
		}		
	}

	private static void persistFlags(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		try {
			editor.putBoolean("FCM_A", notifyA);
			editor.putBoolean("FCM_B", notifyB);
			editor.putBoolean("FCM_S", notifyS);
			editor.putBoolean("FCM_V", notifyV);
		} catch (Exception exc) {
		}
		// commit writes the preferences synchronously on the calling thread.
		editor.commit();
	}

	private static class NotificationResultTask implements Runnable {
		private boolean success;
		private String text;

		protected Runnable configure(boolean success, String text) {
			this.success = success;
			this.text = text;
			return this;
		}

		@Override
		public void run() {
			// When the activity is finishing, no node runs, and the stored node names and
			// registering are left as they are.
			if (!AppContext.engineHost.isActivityFinishing()) {
				if (this.success) {
					try {
						RMEInterface.setTextContent(
								AppContext.engineHost.engineHandle, tokenNode, this.text);
						RMEInterface.startNode(AppContext.engineHost.engineHandle,
								successNode);
					} catch (Exception e) {
					}
				} else {
					reportError(errorNode, errorCodeNode, this.text);
				}
				tokenNode = null;
				successNode = null;
				errorNode = null;
				errorCodeNode = null;
				registering = false;
			}
		}
	}

	public interface SnsCallback {
		public long scheduleRetry(Context context, long delay);

		public void onTokenRefreshed(Context context, String token);

		public void onTokenFailed(Context context, String error);
	}
}
