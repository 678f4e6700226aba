/*
 * Checks RichMediaApplication's plugin registry and dispatch. At startup exactly four plugins are
 * registered, and each is enabled as a web feature. Web commands are routed by plugin name, and
 * replies are prefixed with the engine handle and the cookie. A spy plugin added after startup
 * records the pause, resume, activity-ready, activity-result and destroy calls, in the order they
 * must arrive.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;

import com.braletec.android.plugin.*;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The plugins' registry and dispatch: web commands and replies, activity results and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class PluginDispatcherTest {

    @Test
    public void pluginsRegisteredEnabledAndCommandsResultsLifecycleDispatched() throws Exception {
        ActivityController<RichMedia> app = AppHarness.startApp();
        assertEquals(new HashSet<>(Arrays.asList("CAMERA", "FILEPICKER", "FINGERPRINT", "INAPPBROWSER")),
                RichMediaApplication.getPlugins().keySet());
        for (String name : RichMediaApplication.getPlugins().keySet()) {
            assertTrue(name, ShadowRMEInterface.called("enableWebFeature(" + name + ")"));
        }

        // the first argument names the plugin; the reply carries the engine id and the cookie
        ShadowRMEInterface.replies.clear();
        // Both commands run in one engine-thread task; the unknown name "NONE" gets no reply, and
        // the unusable URL gets InvalidRequest.
        AppHarness.onEngineThread(() -> {
            RMEInterface.onWebCommand("NONE", 4, "open", "{\"onError\":\"e4\"}");
            RMEInterface.onWebCommand("INAPPBROWSER", 5, "open", "{\"url\":\"nowhere\",\"onError\":\"e5\"}");
        });
        assertEquals(Arrays.asList(AppContext.engineHost.engineHandle + ":5 e5 {\"errorMsg\":\"InvalidRequest\"}"),
                ShadowRMEInterface.replies);

        List<String> seen = new CopyOnWriteArrayList<>();
        // The spy reports itself as disabled yet is still expected to receive lifecycle calls and
        // results.
        RichMediaApplication.getPlugins().put("SPY", new PluginBase() {
            public String getName() { return "SPY"; }
            public boolean isEnabled() { return false; }
            public void onActivityResult(int code, int result, Intent data) { seen.add("result " + code); }
            public void onWebCommand(int cookie, String command, String json) { }
            public void onActivityReady(Activity activity) { seen.add("ready"); }
            public void onPause() { seen.add("pause"); }
            public void onResume() { seen.add("resume"); }
            public void destroy() { seen.add("destroy"); }
            public boolean initialize(PluginHost host) { return true; }
            public boolean handleCommand(Context c, Map<String, String> m, int cookie) { return false; }
        });
        app.pause().stop();
        app.restart().resume();
        // The request code 9 must reach the spy unchanged.
        app.get().onActivityResult(9, Activity.RESULT_OK, null);
        // Stopping the engine is what delivers destroy, the last entry expected.
        AppHarness.stopEngine();
        assertEquals(Arrays.asList("pause", "resume", "ready", "result 9", "destroy"), seen);
    }
}
