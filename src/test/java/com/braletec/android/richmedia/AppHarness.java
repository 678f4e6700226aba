package com.braletec.android.richmedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app from its launcher activity and runs work as the engine would. */
public class AppHarness {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public interface EngineCall {
        void run() throws Exception;
    }

    /** Launches RichMedia and waits until the engine runs frames with the splash gone. */
    public static ActivityController<RichMedia> startApp() throws Exception {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<RichMedia> startApp(Intent intent) throws Exception {
        stopEngine();
        ShadowRMEInterface.reset();
        AppContext.splashDismissed = false;
        intent.setClassName("tdp.app.col", RichMedia.class.getName());
        ActivityController<RichMedia> controller = Robolectric.buildActivity(RichMedia.class, intent).setup();
        waitFor(() -> AppContext.engineHost.isRunning() && AppContext.splashDismissed);
        return controller;
    }

    /** Shuts down an engine that an earlier test of the same class left running. */
    public static void stopEngine() throws Exception {
        EngineHost host = AppContext.engineHost;
        if (host != null && host.isRunning()) {
            host.shutdownEngine();
            java.lang.reflect.Field pending = EngineHost.class.getDeclaredField("shutdownPending");
            pending.setAccessible(true);
            // message 1 clears the flag once the engine is destroyed
            waitFor(() -> !host.isRunning() && !pending.getBoolean(null));
        }
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the call on a thread of its own, as the engine calls in, while the UI thread runs. */
    public static void onEngineThread(EngineCall call) throws Exception {
        final Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        waitFor(() -> !t.isAlive());
        idle();
        if (failure[0] != null) throw failure[0];
    }
}
