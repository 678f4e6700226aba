package com.braletec.android.richmedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.braletec.android.rmenginesdk.RMEInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The engine's scanBarCode command when the app holds no scan activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class BarcodeScannerTest {

    @Test
    public void aFailedLaunchLeavesNoScanInProgress() throws Exception {
        AppHarness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // unresolved activities throw, as on Android
        String scan = "scanBarCode?onSuccess=ok&onFailure=busy&onUnsupported=unsupported";
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(4, null, scan, 0));
        AppHarness.onEngineThread(() -> RMEInterface.onRMEngineEvent(4, null, scan, 0));
        assertEquals(2, ShadowRMEInterface.callsStartingWith("startNode(unsupported)").size());
        assertEquals(0, ShadowRMEInterface.callsStartingWith("startNode(busy)").size());
    }
}
