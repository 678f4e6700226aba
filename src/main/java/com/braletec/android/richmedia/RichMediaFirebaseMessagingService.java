/*
 * Turns incoming push data messages into either a shown notification or a plugin command.
 * handleRemoteMessage first runs a scripted launch; when that succeeds and the message has alert,
 * badge, sound or vibrate, showNotification builds the notification through buildNotification and
 * createBuilder. Otherwise PluginDispatcher receives the data. Below Android O, where channels
 * don't exist, showNotification also plays the sound and vibrates itself. From O the notification
 * goes to the channel made by createDefaultChannel.
 */
package com.braletec.android.richmedia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.braletec.android.plugin.PluginDispatcher;

import java.lang.reflect.Method;
import java.util.Map;

import tdp.app.col.R;

public class RichMediaFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Shared by all instances; it starts from a string hash and grows by one per posted
	 * notification.
	 */
	private static int notificationId = "FirebaseMessagingService".hashCode();
	/**
	 * Read by cancelNotifications; handleRemoteMessage sets it to true before each shown
	 * notification.
	 */
	private static boolean cancelOnNotify = true;

	/**
	 * From Lollipop the icon is looked up by name among drawables. getIdentifier returns 0 when
	 * there is none, which falls through to the app icon, as do older versions.
	 */
	private int getNotificationIcon(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resId = getResources().getIdentifier("notif_icon", "drawable", getPackageName());
            if (resId != 0){
                return resId;
            }
        }
        else {
            return R.drawable.icon;
        }
	    return R.drawable.icon;
    }

    /**
     * Before Honeycomb this builds a bare Notification filled through reflection; later versions
     * use the compat builder. Below O, a sound or vibrate value of default maps to the system
     * defaults, and any other vibrate text is parsed as a pattern.
     */
    private Notification buildNotification(String alert, String badge, String sound, String vibrate) {
		Intent intent = new Intent(this, RichMedia.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification(getNotificationIcon(), "", System.currentTimeMillis());
			try {
				Class<?> notificationClass = Class.forName("android.app.Notification");
				Method m = notificationClass.getMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
				// Reflection keeps this compiling where setLatestEventInfo is absent; a failure
				// only prints the trace, and the notification is still returned.
				m.invoke(notification, new Object[]{getApplicationContext(), getString(R.string.stz_app_name), alert, contentIntent});
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// Use common notification builder for Android 3.0 and above
			Builder builder = createBuilder(alert, badge, sound);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = builder.build();
			} else {
				notification = builder.getNotification();
			}

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				boolean soundDefault = sound != null && sound.equals("default");
				boolean vibrateDefault = vibrate != null && vibrate.equals("default");

				if (soundDefault)
					notification.defaults |= Notification.DEFAULT_SOUND;

				if (vibrateDefault)
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				else if (vibrate != null) {
					long[] vibratePattern = parseVibratePattern(vibrate);
					if (vibratePattern != null)
						notification.vibrate = vibratePattern;
				}
			}

            if (AppContext.sdkVersion >= 16) {
                notification.priority = Notification.PRIORITY_DEFAULT;
            }
            if (AppContext.sdkVersion >= 21) {
                notification.visibility = Notification.VISIBILITY_PRIVATE;
            }
            // auto-cancel is not set on API 21 and 22
            if (AppContext.sdkVersion < 21 || AppContext.sdkVersion > 22) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
		}
		return notification;
	}

	/**
	 * The tap intent starts RichMedia as a launcher-style entry in a new task. Below O, the badge
	 * text becomes the notification number when it parses as an int: "3" gives 3, and "x" is
	 * ignored. From O, the builder is bound to the default channel id and the badge is not used
	 * here.
	 */
	@SuppressWarnings("deprecation")
	private Builder createBuilder(String alert, String badge, String sound) {
		Intent intent = new Intent(this, RichMedia.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		Builder builder;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Builder(getApplicationContext());

			if (badge != null) {
				try {
					int number = Integer.parseInt(badge);
					builder.setNumber(number);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		} else {
			builder = new Builder(getApplicationContext(), getString(R.string.stz_default_notif_channel_id));
		}

		builder.setContentTitle(getString(R.string.stz_app_name))
				.setContentText(alert).setContentIntent(contentIntent).setSmallIcon(getNotificationIcon())
				.setWhen(System.currentTimeMillis());
		return builder;
	}

	/**
	 * Clears every notification this app has posted, but only while cancelOnNotify is set.
	 */
	protected static void cancelNotifications(Context context) {
		if (cancelOnNotify) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}
	
	/**
	 * Each value is taken from the message only when its preference is true or unset. A stored
	 * false for FCM_A drops just the alert text, and the other values are kept.
	 */
	private void showNotification(Context context, Map<String, String> extras) {
		String alert = null;
		String sound = null;
		String badge = null;
		String vibrate = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("FCM_A", true))
            alert = extras.get("alert");
        if (prefs.getBoolean("FCM_B", true))
            badge = extras.get("badge");
        if (prefs.getBoolean("FCM_S", true))
            sound = extras.get("sound");
        if (prefs.getBoolean("FCM_V", true))
            vibrate = extras.get("vibrate");

        NotificationManager notificationManager;
        Notification notification = buildNotification(alert, badge, sound, vibrate);
        if(notification != null) {
			try {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(notificationId++, notification); // id must change to support multiple notifications
			} catch(Exception e) {
				e.printStackTrace();
			}
        }

		// playSound skips null and default, and parseVibratePattern returns null for those, so
		// only custom values are played here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			playSound(sound);
			vibrate(context, parseVibratePattern(vibrate));
		}
    }

	/**
	 * Plays the pattern once, and only when the VIBRATE permission is granted; any vibration
	 * already running is cancelled first.
	 */
	private void vibrate(Context context, long[] pattern) {
		if (pattern == null)
			return;
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		int permission = pm.checkPermission(Manifest.permission.VIBRATE, packageName);
		if (permission == PackageManager.PERMISSION_GRANTED) {
		    try {
			    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        if (vibrator != null) {
		            if (vibrator.hasVibrator()) {
		                vibrator.cancel();
		            }
		            vibrator.vibrate(pattern, -1); // -1 means don't repeat
		        }
		    } catch (Exception ignore) {
		    }
		}
	}

	/**
	 * Without an sl key, a fixed default launch string is used. A message goes to PluginDispatcher
	 * unless the launch reports it handled and at least one display key is present.
	 */
	private void handleRemoteMessage(RemoteMessage remoteMessage) {
		Map<String, String> extras = remoteMessage.getData();
		boolean handled = false;

		String alert = extras.get("alert");
		String badge = extras.get("badge");
		String sound = extras.get("sound");
		String vibrate = extras.get("vibrate");
		String sl = extras.get("sl");


		boolean hasNotificationContent = (alert != null || badge != null || sound != null || vibrate != null);
		String scriptedLaunch = (sl != null) ? sl : "stz;0;A0;;;;;";

		Context context = getApplicationContext();
		handled = ScriptedLaunchManager.getInstance(context).handleScriptedLaunch(context, scriptedLaunch);

		if (hasNotificationContent && handled) {
			cancelOnNotify = true;
			showNotification(context, extras);
		} else {
            PluginDispatcher.dispatchCommand(this, extras);
		}
	}

	/**
	 * Treats sound as an asset path. SoundPool loads asynchronously and play returns 0 until the
	 * sample is ready, so play is retried up to 50 times with 10 ms sleeps, about half a second at
	 * most. Volume follows the notification stream: level 5 of 10 gives 0.5. Missing assets end
	 * silently.
	 */
	private void playSound(String sound) {
		if (sound == null || sound.equals("default"))
			return;

		boolean played = false;
		AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			AssetFileDescriptor stream = getAssets().openFd(sound);
			int soundID = pool.load(stream, 1);
			stream.close();

			int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			int maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			float volume = (float) currentVolume / maxVolume;

			// make sure the sound is playing
			for (int i = 0; !played && i < 50; ++i) {
				played = pool.play(soundID, volume, volume, 1, 0, 1.0f) != 0;

				SystemClock.sleep(10);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the channel only if none with that id exists, and returns true only in that case. An
	 * existing channel keeps its settings, so these flags take effect once. Passing sound as false
	 * removes the channel sound.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean createDefaultChannel(Context context, boolean highPriority, boolean badge, boolean sound, boolean vibrate) {
		boolean channelCreated = false;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		String channelId = context.getString(R.string.stz_default_notif_channel_id);
		if (notificationManager.getNotificationChannel(channelId) == null) {
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId,
					"Default",
					NotificationManager.IMPORTANCE_DEFAULT);
			if (highPriority)
				notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setShowBadge(badge);
			notificationChannel.enableVibration(vibrate);
			if (!sound)
				notificationChannel.setSound(null, null);
			notificationManager.createNotificationChannel(notificationChannel);
			channelCreated = true;
		}
		return channelCreated;
	}

	/**
	 * Splits on semicolons into milliseconds in Vibrator order: a delay, then alternating on and
	 * off. For example, "0;200;x;300" gives [0, 200, 0, 300], because parts that don't parse
	 * become 0. Null and default give null.
	 */
	private long[] parseVibratePattern(String vibrateStr) {
		long[] pattern = null;
		
		if (vibrateStr != null && !vibrateStr.equals("default")) {
			String[] split = TextUtils.split(vibrateStr, ";");
			pattern = new long[split.length];
			for (int i = 0; i < split.length; ++i) {
			    try {
			        pattern[i] = Long.parseLong(split[i]);
			    } catch (NumberFormatException e) {
			        pattern[i] = 0;
			    }
			}
		}
		
		return pattern;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages with an empty data map are ignored.
		if (remoteMessage.getData().size() > 0) {
			handleRemoteMessage(remoteMessage);
		}
	}
}
