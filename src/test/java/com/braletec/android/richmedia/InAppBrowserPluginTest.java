/*
 * Drives INAPPBROWSER open and close commands. command sends one web command and keeps both the
 * activity started for result and the reply. The open test builds InAppBrowserActivity from the
 * captured intent, takes its WebView and WebViewClient, and calls the client directly. It checks
 * that navigation and errors reach the engine, that the URL filter blocks other hosts, and that
 * the client survives recreation. Leaving the browser must produce onClose. A second browser is
 * then closed by the close command.
 */
package com.braletec.android.richmedia;

import static org.junit.Assert.*;
import static com.braletec.android.richmedia.ShadowRMEInterface.nextReply;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.net.http.*;
import android.view.ViewGroup;
import android.webkit.*;

import com.braletec.android.plugin.inappbrowser.InAppBrowserActivity;
import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** INAPPBROWSER open/close: the browser screen, its page events, and onClose when it closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class InAppBrowserPluginTest {

    private RichMedia activity;
    private IntentForResult started;

    /**
     * started is overwritten on every call; it is null when the command starts no activity, as for
     * close.
     */
    private String command(int cookie, String name, String json) throws Exception {
        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("INAPPBROWSER", cookie, name, json));
        started = shadowOf(activity).getNextStartedActivityForResult();
        return nextReply();
    }

    /**
     * A minimal main-frame GET with a gesture and no headers, fed straight to the client's
     * callbacks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    @SuppressWarnings("deprecation")
    public void opensReportsPageEventsAndClosesWithOnClose() throws Exception {
        activity = AppHarness.startApp().get();
        UrlFilter.setAllowedUrls(new String[] {"https://example.com"});
        UrlFilter.enable(true);
        String open = "{\"url\":\"https://example.com/start\",\"title\":\"Shop\",\"onSuccess\":\"ok\",\"onEvent\":\"ev\",\"onClose\":\"closed\"}";

        // open replies onSuccess with a null payload immediately and starts the browser with
        // request code 6.
        assertEquals("8 ok null", command(8, "open", open));
        assertEquals(6, started.requestCode);
        ActivityController<InAppBrowserActivity> shown = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup();
        InAppBrowserActivity browser = shown.get();
        // The WebView sits at child 0 of child 0 of the content view.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://example.com/start", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // navigation is reported, not blocked; requests outside the allowed URLs get a 403
        ShadowRMEInterface.webCallbacks.clear();
        // false lets the WebView load the page; the navigation goes out as a web callback of
        // cookie 8, name "ev", key "url" and the new URL.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://example.com/next")));
        Object[] event = ShadowRMEInterface.webCallbacks.get(0);
        assertEquals(Arrays.asList(8, "ev", "url", "https://example.com/next"),
                Arrays.asList(event[0], event[1], ((String[]) event[2])[0], ((Object[]) event[3])[0]));
        // A host outside the allowed URLs gets a 403 response, while an allowed URL gets null so
        // the WebView loads it normally.
        assertEquals(403, client.shouldInterceptRequest(page, request("https://other.org/x.js")).getStatusCode());
        assertNull(client.shouldInterceptRequest(page, request("https://example.com/x.js")));

        // A host-lookup error is reported through onEvent as ConnectionError, with the description
        // attached.
        client.onReceivedError(page, request("https://example.com/next"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        assertEquals("8 ev {\"errorMsg\":\"ConnectionError\",\"description\":\"no host\"}", nextReply());
        // a certificate the store does not hold
        List<String> handled = new ArrayList<>();
        // The handler records which method the client calls; only cancel is expected, alongside an
        // SSLError event.
        client.onReceivedSslError(page, new SslErrorHandler() {
            @Override public void proceed() { handled.add("proceed"); }
            @Override public void cancel() { handled.add("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("example.com", "Nobody", "20240101000000Z", "20990101000000Z"), "https://example.com/"));
        assertTrue(nextReply().startsWith("8 ev {\"errorMsg\":\"SSLError\""));
        assertEquals(Arrays.asList("cancel"), handled);

        // a rotation recreates the screen with the same client and settings
        browser = shown.recreate().get();
        page = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertSame(client, shadowOf(page).getWebViewClient());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // the user leaves the browser
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        // The browser's result code is passed to the host activity by hand, which fires the
        // onClose callback "closed".
        shadowOf(activity).receiveResult(started.intent, shadowOf(browser).getResultCode(), null);
        assertEquals("8 closed null", nextReply());

        // the page closes it
        assertEquals("10 ok null", command(10, "open", open));
        Activity second = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
        // close answers with its own onSuccess, and the open browser then finishes asynchronously,
        // hence waitFor.
        assertEquals("11 shut null", command(11, "close", "{\"onSuccess\":\"shut\"}"));
        AppHarness.waitFor(second::isFinishing);
    }
}
