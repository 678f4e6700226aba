/*
 * Drives StzWebViewsManager as the engine would, through static calls on the engine thread, and
 * checks the StzWebView it places in the main layout through Robolectric's WebView shadow. Each
 * web view has an engine id, used in the manager's calls, and an Android view id. Reports to the
 * engine carry the view id: engine id 1 with view id 101 reports "101,5,url". Two shadows play the
 * engine's part: one records every web view event and decides whether a link is claimed, the other
 * answers request hooks with a fixed page. createVisible resets the event list and the claim flag,
 * and tests that change the request hook or the host activity restore them in finally blocks.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.RichMedia;
import com.braletec.android.richmedia.ShadowRMEInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebSettings;

/** Web views that the engine creates in the main layout, and the events it gets back from them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, StzWebViewsManagerTest.ShadowWebViewEvent.class,
        StzWebViewsManagerTest.ShadowStzWebViewsManager.class})
public class StzWebViewsManagerTest {

    /** The engine's side of WebViewEvent: records each event; claims navigations while claim is set. */
    @Implements(WebViewEvent.class)
    public static class ShadowWebViewEvent {
        /**
         * Static and shared across tests; createVisible clears it before each view is made.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * What onWebViewEvent returns. The tests expect true to mean the engine has taken the
         * navigation, so no intent is started.
         */
        static boolean claim;

        @Implementation
        protected static boolean onWebViewEvent(int webViewId, int type, String param) {
            events.add(webViewId + "," + type + "," + param);
            return claim;
        }
    }

    /** The engine's request hook: answers a page for each request under its file root. */
    @Implements(StzWebViewsManager.class)
    public static class ShadowStzWebViewsManager {
        /**
         * Never cleared; only one test reads it, and it compares the whole list.
         */
        static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static Object handleRequest(int requestHookId, String url) {
            requests.add(requestHookId + "," + url);
            // Every request gets the same 200 text/html page, whatever the URL.
            return new StzWebViewsManager.RequestHookResponse("<p>ok</p>".getBytes(), "text/html", 200);
        }
    }

    private RichMedia activity;

    // Starts a fresh app, resets the shared shadow state, then creates and shows one web view. The
    // view is found by viewId, so createWebView must give it that id.
    private StzWebView createVisible(int id, int viewId) throws Exception {
        activity = AppHarness.startApp().get();
        ShadowWebViewEvent.events.clear();
        ShadowWebViewEvent.claim = false;
        AppHarness.onEngineThread(() -> {
            StzWebViewsManager.createWebView(id, viewId);
            StzWebViewsManager.setWebViewVisibility(id, true);
        });
        return (StzWebView) activity.findViewById(viewId);
    }

    @Test
    public void engineDrivesAWebViewInTheMainLayout() throws Exception {
        StzWebView wv = createVisible(1, 101);
        RelativeLayout main = activity.findViewById(AppContext.mainLayoutId);
        assertSame(main, wv.getParent());
        // The display box (10, 20, 300, 200) maps straight to the left and top margins, width and
        // height, with no offset.
        AppHarness.onEngineThread(() -> StzWebViewsManager.setWebViewDisplayBox(1, 10, 20, 300, 200));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wv.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});

        // openURL keeps an http URL as it is and reports it as event type 5 under view id 101.
        AppHarness.onEngineThread(() -> StzWebViewsManager.openURL(1, "http://localhost/a.html"));
        assertEquals("http://localhost/a.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("[101,5,http://localhost/a.html]", ShadowWebViewEvent.events.toString());
        AppHarness.onEngineThread(() -> StzWebViewsManager.openURL(1, "/sdcard/b.html"));
        assertEquals("file:///sdcard/b.html", shadowOf(wv).getLastLoadedUrl());
        // loadHTML is expected to go through loadDataWithBaseURL, and executeJavaScript through
        // evaluateJavascript.
        AppHarness.onEngineThread(() -> {
            StzWebViewsManager.loadHTML(1, "<p>hi</p>");
            StzWebViewsManager.executeJavaScript(1, "f()");
        });
        assertEquals("<p>hi</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        assertEquals("f()", shadowOf(wv).getLastEvaluatedJavascript());

        // Two history entries give the view a page to go back to, so canGoBack must return true.
        shadowOf(wv).pushEntryToHistory("http://localhost/a.html");
        shadowOf(wv).pushEntryToHistory("http://localhost/c.html");
        boolean[] back = new boolean[1];
        // The result goes into an array because a lambda cannot assign a local variable.
        AppHarness.onEngineThread(() -> back[0] = StzWebViewsManager.canGoBack(1));
        assertTrue(back[0]);
        // goBack, goForward and reload must each reach the WebView exactly once.
        AppHarness.onEngineThread(() -> {
            StzWebViewsManager.goBack(1);
            StzWebViewsManager.goForward(1);
            StzWebViewsManager.reload(1);
            StzWebViewsManager.stop(1);
        });
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals(1, shadowOf(wv).getGoForwardInvocations());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        int[] cleared = new int[1];
        // clearCache is expected to return its second argument, 7 here, and to clear both the
        // cache and the history.
        AppHarness.onEngineThread(() -> cleared[0] = StzWebViewsManager.clearCache(1, 7));
        assertEquals(7, cleared[0]);
        assertTrue(shadowOf(wv).wasClearCacheCalled() && shadowOf(wv).wasClearHistoryCalled());

        // Hiding must remove the view from its parent.
        AppHarness.onEngineThread(() -> StzWebViewsManager.setWebViewVisibility(1, false));
        assertNull(wv.getParent());
        AppHarness.onEngineThread(() -> StzWebViewsManager.deleteWebView(1));
        assertTrue(shadowOf(wv).wasDestroyCalled());
        ShadowWebViewEvent.events.clear();
        // After deleteWebView destroys the view, callbacks that still arrive on its old client
        // must not reach the engine.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://localhost/a.html");
        assertTrue(ShadowWebViewEvent.events.isEmpty());
    }

    @Test
    public void pageEventsLinksAndRequestsGoToTheEngine() throws Exception {
        StzWebView wv = createVisible(2, 102);
        // Calling the manager's client directly simulates the page lifecycle without loading
        // anything.
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Expected types are 1 for page started, 3 for finished and 4 for an error; a finished
        // data: URL is reported as about:blank.
        client.onPageStarted(wv, "http://localhost/p", null);
        client.onPageFinished(wv, "http://localhost/p");
        client.onPageFinished(wv, "data:text/html,x");
        client.onReceivedError(wv, -2, "failed", "http://localhost/bad");
        assertEquals("[102,1,http://localhost/p, 102,3,http://localhost/p, 102,3,about:blank, 102,4,http://localhost/bad]",
                ShadowWebViewEvent.events.toString());

        ShadowActivity sa = shadowOf(activity);
        // While the engine claims links, tel: returns true and starts no activity.
        ShadowWebViewEvent.claim = true;
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:123"));
        assertNull(sa.getNextStartedActivity());
        ShadowWebViewEvent.claim = false;
        // An unclaimed http link is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://localhost/q"));
        // Unclaimed tel:, mailto: and sms: links are taken by the client and opened as intents.
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:123"));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:123", i.getAction() + " " + i.getData());
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:a@localhost"));
        i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@localhost", i.getAction() + " " + i.getData());
        // Worked example: sms:123,456?body=hi%20there becomes data sms:123;456, with commas turned
        // into semicolons, and the body query is decoded into the sms_body extra as "hi there".
        assertTrue(client.shouldOverrideUrlLoading(wv, "sms:123,456?body=hi%20there"));
        i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " sms:123;456 hi there", i.getAction() + " " + i.getData() + " " + i.getStringExtra("sms_body"));
        // Without a body query there is no sms_body extra.
        assertTrue(client.shouldOverrideUrlLoading(wv, "sms:789"));
        i = sa.getNextStartedActivity();
        assertEquals("sms:789 false", i.getData() + " " + i.hasExtra("sms_body"));

        AppHarness.onEngineThread(() -> StzWebViewsManager.setRequestHandlerInfo(9, "/root/"));
        try {
            WebResourceResponse r = client.shouldInterceptRequest(wv, "file:///index.html");
            assertEquals("[9,/root/index.html]", ShadowStzWebViewsManager.requests.toString());
            assertEquals("text/html", r.getMimeType());
            assertEquals("<p>ok</p>", new String(r.getData().readAllBytes()));
        } finally {
            // Cleared in finally so that a failed assertion does not leave the hook set for later
            // tests in the same process.
            StzWebViewsManager.setRequestHandlerInfo(0, "");
        }

        // a tablet with no dialer, messaging app or store
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity can handle an intent. Each URL must still be reported as handled, with the
        // failure neither escaping nor the WebView loading the URL.
        for (String url : new String[] {"tel:123", "sms:789", "market://details?id=a.b"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(wv, url));
        }
    }

    @Test
    public void javaScriptDialogsAnswerThePage() throws Exception {
        // the platform's WebView 40 needs the app's own dialogs
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 5.0) Chrome/40.0.0.0 Mobile Safari/537.36");
        StzWebView wv = createVisible(3, 103);
        // Its dialog handlers must return true, which tells the WebView that the app shows the
        // dialog and answers the result itself.
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The lambda runs when the dialog answers the result and copies getResult() out.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome.onJsAlert(wv, "http://localhost/p", "hello", alert));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(d).getMessage().toString());
        // The title must include the page's origin, and the message must be the script's text.
        assertTrue(shadowOf(d).getTitle().toString().contains("http://localhost"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(wv, "http://localhost/p", "sure?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        // Cancel must cancel the result rather than confirm it.
        assertTrue(shadowOf(confirm).wasCancelled());

        String[] answer = new String[1];
        // The receiver copies the prompt's string answer out when the dialog confirms it.
        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        assertTrue(chrome.onJsPrompt(wv, "http://localhost/p", "name?", "bob", prompt));
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's input field is looked up by the platform id named value, and it must start
        // with the page's default text.
        EditText field = d.findViewById(android.content.res.Resources.getSystem().getIdentifier("value", "id", "android"));
        assertEquals("bob", field.getText().toString());
        field.setText("alice");
        // OK returns the edited text, not the default.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals("alice", answer[0]);
    }

    @Test
    public void pauseResumeAndRemoveAll() throws Exception {
        StzWebView wv = createVisible(4, 104);
        // Called on the test thread, not through onEngineThread. pauseAll(false) must leave the
        // views running; only true pauses them.
        StzWebViewsManager.pauseAll(false);
        assertFalse(shadowOf(wv).wasOnPauseCalled());
        StzWebViewsManager.pauseAll(true);
        assertTrue(shadowOf(wv).wasOnPauseCalled());
        StzWebViewsManager.resumeAll();
        assertTrue(shadowOf(wv).wasOnResumeCalled());

        // under RichMediaService the host has no activity
        android.app.Activity a = AppContext.engineHost.activity;
        AppContext.engineHost.activity = null;
        try {
            // With no activity, both calls must return without throwing.
            StzWebViewsManager.pauseAll(true);
            StzWebViewsManager.resumeAll();
        } finally {
            AppContext.engineHost.activity = a;
        }

        StzWebViewsManager.removeAll();
        boolean[] back = {true};
        // After removeAll the manager no longer knows engine id 4, so canGoBack must answer false
        // even though the WebView itself could go back.
        shadowOf(wv).setCanGoBack(true);
        AppHarness.onEngineThread(() -> back[0] = StzWebViewsManager.canGoBack(4));
        assertFalse(back[0]);
    }

    @Test
    public void unknownViewIdIsIgnored() throws Exception {
        StzWebView wv = createVisible(5, 105);
        boolean[] back = {true};
        // Every call with an id that was never created must do nothing: no event, no load, and
        // view 105 stays attached to the main layout.
        AppHarness.onEngineThread(() -> {
            StzWebViewsManager.openURL(99, "http://localhost/x");
            StzWebViewsManager.loadHTML(99, "<p/>");
            StzWebViewsManager.executeJavaScript(99, "f()");
            StzWebViewsManager.goBack(99);
            StzWebViewsManager.goForward(99);
            StzWebViewsManager.reload(99);
            StzWebViewsManager.stop(99);
            StzWebViewsManager.setWebViewDisplayBox(99, 1, 2, 3, 4);
            StzWebViewsManager.setWebViewVisibility(99, true);
            StzWebViewsManager.deleteWebView(99);
            back[0] = StzWebViewsManager.canGoBack(99);
            // On an unknown id, clearCache returns 0 instead of echoing the count.
            assertEquals(0, StzWebViewsManager.clearCache(99, 7));
        });
        assertFalse(back[0]);
        assertTrue(ShadowWebViewEvent.events.isEmpty());
        assertNull(shadowOf(wv).getLastLoadedUrl());
        assertSame(activity.findViewById(AppContext.mainLayoutId), wv.getParent());
    }

    @Test
    public void clearCacheRightAfterCreateAndCanGoBackOnTheUiThread() throws Exception {
        StzWebView wv = createVisible(6, 106);
        int[] cleared = new int[1];
        // clearCache on a view created earlier in the same engine-thread block must still find it
        // and return 4.
        AppHarness.onEngineThread(() -> {
            StzWebViewsManager.createWebView(7, 107);
            cleared[0] = StzWebViewsManager.clearCache(7, 4);
        });
        assertEquals(4, cleared[0]);

        // on the UI thread the call runs at once; the watchdog ends a wait that nothing would end
        shadowOf(wv).setCanGoBack(true);
        boolean[] hung = {false};
        // The test thread, which the watchdog interrupts if canGoBack has not returned within 10
        // seconds.
        Thread ui = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                // Ten seconds, then mark the run as hung and interrupt the test thread's wait.
                Thread.sleep(10000);
                hung[0] = true;
                ui.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        // Called directly on the test thread, which here is the UI thread.
        boolean back = StzWebViewsManager.canGoBack(6);
        // If canGoBack returned first, this interrupts the sleep and ends the watchdog with hung
        // still false.
        watchdog.interrupt();
        // join makes the watchdog's write to hung visible before the assertion reads it.
        watchdog.join();
        assertFalse("canGoBack waited for itself", hung[0]);
        // The shadow's canGoBack value of true must come back through the direct call.
        assertTrue(back);
    }
}
