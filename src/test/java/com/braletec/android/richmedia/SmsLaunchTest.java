package com.braletec.android.richmedia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Data SMS carrying scripted launches, received while the app does not run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class SmsLaunchTest {

    /** A GSM SMS-DELIVER PDU to port 16384 with a UCS-2 body, as a data SMS arrives. */
    static byte[] pdu(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x44, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x08,
                0x52, 0x10, 0x12, 0x00, 0x00, 0x00, 0x00, (byte) (7 + body.length), 0x06, 0x05, 0x04, 0x40, 0x00, 0x00, 0x00};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    static void receive(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(parts[i]);
        // Android adds the data sms://localhost:16384, but Robolectric registers manifest
        // receivers by action only, so a broadcast with data would reach none
        Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        AppHarness.idle();
    }

    @Test
    public void dataSmsQueuesAndStartsTheEntryPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");  // as the system, the sender
        // a launch kept from an earlier run
        ScriptedLaunchTest.prefs().edit().putInt("PREFKEY_SL_ARRAY_LENGTH", 1)
                .putString("PREFKEY_SL_ARRAY0", "stz;0;A0;;Old;;n0").commit();

        receive("stz;3;A1;;Go", ";;n1");  // two parts joined: queued, the service started
        assertEquals(RichMediaService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        receive("stz;4;A2;;;;n2");  // queued, the activity started
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RichMedia.class.getName(), started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        receive("stz;5;A0;;x");  // not well formed: not queued
        receive("other;6;A2;;x;;y");  // not a scripted launch
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        ScriptedLaunchTest.assertQueued("stz;0;A0;;Old;;n0", "stz;3;A1;;Go;;n1", "stz;4;A2;;;;n2");

        // the app starts: the engine parses the head of the queue once constructed
        AppHarness.startApp();
        assertEquals(asList("parseScriptedLaunch(stz;0;A0;;Old;;n0, stz)", "executeScriptedLaunch(false)"),
                ScriptedLaunchTest.launchCalls());
    }
}
