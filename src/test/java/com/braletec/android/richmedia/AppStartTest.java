/*
 * Drives the main activity through its lifecycle by hand under Robolectric and checks state
 * between steps. After create only, the splash is up and the engine handle is still 0. After
 * start, resume and visible, it polls the main looper until the engine runs, the splash is gone
 * and a frame was requested. A Back key press must then finish the activity and stop the engine.
 * The private splash field is read by reflection.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from the launcher intent, with the stand-in native engine
 * (libRMEngineSDK.so from stubs/), and presses Back. It prints what it sees: README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsRunsFramesHidesSplashAndBackFinishes() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("tdp.app.col");
        // Resolves the launcher intent through the package manager first, proving the manifest
        // names this activity as the entry point before the test builds it directly.
        assertEquals(RichMedia.class.getName(), org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        launch.setClassName("tdp.app.col", RichMedia.class.getName());

        // Only create runs here, so the state before start can be checked before the engine thread
        // exists.
        ActivityController<RichMedia> controller = Robolectric.buildActivity(RichMedia.class, launch).create();
        RichMedia activity = controller.get();
        EngineHost host = AppContext.engineHost;
        assertNotNull(host);
        assertNotNull(activity.findViewById(tdp.app.col.R.id.mainLayout));
        boolean splashShown = splashShowing(activity);
        System.out.println("start: splash shown=" + splashShown + ", engine handle=" + host.engineHandle);
        assertTrue(splashShown);
        assertEquals(0, host.engineHandle);
        controller.start().resume().visible();

        // the first layout of OverlayView starts the engine thread; the main looper handles its frames
        waitFor(() -> host.isRunning() && AppContext.splashDismissed && !splashShowing(activity));
        System.out.println("start: engine handle=" + host.engineHandle + ", frames refreshed="
                + AppContext.renderRequested + ", splash shown=" + splashShowing(activity));
        // A non-zero handle shows the engine was created once its thread ran.
        assertNotEquals(0, host.engineHandle);
        assertTrue(AppContext.renderRequested);
        assertNotNull(AppContext.strings);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key press does not finish the activity synchronously, so the looper is pumped until
        // it does.
        waitFor(activity::isFinishing);
        System.out.println("back: engine running=" + host.isRunning() + ", activity finishing=" + activity.isFinishing());
        assertFalse(host.isRunning());
    }

    static boolean splashShowing(RichMedia activity) throws Exception {
        java.lang.reflect.Field f = RichMedia.class.getDeclaredField("splashScreen");
        f.setAccessible(true);
        return f.get(activity) != null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    static void waitFor(Condition condition) throws Exception {
        // Ten-second deadline; each pass runs queued main-looper work, then sleeps 10 ms so the
        // engine thread can post more.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
