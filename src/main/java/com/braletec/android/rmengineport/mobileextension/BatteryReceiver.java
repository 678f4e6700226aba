/*
 * Caches the battery charge as a percentage and whether the device is on AC or USB power, taken
 * from battery-change broadcasts. getBatteryLevel and isPlugged register the receiver on first use
 * and read the cached values under the shared lock, so they return -1 until onReceive has run
 * once. release unregisters the receiver and clears the flag, so the next getter registers it
 * again.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class BatteryReceiver extends BroadcastReceiver {

	private static BatteryReceiver instance;
	
	private static Object lock = new Object();
	/**
	 * -1 means no broadcast with a usable level and a positive scale has arrived yet.
	 */
	private static int batteryLevel = -1;
	private static int plugged = -1;

	private static boolean registered = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {

	    int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	    int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
		if(rawLevel >= 0 && scale > 0) {
			synchronized(lock) {
				// Integer division truncates: a rawLevel of 45 on a scale of 50 gives 4500 / 50 =
				// 90.
				batteryLevel = rawLevel*100 / scale;
			}
		}
		
		synchronized(lock) {
			// Reset on every broadcast: only AC or USB sets 1, so any other plug value, including
			// a missing extra (-1), reports 0.
			plugged = 0;
		
			switch (plugType) {
				case BatteryManager.BATTERY_PLUGGED_AC:
				case BatteryManager.BATTERY_PLUGGED_USB:
					plugged = 1;
			}
		}
	}	
	
	public static void register() {
		if(!registered) {
		instance = new BatteryReceiver();
			IntentFilter intFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		AppContext.engineHost.context.registerReceiver(instance, intFilter, android.Manifest.permission.BROADCAST_STICKY, null);
			registered = true;
		}
	}
	
	@ScriptExposed
	public static int getBatteryLevel() {
		register();
		synchronized(lock) {
			return batteryLevel;		
		}
	}

	@ScriptExposed
	public static int isPlugged() {
		register();
		synchronized(lock) {
			return plugged;
		}
	}

	@ScriptExposed
	public static void release() {
		if(registered) {
			AppContext.engineHost.context.unregisterReceiver(instance);
			instance = null;
			registered = false;
		}
	}
}
