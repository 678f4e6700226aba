/*
 * Tests the FINGERPRINT authenticate command. authenticate sets the permission, hardware,
 * enrollment and secure-lock state through shadows, then sends the command. If no reply arrives at
 * once, it expects the device-credential screen, started with request code 7 and the message as
 * its description, and returns the given result. Replies carry the cookie, the callback name and a
 * JSON errorMsg. A second test removes the fingerprint service before the app starts.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.assertEquals;
import static com.braletec.android.richmedia.ShadowRMEInterface.nextReply;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.braletec.android.rmenginesdk.RMEInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** FINGERPRINT authenticate: the device-credential screen and its result, and the refusals before it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class FingerprintPluginTest {

    private RichMedia activity;

    /**
     * The four flags set the conditions checked before the screen opens; result is used only when
     * the screen is actually started.
     */
    private String authenticate(int cookie, boolean permission, boolean hardware, boolean enrolled, boolean secure, int result)
            throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (permission) app.grantPermissions(Manifest.permission.USE_FINGERPRINT);
        else app.denyPermissions(Manifest.permission.USE_FINGERPRINT);
        // Shadow.extract gives the Robolectric shadow of the FingerprintManager, whose hardware
        // and enrollment answers the plugin reads.
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(hardware);
        fingerprints.setHasEnrolledFingerprints(enrolled);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);

        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("FINGERPRINT", cookie, "authenticate",
                "{\"message\":\"Confirm it\",\"onSuccess\":\"ok\",\"onError\":\"err\"}"));
        // When a condition fails, the plugin replies at once and starts nothing, so the screen
        // step is skipped.
        if (ShadowRMEInterface.replies.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(7, started.requestCode);
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.getAction());
            assertEquals("Confirm it", started.intent.getCharSequenceExtra(KeyguardManager.EXTRA_DESCRIPTION).toString());
            // Only the result code is passed back; the data intent is null.
            shadowOf(activity).receiveResult(started.intent, result, null);
        }
        return nextReply();
    }

    @Test
    public void authenticatesThroughDeviceCredentialScreenOrRefuses() throws Exception {
        activity = AppHarness.startApp().get();
        // All conditions met: RESULT_OK gives "ok null" and RESULT_CANCELED gives
        // AuthenticationFailed.
        assertEquals("3 ok null", authenticate(3, true, true, true, true, Activity.RESULT_OK));
        assertEquals("4 err {\"errorMsg\":\"AuthenticationFailed\"}", authenticate(4, true, true, true, true, Activity.RESULT_CANCELED));
        // A missing permission gives AccessDenied, missing hardware gives NotSupported, and both
        // no enrolled fingerprint and an insecure device give NotConfigured.
        assertEquals("5 err {\"errorMsg\":\"AccessDenied\"}", authenticate(5, false, true, true, true, 0));
        assertEquals("6 err {\"errorMsg\":\"NotSupported\"}", authenticate(6, true, false, true, true, 0));
        assertEquals("7 err {\"errorMsg\":\"NotConfigured\"}", authenticate(7, true, true, false, true, 0));
        assertEquals("8 err {\"errorMsg\":\"NotConfigured\"}", authenticate(8, true, true, true, false, 0));
    }

    @Test
    public void noFingerprintServiceIsNotSupported() throws Exception {
        // Made unavailable before startApp; with permission granted, the reply is still
        // NotSupported.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        activity = AppHarness.startApp().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("FINGERPRINT", 9, "authenticate", "{\"onError\":\"err\"}"));
        assertEquals("9 err {\"errorMsg\":\"NotSupported\"}", nextReply());
    }
}
