/*
 * Exercises the SNSRegister and SNSGetNotificationTypes engine commands against a shadowed Play
 * services check. The first test registers, checks the token text and the default notification
 * channel, and asks for the types. It then triggers a token refresh and shows a second command
 * refused while a registration is still pending. It ends with errors for missing Play services and
 * an old SDK level. The second test checks the channel's importance when the types leave out the A
 * letter. Both tests share the static status and AppContext.sdkVersion, so the second sets status
 * back to SUCCESS before use.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.rmenginesdk.RMEInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Push registration through the engine's SNS commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, SnsRegistrationTest.ShadowPlayServices.class})
public class SnsRegistrationTest {

    /** Play services as the host has them. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Static and shared by both tests; the first leaves it at a failure code, which is why the
         * second sets it again.
         */
        static int status = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    static void command(String command) throws Exception {
        // Runs the command on the engine thread, as engine events arrive.
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(4, null, command, 0));
    }

    static void assertError(String node, String code) throws Exception {
        // Errors start the onError node and write the code into a node whose name is the error
        // node plus "Code", as the commands below name them.
        AppHarness.waitFor(() -> ShadowRMEInterface.called("startNode(" + node + ")"));
        assertEquals(code, ShadowRMEInterface.text(node + "Code"));
    }

    @Test
    public void registerWritesTheTokenCreatesTheChannelAndReportsErrors() throws Exception {
        AppHarness.startApp();
        command("SNSRegister?types=AS&token=tok&onSuccess=ok&onError=err&errorCode=errCode");
        AppHarness.waitFor(() -> ShadowRMEInterface.called("startNode(ok)"));
        // The token node gets the same token the Firebase instance returns in this environment.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowRMEInterface.text("tok"));
        NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("default");
        // The channel is created during registration with no badge, a sound and no vibration.
        assertFalse(channel.canShowBadge());
        assertNotNull(channel.getSound());
        assertFalse(channel.shouldVibrate());

        command("SNSGetNotificationTypes?types=kinds&onSuccess=got");
        assertTrue(ShadowRMEInterface.called("startNode(got)"));
        // Answers with the types given at the last registration, AS.
        assertEquals("AS", ShadowRMEInterface.text("kinds"));

        // a token refresh from Firebase fetches the same token
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage("tdp.app.col");
        assertEquals(RichMediaFirebaseInstanceIDService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // Nothing is asserted after this, so the step only shows that the refresh service starts
        // without throwing.
        Robolectric.buildService(RichMediaFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);

        // a command while a registration is pending (on the UI thread, so the token is not yet in)
        ShadowRMEInterface.reset();
        // Sent directly on the UI thread rather than through command, so the registration has not
        // finished when the second command arrives.
        RMEInterface.onRMEngineEvent(4, null, "SNSRegister?types=V&token=tok2&onSuccess=ok2&onError=e0&errorCode=e0Code", 0);
        RMEInterface.onRMEngineEvent(4, null, "SNSGetNotificationTypes?types=k&onSuccess=got&onError=busy&errorCode=busyCode", 0);
        // The command arriving during the pending registration fails with InvalidState, while the
        // registration still completes below.
        assertError("busy", "InvalidState");
        AppHarness.waitFor(() -> ShadowRMEInterface.called("startNode(ok2)"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowRMEInterface.text("tok2"));

        // A status other than SUCCESS makes registration fail with NotAvailable.
        ShadowPlayServices.status = 9;
        command("SNSRegister?types=A&token=t&onSuccess=ok3&onError=e1&errorCode=e1Code");
        assertError("e1", "NotAvailable");
        // A low SDK level makes registration fail with NotSupported, even when checked after the
        // Play services failure.
        AppContext.sdkVersion = 7;
        command("SNSRegister?types=A&token=t&onSuccess=ok3&onError=e2&errorCode=e2Code");
        assertError("e2", "NotSupported");
        // Neither failing registration started the success node.
        assertFalse(ShadowRMEInterface.called("startNode(ok3)"));
        // Restored so later code in this run sees the real SDK level.
        AppContext.sdkVersion = android.os.Build.VERSION.SDK_INT;
    }

    @Test
    public void channelIsHighPriorityOnlyForAlerts() throws Exception {
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        AppHarness.startApp();
        command("SNSRegister?types=S&token=tok&onSuccess=ok&onError=err&errorCode=errCode");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        AppHarness.waitFor(() -> manager.getNotificationChannel("default") != null);
        // With types S alone, the channel gets IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default").getImportance());
    }
}
