/*
 * Runs the engine from the background service, with no activity, and checks in one test what the
 * service sets up and that it tears the engine down. Once the engine runs, the test checks the
 * canvas size, asset reads, the font scale command and GPS start. It then checks that a refused
 * URL reaches the engine's error node and that another activity's stop and restart pause and
 * resume the engine. Last, it checks that destroying the service stops the engine and destroys its
 * handle.
 */
package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.EngineEventsTest.command;
import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static com.braletec.android.richmedia.ShadowRMEInterface.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.braletec.android.rmengineport.basics.AssetFile;
import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmengineport.mobileextension.gpslocation.GPSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The engine run from RichMediaService: no activity, an offscreen canvas, background mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class RichMediaServiceTest {

    @Test
    public void engineRunsInBackgroundFromTheService() throws Exception {
        ServiceController<RichMediaService> service = Robolectric.buildService(RichMediaService.class, new Intent()).create().startCommand(0, 1);
        EngineHost host = AppContext.engineHost;
        // The engine runs on its own thread, so the checks wait until it runs and the splash is
        // dismissed.
        AppHarness.waitFor(() -> host.isRunning() && AppContext.splashDismissed);
        assertNull(host.activity);
        assertTrue(called("enterBackgroundMode()"));
        assertEquals(-16777216, EngineHost.backgroundColor);
        assertEquals(EngineHost.screenWidth, AppContext.canvas.getWidth());
        assertEquals(EngineHost.screenHeight, AppContext.canvas.getHeight());

        // the service sets the app up as the activity does: assets, font scale and GPS answer
        byte[] b = new byte[20];
        // read returns the count of bytes read, so 20 means the buffer was filled from the asset.
        assertEquals(20, AssetFile.openFileS("/android_asset/data/hello.txt").read(b, 20));
        assertEquals("0123456789abcdefghij", new String(b));
        command("getFontScale?target=fs&onSuccess=fo");
        assertTrue(text("fs").equals("1.0") && called("startNode(fo)"));
        assertEquals(0, GPSManager.startGPS());

        // blocked URLs are still reported to the engine
        command("whitelisting?onError=we&errorCode=wc");
        // With an empty allowed list and filtering on, the test expects the URL to be refused and
        // the engine told through the onError node of the whitelisting command.
        UrlFilter.setAllowedUrls(new String[0]);
        UrlFilter.enable(true);
        UrlFilter.isUrlAllowed("http://blocked.example.com/");
        // The report arrives asynchronously, hence the wait; the 1 is the delay argument as the
        // startNodeAfter shadow records it.
        AppHarness.waitFor(() -> called("startNodeAfter(we, 1)"));

        // an activity of the app going to the background and back pauses and resumes the engine
        ActivityController<ErrorNotifier> other = Robolectric.buildActivity(ErrorNotifier.class).setup();
        other.pause().stop();
        assertTrue(called("pause()"));
        other.restart().resume();
        assertTrue(called("resume()"));

        service.destroy();
        // Waits for both the stop and the destroy call made with this engine's handle.
        AppHarness.waitFor(() -> !host.isRunning() && called("destroy(" + host.engineHandle + ")"));
    }
}
