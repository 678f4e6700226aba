/*
 * Checks the device services the engine calls by name: battery, vibrator, accelerometer, magnetic
 * field and heading, GPS, brightness, memory and signal levels, the notification LED, device
 * information and network status. Each test starts the app and sets the phone's state through
 * Robolectric shadows of system services, sticky broadcasts and sensor events. It then reads the
 * state back through the static manager methods and checks their return codes and scaled values.
 * Sensor events reach whatever listeners the managers have registered with the shadow
 * SensorManager.
 */
package com.braletec.android.rmengineport.mobileextension;

import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.RichMedia;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.rmengineport.mobileextension.gpslocation.GPSManager;
import com.braletec.android.rmengineport.mobileextension.magneticfield.MagneticFieldManager;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device services the engine calls by name, with the phone's data given through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class DeviceServicesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Object service(String name) {
        // Looked up through the engine host's context rather than the application.
        return AppContext.engineHost.context.getSystemService(name);
    }

    private static ShadowSensorManager sensors(Sensor... add) {
        ShadowSensorManager s = shadowOf((SensorManager) service(Context.SENSOR_SERVICE));
        // addSensor makes each sensor available from the manager, so managers started after this
        // find it.
        for (Sensor sensor : add) s.addSensor(sensor);
        return s;
    }

    private static void sense(ShadowSensorManager s, Sensor sensor, long time, float... values) {
        // Delivers one reading to the registered listeners; the timestamp is in nanoseconds, as
        // for any SensorEvent.
        s.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(time).build());
    }

    private static void battery(int level, int scale, int plugged) {
        // Sticky, so it also reaches a receiver registered later, which the re-registration check
        // depends on.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        AppHarness.idle();
    }

    @Test
    public void batteryLevelAndPluggedFromTheBroadcast() throws Exception {
        AppHarness.startApp();
        // the system, which sends the battery broadcast, holds the permission the receiver asks of its sender
        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_STICKY);
        // Both read -1 before any battery broadcast has been seen.
        assertEquals(-1, BatteryReceiver.getBatteryLevel());
        assertEquals(-1, BatteryReceiver.isPlugged());
        battery(45, 200, BatteryManager.BATTERY_PLUGGED_USB);
        // The level is scaled to percent and truncated: 45 × 100 / 200 = 22.5 gives 22; USB counts
        // as plugged.
        assertEquals(22, BatteryReceiver.getBatteryLevel());
        assertEquals(1, BatteryReceiver.isPlugged());
        battery(-1, 100, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        // An invalid level of -1 keeps the last level, 22; wireless charging reads as 0.
        assertEquals(22, BatteryReceiver.getBatteryLevel());
        assertEquals(0, BatteryReceiver.isPlugged());

        // Release unregisters the receiver, so the next broadcast reaches no receiver.
        BatteryReceiver.release();
        battery(80, 100, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        // registering again gets the sticky state at once
        assertEquals(80, BatteryReceiver.getBatteryLevel());
        assertEquals(1, BatteryReceiver.isPlugged());
    }

    @Test
    public void vibrateForADurationForADayOffAndWithoutService() throws Exception {
        AppHarness.startApp();
        Vibrator vibrator = (Vibrator) service(Context.VIBRATOR_SERVICE);
        // 250 ms is passed on as given.
        assertEquals(0, VibratorManager.vibrate(250));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        // A negative duration vibrates for a day, 86,400,000 ms.
        assertEquals(0, VibratorManager.vibrate(-5));
        assertEquals(24 * 60 * 60 * 1000, shadowOf(vibrator).getMilliseconds());
        // Zero stops the vibration.
        assertEquals(0, VibratorManager.vibrate(0));
        assertFalse(shadowOf(vibrator).isVibrating());

        ShadowContextImpl context = Shadow.extract(((ContextWrapper) AppContext.engineHost.context).getBaseContext());
        // With the service removed from the base context, vibrate returns 8.
        context.removeSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(8, VibratorManager.vibrate(100));
    }

    @Test
    public void accelerometerReadingsFollowTheEngineHostsForegroundAndBackground() throws Exception {
        ActivityController<RichMedia> controller = AppHarness.startApp();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager s = sensors(accelerometer);
        // The first read registers the listener and returns 0 before any event.
        assertEquals(0, AccelerometerManager.getX());
        assertTrue(s.hasListener(s.getListeners().get(0), accelerometer));
        sense(s, accelerometer, 1, SensorManager.GRAVITY_EARTH, -4.9f, 0f);
        // Readings are scaled by -100 / g and truncated: g on x gives -100, and -4.9 on y gives
        // 4.9 × 100 / 9.80665 ≈ 49.97, so 49.
        assertEquals(-100, AccelerometerManager.getX());
        assertEquals(49, AccelerometerManager.getY());
        assertEquals(0, AccelerometerManager.getZ());

        // frozen in the background: paused, then resumed
        controller.pause().stop();
        // Paused and stopped without background mode, the listener is removed; resuming adds
        // exactly one back.
        assertTrue(s.getListeners().isEmpty());
        controller.restart().resume();
        assertEquals(1, s.getListeners().size());

        // running in the background: slow updates, then fast again
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(4, null, "EMCConfigureBgMode?mode=running&onSuccess=ok", 0));
        controller.pause().stop();
        // With background mode set to running, stopping enters background mode and keeps the
        // listener, so readings still arrive: -g on z gives 100.
        assertTrue(called("enterBackgroundMode()"));
        assertEquals(1, s.getListeners().size());
        sense(s, accelerometer, 2, 0f, 0f, -SensorManager.GRAVITY_EARTH);
        assertEquals(100, AccelerometerManager.getZ());
        controller.restart().resume();
        assertEquals(1, s.getListeners().size());

        // Quitting is handled on the engine thread, so the test waits for the listener to go.
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(10, null, null, 0)); // the engine quits
        AppHarness.waitFor(() -> s.getListeners().isEmpty());
    }

    @Test
    public void magneticFieldAndHeadingInEachLocationMode() throws Exception {
        AppHarness.startApp();
        float[] data = new float[8];
        int[] flags = new int[1];
        // Reading before start returns 3; starting without a magnetic sensor returns 1.
        assertEquals(3, MagneticFieldManager.getMagneticFieldData(data, flags));
        assertEquals(1, MagneticFieldManager.startMagneticFieldManager(0)); // no sensor
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        ShadowSensorManager s = sensors(field, orientation);

        assertEquals(0, MagneticFieldManager.startMagneticFieldManager(0));
        // A second start while running returns 3.
        assertEquals(3, MagneticFieldManager.startMagneticFieldManager(0));
        assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, flags));
        // No reading yet, so the flags are 0.
        assertEquals(0, flags[0]);
        sense(s, field, 1000000, 45.2f, -3f, 10f);
        sense(s, field, 3500000, 45.5f, -3f, 10f);
        assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, flags));
        assertEquals(0x87, flags[0]);
        // Microtesla values times 1000; the last slot is the gap between the two timestamps,
        // 3500000 - 1000000 ns = 2.5 ms.
        assertArrayEquals(new float[]{45500f, -3000f, 10000f, 0, 0, 0, 0, 2.5f}, data, 0.01f);
        MagneticFieldManager.stopMagneticFieldManager();
        // Stopping removes the sensor listener.
        assertTrue(s.getListeners().isEmpty());

        // mode 1: orientation without declination
        assertEquals(0, MagneticFieldManager.startMagneticFieldManager(1));
        // Mode 1 listens to the orientation sensor instead.
        assertTrue(s.hasListener(s.getListeners().get(0), orientation));
        sense(s, orientation, 10, 359.5f, 10f, -5f);
        assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, flags));
        assertEquals(0xE8, flags[0]);
        // Slot 3 holds the azimuth and slot 6 the roll of the orientation reading.
        assertEquals(359.5f, data[3], 0.001f);
        assertEquals(-5f, data[6], 0.001f);
        MagneticFieldManager.stopMagneticFieldManager();

        // mode 2: the declination once a location is known, retried on each read
        LocationManager lm = (LocationManager) service(Context.LOCATION_SERVICE);
        ShadowLocationManager sl = shadowOf(lm);
        sl.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sl.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Mode 2 needs a location provider: with GPS and network both off, it returns 2 and
        // registers no sensor.
        assertEquals(2, MagneticFieldManager.startMagneticFieldManager(2));
        assertTrue(s.getListeners().isEmpty());
        sl.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(0, MagneticFieldManager.startMagneticFieldManager(2));
        sense(s, orientation, 10, 359.5f, 10f, -5f);
        assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, flags));
        // Before any location is known, mode 2 reads like mode 1.
        assertEquals(0xE8, flags[0]);
        Location moscow = new Location(LocationManager.NETWORK_PROVIDER);
        moscow.setLatitude(55.75);
        moscow.setLongitude(37.62);
        sl.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, moscow);
        // The expected declination is computed the same way, for the same place and the current
        // time.
        float declination = new GeomagneticField(55.75f, 37.62f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, flags));
        assertEquals(0xF8, flags[0]);
        // The location set after start is picked up on this read; azimuth plus declination is
        // brought below 360, and the check expects the sum to pass 360, so 360 is subtracted.
        assertEquals(359.5f + declination - 360, data[4], 0.01f);
        MagneticFieldManager.stopMagneticFieldManager();
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }

    @Test
    public void gpsFixesFromTheProvidersUntilDisabledOrStopped() throws Exception {
        AppHarness.startApp();
        // 6 before startGPS.
        assertEquals(6, GPSManager.getGPSLocation()[0]); // before startGPS
        ShadowLocationManager sl = shadowOf((LocationManager) AppContext.engineHost.activity.getSystemService(Context.LOCATION_SERVICE));
        sl.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sl.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(0, GPSManager.startGPS());
        // A second start while running also returns 6.
        assertEquals(6, GPSManager.startGPS());
        // Started but no fix yet: 3.
        assertEquals(3, GPSManager.getGPSLocation()[0]);

        Location first = fix(LocationManager.GPS_PROVIDER, 48.5, 2.25, 1000000);
        first.setAccuracy(4.5f);
        first.setAltitude(35.25);
        first.setSpeed(1.5f);
        sl.simulateLocation(first);
        AppHarness.idle();
        // Slot 2 is longitude and slot 3 latitude, both × 10^7 (2.25 → 22500000, 48.5 →
        // 485000000); accuracy, altitude and speed are × 100 (4.5 → 450, 35.25 → 3525, 1.5 → 150);
        // the last slot is 0 for the first fix.
        assertArrayEquals(new int[]{0, 0x3F, 22500000, 485000000, 450, 3525, 0, 150, 0}, GPSManager.getGPSLocation());
        assertEquals(0, GPSManager.startGPS());
        // Reading again with no newer fix returns 3.
        assertEquals(3, GPSManager.getGPSLocation()[0]); // no newer fix
        assertEquals(3, GPSManager.getGPSLocation()[0]);

        // A network fix 2500 ms after the first one.
        sl.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -33.75, 151.5, 1002500));
        AppHarness.idle();
        int[] second = GPSManager.getGPSLocation();
        assertEquals(0, second[0]);
        assertEquals(0x13, second[1]);
        assertEquals(1515000000, second[2]);
        assertEquals(-337500000, second[3]);
        // The last slot is the time since the previous fix, 1002500 - 1000000 = 2500 ms; a
        // southern latitude stays negative, -33.75 → -337500000.
        assertEquals(2500, second[8]);

        sl.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sl.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHarness.idle();
        // With both providers disabled, the read returns 2 and the update listeners are removed.
        assertEquals(2, GPSManager.getGPSLocation()[0]);
        assertTrue(sl.getLocationUpdateListeners().isEmpty());

        sl.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enabling a provider again does not restart updates; reads stay at 6 until startGPS.
        assertEquals(6, GPSManager.getGPSLocation()[0]); // not started
        assertEquals(0, GPSManager.startGPS());
        GPSManager.stopGPS();
        // stopGPS removes the listeners, and reads return to 6.
        assertTrue(sl.getLocationUpdateListeners().isEmpty());
        assertEquals(6, GPSManager.getGPSLocation()[0]);
    }

    /** A device without the network location provider: registering for it throws, as Android does. */
    @org.robolectric.annotation.Implements(LocationManager.class)
    public static class ShadowNoNetworkLocationManager extends ShadowLocationManager {
        @org.robolectric.annotation.Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance,
                android.location.LocationListener listener, android.os.Looper looper) {
            // Only the network provider fails; other providers register as usual.
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) throw new IllegalArgumentException("provider doesn't exist: " + provider);
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }

    @Test
    @Config(shadows = ShadowNoNetworkLocationManager.class)
    public void gpsStartThatFailsLeavesNoProviderRegistered() throws Exception {
        AppHarness.startApp();
        ShadowLocationManager sl = shadowOf((LocationManager) service(Context.LOCATION_SERVICE));
        // The failed start returns 6 and leaves no listener registered for any provider.
        assertEquals(6, GPSManager.startGPS());
        assertTrue(sl.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void brightnessMemoryAndSignalLevels() throws Exception {
        AppHarness.startApp();
        // 50 while the system manages brightness.
        assertEquals(50, LevelManager.getBrightnessLevel()); // system managed
        AppHarness.onEngineThread(() -> LevelManager.setBrightnessLevel(59));
        assertEquals(59, LevelManager.getBrightnessLevel());
        AppHarness.onEngineThread(() -> LevelManager.setBrightnessLevel(0));
        // 0 is raised to 1.
        assertEquals(1, LevelManager.getBrightnessLevel());

        int[] memory = LevelManager.getMemoryUsage();
        // The first value is positive and no larger than the second.
        assertTrue(memory[0] > 0 && memory[0] <= memory[1]);

        // the telephony registry calls the listener that the engine host registered
        TelephonyManager tm = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        shadowOf(tm).getListener().onSignalStrengthChanged(15);
        // Signal strength in ASU: 15 reads as 48, consistent with 15 × 100 / 31 truncated; 99, the
        // unknown value, and -1 both read 0.
        assertEquals(48, LevelManager.getSignalStrength());
        shadowOf(tm).getListener().onSignalStrengthChanged(99); // unknown
        assertEquals(0, LevelManager.getSignalStrength());
        shadowOf(tm).getListener().onSignalStrengthChanged(-1);
        assertEquals(0, LevelManager.getSignalStrength());
    }

    @Test
    public void ledOnBlinkingAndOff() throws Exception {
        AppHarness.startApp();
        NotificationManager nm = (NotificationManager) service(Context.NOTIFICATION_SERVICE);
        // Constructing and configuring post nothing; only setState shows the LED.
        assertTrue(LEDHandler.construct());
        LEDHandler.setTimeConfig(300, 700);
        LEDHandler.setColor(0xFFFF0000);
        assertEquals(0, shadowOf(nm).size());

        // State 2 posts the notification with the set color, the on and off times and the
        // show-lights flag.
        LEDHandler.setState(2);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(0xFFFF0000, n.ledARGB);
        assertEquals(300, n.ledOnMS);
        assertEquals(700, n.ledOffMS);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        // Changing the times while lit reposts the notification with the new values.
        LEDHandler.setTimeConfig(100, 900);
        assertEquals(900, shadowOf(nm).getNotification(0).ledOffMS);

        // In state 1 the on time is 0, and a color change reposts with an off time of 0 as well.
        LEDHandler.setState(1);
        assertEquals(0, shadowOf(nm).getNotification(0).ledOnMS);
        LEDHandler.setColor(0xFF00FF00);
        n = shadowOf(nm).getNotification(0);
        assertEquals(0xFF00FF00, n.ledARGB);
        assertEquals(0, n.ledOffMS);
        LEDHandler.setState(0);
        // State 0 cancels the notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void deviceInformationAndNetworkStatus() throws Exception {
        AppHarness.startApp();
        // The installed package's version name, which getApplicationVersion reads back.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("tdp.app.col").versionName = "2.1";
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone (X)/2");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("tdp.app.col", DeviceInformation.getApplicationBundleName());
        assertEquals(app().getString(tdp.app.col.R.string.stz_app_name), DeviceInformation.getApplicationName());
        assertEquals("2.1", DeviceInformation.getApplicationVersion());
        // The compatible literal is the model unchanged.
        assertEquals("Phone (X)/2", DeviceInformation.getCLCompatibleDeviceLiteral());
        // "g_" + manufacturer + "_" + model, with "(", ")" and "/" each turned into "-" and the
        // space kept: "Phone (X)/2" → "Phone -X--2".
        assertEquals("g_Acme_Phone -X--2", DeviceInformation.getDeviceLiteral());
        assertEquals(0, AppContext.productType);
        assertEquals("Android." + System.getProperty("os.name") + "/" + Build.VERSION.RELEASE, DeviceInformation.getOSLiteral());
        assertEquals("a1b2c3d4", DeviceInformation.getUniqueDeviceID());

        TelephonyManager tm = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        // With no subscriber ID set, the result is an empty string, not null.
        assertEquals("", DeviceInformation.getUniqueSubscriberID()); // no SIM
        shadowOf(tm).setSubscriberId("208011234567890");
        assertEquals("208011234567890", DeviceInformation.getUniqueSubscriberID());

        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkOperator("20801");
        shadowOf(tm).setNetworkOperatorName("Orange F");
        shadowOf(tm).setSimOperator("20810");
        shadowOf(tm).setSimOperatorName("SFR");
        shadowOf(tm).setIsNetworkRoaming(true);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 56789);
        shadowOf(tm).setCellLocation(cell);
        // LTE maps to 6.
        assertEquals(6, DeviceStatus.getNetworkType());
        // "20801" splits into MCC 208 (the first three digits) and MNC 1 (the rest), followed by
        // LAC and cell ID; the first slot is a status, 0 here.
        assertArrayEquals(new int[]{0, 208, 1, 1234, 56789}, DeviceStatus.getCellularMCC_MNC_LAC_CELLID());
        // "20810" gives MNC 10.
        assertArrayEquals(new int[]{0, 208, 10}, DeviceStatus.getOperatorMCC_MNC());
        assertEquals("Orange F", DeviceStatus.getCellularName());
        assertEquals("SFR", DeviceStatus.getOperatorName());
        assertEquals(1, DeviceStatus.getCellularRoamingStatus());
        shadowOf(tm).setNetworkOperator("2080A");
        // A non-digit in the operator code sets the status slot to 7.
        assertEquals(7, DeviceStatus.getCellularMCC_MNC_LAC_CELLID()[0]);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setSSID("HomeNet"); // Android gives it quoted
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.20", DeviceStatus.getWifiIP());
        // Returned without quotes.
        assertEquals("HomeNet", DeviceStatus.getWifiSSID());
        // A Wi-Fi connection changes the network type from 6 to 3.
        assertEquals(3, DeviceStatus.getNetworkType());

        // with no Wi-Fi service, the cellular address is found as before
        String cellular = DeviceStatus.getCellularIP();
        ((ShadowContextImpl) Shadow.extract(app().getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        // Without the Wi-Fi service there is no Wi-Fi address.
        assertNull(DeviceStatus.getWifiIP());
        assertEquals(cellular, DeviceStatus.getCellularIP());
    }
}
