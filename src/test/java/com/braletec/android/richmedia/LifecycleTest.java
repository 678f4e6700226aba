package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.EngineEventsTest.command;
import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.braletec.android.rmengineport.mobileextension.ListBrowser;
import com.braletec.android.rmengineport.mobileextension.SocialShare;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The application's lifecycle callbacks pause and resume the engine; activity results reach their owners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class LifecycleTest {

    @Test
    public void backgroundForegroundAndActivityResults() throws Exception {
        ActivityController<RichMedia> controller = AppHarness.startApp();
        RichMedia activity = controller.get();

        // frozen by default: paused in the background, resumed in front
        controller.pause().stop();
        assertTrue(called("pause()"));
        controller.restart().resume();
        assertTrue(called("resume()"));
        // running: background mode instead
        command("EMCConfigureBgMode?mode=running&fps=10");
        controller.pause().stop();
        assertTrue(called("enterBackgroundMode()"));
        controller.restart().resume();
        assertTrue(called("leaveBackgroundMode()"));

        // list browser (request 2)
        int[] chosen = new int[2];
        ListBrowser.showBrowser("Pick", new int[]{1, 2}, new String[]{"a", "b"}, new int[]{0},
                (action, item) -> { chosen[0] = action; chosen[1] = item; });
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK,
                new Intent().putExtra("selectedAction", 3).putExtra("selectedItem", 2));
        assertEquals(3, chosen[0]);
        assertEquals(2, chosen[1]);

        // social share (request 3): the engine's next poll consumes the outcome
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null);
        Method poll = SocialShare.class.getDeclaredMethod("runOnRMEThread");
        poll.setAccessible(true);
        assertEquals(1, poll.invoke(null));

        // a plugin: the file picker's cancelled pick answers its web command
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("FILEPICKER", 9, "pick", "{\"onCancel\":\"pc\"}"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(called("callWebCommandCallback(9, pc)"));
    }

    @Test
    public void closedBeforeItsEngineRanThenStartedAgain() throws Exception {
        // destroyed before its first layout, so its engine thread never ran; the next engine
        // must not wait for that one's shutdown
        AppHarness.stopEngine();
        Robolectric.buildActivity(RichMedia.class).create().destroy();
        java.lang.reflect.Field pending = EngineHost.class.getDeclaredField("shutdownPending");
        pending.setAccessible(true);
        assertFalse(pending.getBoolean(null));
        AppHarness.startApp();
    }
}
