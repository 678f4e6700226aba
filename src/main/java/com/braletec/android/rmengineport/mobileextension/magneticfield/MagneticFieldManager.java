/*
 * Tracks the device compass through one static SensorEventListener. startMagneticFieldManager
 * registers it for every magnetic field sensor, and in modes 1 and 2 also for every orientation
 * sensor. onSensorChanged stores the latest readings in static volatile fields, and
 * getMagneticFieldData copies them into a caller array with a bit mask of the filled slots. Reads
 * before a start, and a second start without a stop, return 3. Mode 2 adds a declination, taken
 * from the last known location, to the magnetic azimuth to give a heading; status 1 means no
 * listener was registered and 2 means location access was denied or both providers are off.
 */
package com.braletec.android.rmengineport.mobileextension.magneticfield;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.util.List;

/**
 * The Class MagneticFieldManager offers API to use magnetic field &
 * orientation sensors (compass).
 */
@ScriptExposed
public class MagneticFieldManager implements SensorEventListener {
	private static MagneticFieldManager instance = null;
	private static boolean started = false;
	/**
	 * Copied from gpsFlag at start: 1 and 2 add the orientation sensor and a location check, and
	 * only 2 computes the declination.
	 */
	private static int mode = 0;

	private static volatile float azimuth = 0;
	private static volatile float pitch = 0;
	private static volatile float roll = 0;
	private static volatile float magneticX = 0;
	private static volatile float magneticY = 0;
	private static volatile float magneticZ = 0;
	private static volatile float elapsedMillis = 0;
	private static volatile long firstTimestamp = 0;
	/**
	 * Cleared at each start so elapsedMillis restarts from the first event of the new session.
	 */
	private static volatile boolean hasFirstTimestamp = false;
	private static float declination = 0;
	/**
	 * Not reset by start, so a declination found once is kept for later sessions.
	 */
	private static boolean hasDeclination = false;
	private static volatile boolean hasOrientation = false;
	private static volatile boolean hasMagneticField = false;

	/**
	 * Update the declination using the last known location.
	 * 
	 * @param oneShot
	 *            if true, only the access to the location is checked
	 * @return the int specifying the success/error status
	 */
	private static int updateDeclination(Boolean oneShot) {
		int res = 0;
		LocationManager lm = (LocationManager) AppContext.engineHost.context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// GPS is tried first, and the network provider only when GPS has no stored fix; a
			// SecurityException gives 2 and any other exception gives 3.
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				res = 2;
			} else {
				res = 3;
			}
		}
		// With oneShot only the access check above counts, and the declination stays unset.
		if (!oneShot) {
			if (location != null) {
				// Altitude is taken as 0 and the model is evaluated for the current time; the
				// result is in degrees.
				declination = new GeomagneticField(
						(float) location.getLatitude(),
						(float) location.getLongitude(), 0,
						System.currentTimeMillis()).getDeclination();
				hasDeclination = true;
			} else {
				// check if GPS and Network are off
				if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
					res = 2;
				}
			}
		}
		return res;
	}

	/**
	 * Check if new sensor data is available.
	 * 
	 * @param data
	 *            the data where values are copied
	 * @param flags
	 *            receives the flags of the values that were copied
	 * @return the int specifying the success/error status
	 */
	@ScriptExposed
	public static int getMagneticFieldData(float[] data, int[] flags) {
		int res = 0;
		if (!started) {
			res = 3;
		} else {
			// Until the sensor this mode needs has reported, flags[0] is 0 and the call still
			// returns 0: no data, not an error.
			if (mode == 1 || mode == 2) {
				if (!hasOrientation) {
					flags[0] = 0;
					return res;
				}
			} else {
				if (!hasMagneticField) {
					flags[0] = 0;
					return res;
				}
			}
			// Mode 2 retries the declination on each read until it is known; on failure the code
			// is returned and nothing is copied.
			if (mode == 2 && !hasDeclination) {
				res = updateDeclination(false);
			}

			if (res == 0) {
				// Slots and bits: data[0..2] x, y, z (0x07), data[3] magnetic azimuth (0x08),
				// data[4] heading (0x10), data[5] pitch (0x20), data[6] roll (0x40), data[7]
				// elapsed ms (0x80); data needs 8 elements and flags 1.
				int valueFlags = 0x80; // timestamp
				data[7] = elapsedMillis;
				if (hasMagneticField) {
					// Android reports the field in microtesla, so scaling by 1000 gives nanotesla.
					data[0] = magneticX * 1000F;
					data[1] = magneticY * 1000F;
					data[2] = magneticZ * 1000F;
					valueFlags |= 0x07; // x, y and z
				}
				if (hasOrientation) {
					valueFlags |= 0x08; // magnetic heading
					data[3] = azimuth;
					if (true == hasDeclination) {
						valueFlags |= 0x10; // heading
						// Wraps into [0, 360): azimuth 355 with declination 10 gives 365, then 5;
						// azimuth 2 with declination -5 gives -3, then 357.
						data[4] = azimuth + declination;
						if (data[4] < 0) {
							data[4] += 360;
						}
						if (data[4] >= 360) {
							data[4] -= 360;
						}
					}
					valueFlags |= 0x20;
					data[5] = pitch;
					valueFlags |= 0x40;
					data[6] = roll;
				}
				flags[0] = valueFlags;
			}
		}
		return res;
	}

	@ScriptExposed
	public static int startMagneticFieldManager(int gpsFlag) {
		int res = 0;
		SensorManager mgr = null;
		if (started) {
			res = 3;
		} else {
			mode = gpsFlag;
			instance = new MagneticFieldManager();
			started = true;
			hasFirstTimestamp =  false;
			hasOrientation = false;
			hasMagneticField = false;
			mgr = (SensorManager) AppContext.engineHost.context
					.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = mgr
					.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

			boolean registerResult = false;
			// registerResult becomes true if at least one sensor accepted the listener.
			for (int i = 0; i < sensors.size(); i++) {
				registerResult |= mgr.registerListener(instance,
						sensors.get(i), SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (mode == 1 || mode == 2) {
				res = updateDeclination(mode == 1);
			}
			if (res == 0) {
				if (mode == 1 || mode == 2) {
					sensors = mgr.getSensorList(Sensor.TYPE_ORIENTATION);

					for (int i = 0; i < sensors.size(); i++) {
						registerResult |= mgr.registerListener(instance,
								sensors.get(i),
								SensorManager.SENSOR_DELAY_NORMAL);
					}
				}
				// 1 means no sensor of either type took the listener, for example when the device
				// has none.
				if (registerResult == false) {
					res = 1;
				}
			}
			if (res != 0) {
				// Any failure undoes the start by unregistering and clearing started, so start can
				// be called again.
				stopMagneticFieldManager();
			}
		}
		return res;
	}

	/**
	 * Stop magnetic field manager.
	 */
	@ScriptExposed
	public static void stopMagneticFieldManager() {
		if (started) {
			try {
				SensorManager mgr = (SensorManager) AppContext.engineHost.context
						.getSystemService(Context.SENSOR_SERVICE);
				mgr.unregisterListener(instance);
			} catch (Exception e) {
			}
			instance = null;
			started = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Orientation values are azimuth, pitch and roll in degrees; events of either type advance
		// the shared timestamp.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			azimuth = event.values[0];
			pitch = event.values[1];
			roll = event.values[2];
			hasOrientation = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticX = event.values[0] ;
			magneticY = event.values[1] ;
			magneticZ = event.values[2] ;
			hasMagneticField = true;
		}
		if (!hasFirstTimestamp) {
			firstTimestamp = event.timestamp;
			hasFirstTimestamp = true;
		}
		// Timestamps are nanoseconds: an event 1,500,000,000 ns after the first gives 1500 ms.
		elapsedMillis = (event.timestamp - firstTimestamp) / (1000f * 1000f);
	}

}
