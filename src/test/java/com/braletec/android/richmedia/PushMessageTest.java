/*
 * Checks how a push message is handled by the service that the manifest resolves for the Firebase
 * messaging action. The single test starts the app, registers a recording plugin, then pushes
 * three messages. With the app in front, the scripted launch runs at once and the data reaches the
 * plugins. In the background, a default launch is parsed and run disabled while a notification is
 * posted. With the stored alert choice turned off, the new notification carries no text. The
 * static dispatched list is shared by the plugin and the assertions and is never cleared, so its
 * counts build up across the steps.
 */
package com.braletec.android.richmedia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotification;

/** Push messages delivered to RichMediaFirebaseMessagingService as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class PushMessageTest {
    /**
     * Filled by RecordingPlugin.handleCommand with each map it gets. It is static so the plugin
     * instance and the assertions see one list, and since nothing clears it every count below is
     * cumulative.
     */
    static final List<Map<String, String>> dispatched = new ArrayList<>();

    /** A plugin that takes every message dispatched to the plugins. */
    static class RecordingPlugin extends PluginBase {
        public String getName() { return "RECORDING"; }
        public boolean isEnabled() { return true; }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        public void onWebCommand(int cookie, String command, String params) { }
        public void onActivityReady(Activity activity) { }
        public void onPause() { }
        public void onResume() { }
        public void destroy() { }
        public boolean initialize(PluginHost host) { return true; }
        /**
         * Records the map itself, not a copy, and returns true so the message counts as handled.
         */
        public boolean handleCommand(Context context, Map<String, String> map, int cookie) {
            dispatched.add(map);
            return true;
        }
    }

    /** Starts the service the manifest names for a push, with the message data as extras. */
    static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("tdp.app.col");
        // The arguments are read as key/value pairs, so push("alert", "Hi") gives one extra
        // alert=Hi. An odd count throws ArrayIndexOutOfBoundsException when it reads past the last
        // key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Resolving the intent first proves the manifest maps this action and package to the
        // service, so the service built next is the one Android would start.
        assertEquals(RichMediaFirebaseMessagingService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(RichMediaFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushHandsOnTheLaunchPostsTheNotificationOrDispatchesToPlugins() throws Exception {
        ActivityController<RichMedia> app = AppHarness.startApp();
        // Put in after startup, under the key RECORDING, so it is present when a push dispatches
        // to the plugins.
        RichMediaApplication.getPlugins().put("RECORDING", new RecordingPlugin());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        String sl = "stz;7;A0;;Hello;;node";

        // app in front: the launch runs at once, the message goes to the plugins
        ShadowRMEInterface.reset();
        push("sl", sl, "alert", "Hi");
        assertEquals(asList("parseScriptedLaunch(" + sl + ", stz)", "executeScriptedLaunch(true)"),
                ScriptedLaunchTest.launchCalls());
        // The app is in front, so no notification was posted.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, dispatched.size());
        assertEquals("Hi", dispatched.get(0).get("alert"));

        // app in the background, no launch given: the default one is disabled, the notification posted
        app.pause().stop();
        ShadowRMEInterface.reset();
        push("alert", "Hello", "badge", "3");
        // Without an sl extra a default launch string is parsed, and it is executed with false
        // because the activity is now stopped.
        assertEquals(asList("parseScriptedLaunch(stz;0;A0;;;;;, stz)", "executeScriptedLaunch(false)"),
                ScriptedLaunchTest.launchCalls());
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("default", n.getChannelId());
        ShadowNotification shadow = shadowOf(n);
        assertEquals("RichMedia", shadow.getContentTitle());
        assertEquals("Hello", shadow.getContentText());
        // tapping opens the app; Android 12+ refuses a PendingIntent without mutability (targetSdk 34)
        assertEquals(RichMedia.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        // Still 1, because the background message became a notification and did not reach the
        // plugins.
        assertEquals(1, dispatched.size());

        // the stored choices leave the alert out
        ScriptedLaunchTest.prefs().edit().putBoolean("FCM_A", false).commit();
        push("alert", "Again");
        assertEquals(2, shadowOf(nm).size());
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            // Only the new notification is checked; n, from the step before, keeps its text.
            if (each != n) assertNull(shadowOf(each).getContentText());
        }
    }
}
