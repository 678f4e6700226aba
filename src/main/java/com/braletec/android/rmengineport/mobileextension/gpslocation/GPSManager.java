package com.braletec.android.rmengineport.mobileextension.gpslocation;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

/**
 * The GPSManager class allows content to control the device GPS unit.
 * 
 * <p>This class supports the following uses:</p>
 * <ul>
 *   <li>It activates the GPS receiver and provides location information.</li>
 *   <li>It stops the GPS receiver.</li>
 * </ul>
 * <p>Listeners are registered on the device to keep listening to GPS changes.</p>
 */

@ScriptExposed
public class GPSManager
	implements GpsStatus.Listener, LocationListener
{
	// Default LocationManager update interval
	private static int minTime = 200;
	
	// Note: The behavior of GPS is as follows:
	// - Initial state is OFF.
	// - startGPS() switches into SEARCHING phase.
	// - First fix is detected when onLocationChanged receives first data set.
	// - While searching, GPS_BUSY is returned. If the satellite signal was lost, one GPS_ERROR is returned.
	// - If a fix has already been returned and no new location arrived, the fix is stale and GPS_BUSY
	// is returned until a new location arrives.
	
	// Condition variables/mutex
	private static boolean searching = false;
	private static boolean hasFix = false;
	private static boolean fixStale = false;
	/**
	 * Time of the first fix in a session. IDX_TIME is milliseconds relative to it, and startGPS
	 * clears timeBaseSet to reset it.
	 */
	private static long firstFixTime = 0l;
	private static boolean timeBaseSet = false;
	private static Location pendingLocation = null;
	private static final Object lock = new Object();

	/**
	 * One shared listener instance, so stopGPS removes the same object that startGPS registered.
	 */
	private static GPSManager listener = new GPSManager();
	
	// Internal numeric status codes
	final static private int GPS_ON = 0;
	final static private int GPS_DISABLED = 2;
	final static private int GPS_BUSY = 3;
	final static private int GPS_ERROR = 5;
	
	// Data array returned to the script
	private static int[] gpsData = new int[9];
	/**
	 * Slots in gpsData; the same array is returned on every poll. Optional slots keep old values
	 * when a fix lacks them, so IDX_FLAGS tells which are valid.
	 */
	private static int IDX_STATUS = 0;
	private static int IDX_FLAGS = 1;
	private static int IDX_LONGITUDE = 2;
	private static int IDX_LATITUDE = 3;
	private static int IDX_ACCURACY = 4;
	private static int IDX_ALTITUDE = 5;
	private static int IDX_RESERVED = 6;
	private static int IDX_SPEED = 7;
	private static int IDX_TIME = 8;
	
	// Service cached data
	private static LocationManager locationManager = null;
	private static Handler handler = null;
	private static GpsStatus gpsStatus = null;
	private static boolean satellitesMissing = false;
	private static String lastProvider = "";
	private static boolean signalLostPending = false;
	
	/*******************************/
	/**   Internal methods        **/
	/*******************************/

	/** Returns true if the GPS or the network provider is enabled, or if GPS was never started. */
	private static boolean isAnyProviderEnabled() {
		return locationManager == null || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** Translate received data set */
	private static void fillFixData() {
		// Base flags for every fix. Bit 0x04 marks altitude, 0x08 speed and 0x20 accuracy.
		int flags = 0x13;
		Location loc = pendingLocation;
		if(loc != null) {
			if(!timeBaseSet) {
				firstFixTime = loc.getTime();
				timeBaseSet = true;
			}
			long timeBase = firstFixTime;
			
			// Degrees scaled by 1e7: 2.3522 becomes 23522000. ±180° gives ±1.8e9, which fits an
			// int.
			gpsData[IDX_LONGITUDE] = (int)(loc.getLongitude()*10000000.0);
			gpsData[IDX_LATITUDE] = (int)(loc.getLatitude()*10000000.0);
			// An int of milliseconds wraps after about 24.8 days from the first fix.
			gpsData[IDX_TIME] = (int)(loc.getTime()-timeBase);
			
			// Optional
			if ( loc.hasAltitude() ) {
				// Altitude in cm, speed in cm/s and accuracy in cm (metres *100).
				gpsData[IDX_ALTITUDE] = (int)(loc.getAltitude()*100);
				flags |= 0x04;
			}
			if ( loc.hasSpeed() ) {
				gpsData[IDX_SPEED] = (int)(loc.getSpeed()*100f);
				flags |= 0x08;
			}
			if ( loc.hasAccuracy() ) {
				gpsData[IDX_ACCURACY] = (int)(loc.getAccuracy()*100f);
				flags |= 0x20;
			}
			gpsData[IDX_FLAGS] = flags;
			gpsData[IDX_STATUS] = GPS_ON;
			// Consuming the location makes the next poll without a newer one report the fix as
			// stale.
			pendingLocation = null;
		}
	}
	
	/** Registers the GPS status listener on the main thread */
	private static void registerGpsListener() {
		// Registration is posted to the main looper so status callbacks are delivered on the main
		// thread.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				boolean ret = false;
				switch(msg.what) {
				case 0:
					LocationManager locationMan = null;
					locationMan = (LocationManager)AppContext.engineHost.context.getSystemService(Context.LOCATION_SERVICE);
					if ( locationMan != null ) {
						try {
							// Failures are swallowed; location updates still work without
							// satellite tracking.
							locationMan.addGpsStatusListener(listener);
						} catch ( Throwable t ){}
					}
					ret = true;
					break;
				}
				return ret;
			}
		
		});
		handler.sendEmptyMessage(0);
	}
	
	/*******************************/
	/**   Script	methods          **/
	/*******************************/
	
	/**
	 * Returns the current GPS location. Behavior is described in detail at the beginning
	 * of this source file.
	 * The status entry states whether the array contains valid data or is empty.
	 * 
	 */
	@ScriptExposed
	public static int[] getGPSLocation(){
		// Order matters. A pending start reports busy even with providers off, and a signal loss
		// is reported once as GPS_ERROR, then cleared.
		synchronized(lock) {
			int[] stat = null;
			if(searching) {
				// still waiting
				gpsData[IDX_STATUS] = GPS_BUSY;
				stat = gpsData;
			} else if(!isAnyProviderEnabled()) {
				// Note: would be bad to disable this test, the status must be updated while we report
				gpsData[IDX_STATUS] = GPS_DISABLED;
				stat = gpsData;
			} else {
				if(signalLostPending) {
					gpsData[IDX_STATUS] = GPS_ERROR;
					signalLostPending = false;
					stat = gpsData;
				} else if(fixStale) {
					gpsData[IDX_STATUS] = GPS_BUSY;
					stat = gpsData;
				}else if(!hasFix) {
					// GPS not started, no fix available
					gpsData[IDX_STATUS] = 6;
					stat = gpsData;
				} else {
					if (pendingLocation != null){
						fillFixData();
					} else {
						// Fix is stale
						fixStale = true;
						gpsData[IDX_STATUS] = GPS_BUSY; // Stale fix is delivered as busy in order to restore "keeps searching" state.
					}
					stat = gpsData;
				}
			}
			return stat;
		}
	}
	
	/**
	 * Initiates a location update session.
	 * @return 0 if started or already started, 6 on failure or while already searching
	 */
	@ScriptExposed
	public static int startGPS(){
		synchronized (lock) {
			// A running session is not re-registered. A search already in progress returns 6.
			if(hasFix){
				return 0;
			} else if(searching){
				return 6;
			}
			// Reset state
			timeBaseSet = false;
			hasFix = false;
			searching = true;
			satellitesMissing = false;
			signalLostPending = false;
		}
		// Registration runs outside the lock. On failure, a provider already registered is removed
		// and searching is rolled back so a later start can retry.
		int error = 0;
		locationManager = (LocationManager) AppContext.engineHost.context.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager == null) {
			error = 1;
		}
		if (error == 0){
			try {
				// Both providers report every 200 ms with no distance threshold; whichever
				// delivers first ends the search.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, listener, Looper.getMainLooper());
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, listener, Looper.getMainLooper());
				registerGpsListener();
			} catch ( Throwable t ) {
				locationManager.removeUpdates(listener);
				error = 1;
			}
		}
		if(error != 0) {
			synchronized (lock) {
				searching = false;
				error = 6;
			}
		}
		return error;
	}
	
	/**
	 * Stops the updates of the GPS location. 
	 */
	@ScriptExposed
	public static void stopGPS(){
		LocationManager locationMan;
		// The service is fetched again, so this works even if startGPS never ran. It is also
		// called from listener methods holding lock, and Java monitors are reentrant.
		locationMan = (LocationManager) AppContext.engineHost.context.getSystemService(Context.LOCATION_SERVICE);
		if ( locationMan != null ) {
			try { locationMan.removeGpsStatusListener(listener); } catch ( Throwable t ) {}
			locationMan.removeUpdates(listener);
		}
		synchronized(lock) {
			hasFix = false;
			searching = false;
			fixStale = false;
			pendingLocation = null;
			satellitesMissing = false;
			signalLostPending = false;
		}
	}
	
	/*******************************/
	/** Provider interface methods **/
	/*******************************/
	
	@Override
	public void onGpsStatusChanged(int event) {
		// Satellite loss is tracked only while the latest location came from the GPS provider;
		// lastProvider is "" before any location.
		if ( lastProvider.equals(LocationManager.GPS_PROVIDER) ) {
			switch(event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				synchronized(lock) {
					if(locationManager != null) {
						gpsStatus = locationManager.getGpsStatus(gpsStatus);
						if ( gpsStatus != null ) {
							// signalLostPending is set only on the change to no satellites, giving
							// one GPS_ERROR per loss.
							if ( gpsStatus.getSatellites().iterator().hasNext() == false ) {
								// Test empty status
								if(!satellitesMissing) {
									// Falling edge detected
									satellitesMissing = true;
									signalLostPending = true; // This state means GPS_ERROR to report when requested in order to force "searching"
								}
							} else {
								satellitesMissing = false;
								signalLostPending = false;
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (lock) {
			pendingLocation = location;
			// A location from either provider ends searching and clears staleness.
			lastProvider = location.getProvider();
			fixStale = false;
			satellitesMissing = false;
			if ( searching ){
				hasFix = true;
				searching = false;
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		synchronized (lock) {
			// Automatic shutdown of GPS search
			if ( !isAnyProviderEnabled() ){
				stopGPS();
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Nothing extra to do 
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		synchronized (lock) {
			if ( status == LocationProvider.OUT_OF_SERVICE ) {
				stopGPS();
			} else if ( status == LocationProvider.AVAILABLE ) {
				// Resume normal state
				hasFix = true;
				searching = false;
			} else if ( status == LocationProvider.TEMPORARILY_UNAVAILABLE ) {
				// Force keep looking state
				pendingLocation = null;
			}
		}
	}
}
