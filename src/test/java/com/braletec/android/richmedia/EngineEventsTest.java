/*
 * Sends engine events 7, 11, 12, 14 and 10 into one started RichMedia activity and checks what the
 * host does on the Android side through Robolectric shadows. The helpers event and command make
 * every call on the engine thread, as the class comment requires. The steps share one activity, so
 * their order matters. The language is switched before error 7 so the notice text is French. The
 * wake lock is checked only after a return to the foreground. Event 10 comes last because it stops
 * the engine and finishes the activity.
 */
package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.android.rmenginesdk.RMEInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import tdp.app.col.R;

/** Engine events 7, 10, 11, 12 and 14, sent from the engine's thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class EngineEventsTest {

    /**
     * Runs RMEInterface.onRMEngineEvent through AppHarness.onEngineThread; type selects the
     * handler and data, text and arg carry its payload.
     */
    static void event(int type, Object data, String text, int arg) throws Exception {
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(type, data, text, arg));
    }

    /**
     * A command is event type 4 with only the text set, in a query form such as
     * setLanguage?code=fr-FR.
     */
    static void command(String text) throws Exception {
        event(4, null, text, 0);
    }

    @Test
    public void errorUrlScreenOnPasswordAndShutdown() throws Exception {
        // The controller is kept so the test can drive the pause, stop, restart and resume cycle
        // for event 12.
        ActivityController<RichMedia> controller = AppHarness.startApp();
        RichMedia activity = controller.get();

        // 7: the error notice in the loaded language
        command("setLanguage?code=fr-FR");
        // the engine's view holds the focus (without it the activity just finishes)
        shadowOf(activity).setCurrentFocus(((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(1));
        // arg 12 is the error code; the notice starts for result and, after the earlier
        // setLanguage, reads "Erreur réseau (12).".
        event(7, null, null, 12);
        Intent notice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ErrorNotifier.class.getName(), notice.getComponent().getClassName());
        // Builds the notice screen from the captured intent so the check reads the text as
        // displayed, not just an extra.
        ErrorNotifier notifier = Robolectric.buildActivity(ErrorNotifier.class, notice).create().get();
        assertEquals("Erreur r\u00e9seau (12).", ((TextView) notifier.findViewById(R.id.text)).getText().toString());
        // Code 6 gets its own fixed message, checked here through the "message" extra only.
        event(7, null, null, 6);
        assertEquals("Application compromise.", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("message"));

        // 11: the URL opens in a viewer
        event(11, null, "https://example.com/page", 0);
        // The viewer is started plainly, not for result, so it is read with
        // getNextStartedActivity.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        // 12: kept on once the host has a wake lock, which a return to the foreground makes
        event(12, null, null, 1);
        controller.pause().stop();
        controller.restart().resume();
        // Drains queued tasks so the lock taken on resume exists before it is checked.
        AppHarness.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // arg 0 releases the same lock.
        event(12, null, null, 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 14: the password dialog answers through setUserPassword, null when cancelled
        event(14, new Object[]{"Title", "Message", "Footer", "Go", "Stop", true, 77L}, null, 0);
        // The last data element, 77, comes back as the second argument of setUserPassword.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.getCurrentFocus()).setText("1234");
        // The positive button sends the typed text; the reply arrives asynchronously, hence
        // waitFor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> called("setUserPassword(1234, 77)"));
        // A dialog with every text null and the flag false still shows; the negative button
        // answers null for id 78.
        event(14, new Object[]{null, null, null, null, null, false, 78L}, null, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> called("setUserPassword(null, 78)"));

        // 10: the engine shuts down and the activity finishes
        EngineHost host = AppContext.engineHost;
        event(10, null, null, 0);
        // Waits for both conditions together, because the shutdown finishes off the test thread.
        AppHarness.waitFor(() -> !host.isRunning() && activity.isFinishing());
        // Exactly one destroy call is expected for a single shutdown.
        assertEquals(1, ShadowRMEInterface.callsStartingWith("destroy(").size());
    }
}
