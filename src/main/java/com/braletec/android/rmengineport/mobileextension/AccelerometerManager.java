/*
 * Keeps the latest accelerometer reading in static fields and gives it to scripts as hundredths of
 * standard gravity per axis. Each getter first calls start(), which registers one listener
 * instance with the sensor service on first use. onSensorChanged then writes the three axes under
 * the shared lock, and the getters read them under that same lock. stop, pause, resume and the two
 * rate setters act only after start has registered. pause keeps the registered flag so resume can
 * re-register the same listener, while stop clears it so the next getter creates a new listener.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class AccelerometerManager implements SensorEventListener {
	
	/**
	 * The one registered instance; unregisterListener must receive this same object to detach it.
	 */
	private static AccelerometerManager sensorListener = null;
	
	private static Object lock = new Object();
	/**
	 * Holds the sign-inverted event value in m/s², written only by onSensorChanged.
	 */
	private static float accelX;
	private static float accelY;
	private static float accelZ;

	/**
	 * Set by start and cleared only by stop; pause leaves it true so resume and the rate setters
	 * still act.
	 */
	private static boolean registered = false;
	
	public static void start() {
		if(!registered) {
			SensorManager sensorMgr = (SensorManager) AppContext.engineHost.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorListener = new AccelerometerManager();
			sensorMgr.registerListener(sensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			registered = true;
		}
	}
	
	public static void stop(Context ctxt) {
		if(registered) {
			SensorManager sensorMgr = (SensorManager) ctxt.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(sensorListener);
			sensorListener = null;
			registered = false;
		}
	}
	
	public static void pause(Context ctxt) {
		if(registered) {
			SensorManager sensorMgr = (SensorManager) ctxt.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(sensorListener);
		}
	}	

	public static void resume(Context ctxt) {
		if(registered) {
			SensorManager sensorMgr = (SensorManager) ctxt.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.registerListener(sensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
	}	

	public static void setSlowUpdates(Context ctxt) {
		if(registered) {
			SensorManager sensorMgr = (SensorManager) ctxt.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(sensorListener);
			// A value that is not one of the SENSOR_DELAY constants is taken as a sampling period
			// in microseconds, so this asks for about one update per second.
			sensorMgr.registerListener(sensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1000000);
		}
	}	

	public static void setFastUpdates(Context ctxt) {
		if(registered) {
		    SensorManager sensorMgr = (SensorManager) ctxt.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			sensorMgr.unregisterListener(sensorListener);
			sensorMgr.registerListener(sensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
	}	
	
	@ScriptExposed
	public static int getX() {
		start();
		synchronized(lock) {
			// The cast truncates toward zero: a stored 4.903325 gives 0.5 g, which becomes 50, and
			// 9.7 gives 98.9, which becomes 98.
			return (int)(100 * (accelX/SensorManager.GRAVITY_EARTH));
		}
	}
	
	@ScriptExposed
	public static int getY() {
		start();
		synchronized(lock) {
			return (int)(100 * (accelY/SensorManager.GRAVITY_EARTH));
		}
	}
	
	@ScriptExposed
	public static int getZ() {
		start();
		synchronized(lock) {
			return (int)(100 * (accelZ/SensorManager.GRAVITY_EARTH));
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized(lock) {
			// Every axis is negated, so a raw reading of 9.80665 is stored as -9.80665 and
			// reported as -100.
			accelX = -event.values[0];
			accelY = -event.values[1];
			accelZ = -event.values[2];
		}
	}
}
