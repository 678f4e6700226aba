package com.braletec.android.richmedia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Scripted launches from a VIEW intent on RichMedia and from PushNotifSimulation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class ScriptedLaunchTest {
    static final String SL = "stz;1;A0;;Hello;;node";
    static final String SL2 = "stz;2;A1;;Bye now;;other";

    static Intent view(String prefix, String launch) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + Uri.encode(launch)));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The engine's scripted-launch calls, in order. */
    static List<String> launchCalls() {
        List<String> found = new ArrayList<>();
        synchronized (ShadowRMEInterface.calls) {
            for (String c : ShadowRMEInterface.calls) if (c.contains("ScriptedLaunch")) found.add(c);
        }
        return found;
    }

    static void assertQueued(String... launches) {
        assertEquals(launches.length, prefs().getInt("PREFKEY_SL_ARRAY_LENGTH", -1));
        for (int i = 0; i < launches.length; i++) {
            assertEquals(launches[i], prefs().getString("PREFKEY_SL_ARRAY" + i, null));
        }
    }

    @Test
    public void viewIntentAndPushSimulationQueueExecuteAndDrain() throws Exception {
        // at start the engine is not running: queued, parsed once constructed, disabled on the
        // first frame while the splash is still up
        ActivityController<RichMedia> app = AppHarness.startApp(view("stzapp://open?sl=", SL));
        assertEquals(asList("parseScriptedLaunch(" + SL + ", stz)", "executeScriptedLaunch(false)"), launchCalls());
        assertQueued(SL);

        // the engine's script checks for it: executed and dropped
        ShadowRMEInterface.reset();
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(4, null, "SNSCheckNotification", 0));
        assertEquals(asList("parseScriptedLaunch(" + SL + ", stz)", "executeScriptedLaunch(true)",
                "destroyScriptedLaunch()"), launchCalls());
        assertQueued();

        // running and ready: executed at once, not queued
        ShadowRMEInterface.reset();
        PushNotifSimulation sim = Robolectric.buildActivity(PushNotifSimulation.class,
                view("stzapp://PNSimulation?sl=", SL2)).create().get();
        assertTrue(sim.isFinishing());
        assertEquals(asList("parseScriptedLaunch(" + SL2 + ", stz)", "executeScriptedLaunch(true)"), launchCalls());
        assertQueued();

        // a link while the app runs goes to the running activity (singleTask) and on to the engine
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), RichMedia.class), 0).launchMode);
        ShadowRMEInterface.reset();
        app.pause().newIntent(view("stzapp://open?sl=", SL)).resume();
        assertEquals(asList("parseScriptedLaunch(" + SL + ", stz)", "executeScriptedLaunch(true)"), launchCalls());
        assertQueued();

        // in the background: queued and disabled; the engine's answer 2 brings the app forward
        app.pause().stop();
        ShadowRMEInterface.reset();
        ShadowRMEInterface.scriptedLaunchResult = 2;
        Robolectric.buildActivity(PushNotifSimulation.class, view("stzapp://PNSimulation?sl=", SL2)).create();
        assertEquals(asList("parseScriptedLaunch(" + SL2 + ", stz)", "executeScriptedLaunch(false)"), launchCalls());
        assertQueued(SL2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RichMedia.class.getName(), started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // back in the foreground: the resume drains the queue
        ShadowRMEInterface.reset();
        app.restart().resume();
        AppHarness.idle();
        assertEquals(asList("parseScriptedLaunch(" + SL2 + ", stz)", "executeScriptedLaunch(true)",
                "destroyScriptedLaunch()"), launchCalls());
        assertQueued();
    }
}
