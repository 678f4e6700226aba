/*
 * Exercises HTTPConnectionManager against a local HttpServer or HttpsServer as the engine uses it.
 * A request opened with handle 77 is polled through getStatus, and its body is then pulled with
 * startReadData. Each chunk arrives in the shadowed onDataRead, whose return value sets the size
 * of the next chunk, with 0 pausing the read. The tests also cover error codes for failed
 * requests, closing a request from inside the data callback, refusing untrusted HTTPS, and the
 * proxy, whitelist and multicast lock read from the settings.
 */
package com.braletec.android.rmengineport.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.rmengineport.ShadowSettings;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tdp.app.col.R;

/** HTTP(S) requests to a server on this machine, made and read as the engine does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, ShadowSettings.class, HTTPConnectionManagerTest.ShadowHttpNatives.class})
public class HTTPConnectionManagerTest {

    /** The engine's side of the data callback: the chunks it got, the next size it asks for. */
    @Implements(HTTPConnectionManager.class)
    public static class ShadowHttpNatives {
        /**
         * chunks records each delivered length, and data holds the bytes those chunks delivered.
         */
        static final List<Integer> chunks = new ArrayList<>();
        /**
         * The lock and unlock calls on the handle are recorded in order, so a test can check they
         * pair up.
         */
        static final List<String> locks = new ArrayList<>();
        static final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * nextSize is returned to the manager as the size of the next chunk. closeOnData, when it
         * is not negative, is the request id to close from inside the callback.
         */
        static volatile int nextSize, closeOnData = -1;
        /**
         * The thread that delivered the data, so a test can wait until it has finished.
         */
        static volatile Thread reader;

        /**
         * These methods are synchronized on the shadow class, the same monitor that open uses when
         * it resets the recorded state.
         */
        @Implementation protected static synchronized void lockJNI(int handle) { locks.add("lock " + handle); }
        @Implementation protected static synchronized void unlockJNI(int handle) { locks.add("unlock " + handle); }
        @Implementation
        protected static synchronized int onDataRead(int handle, byte[] bytes, int len) {
            chunks.add(len);
            data.write(bytes, 0, len);
            reader = Thread.currentThread();
            // Closing the request from inside its own callback tests that the read stops and the
            // lock is still released.
            if (closeOnData >= 0) HTTPConnectionManager.closeURL(closeOnData);
            return nextSize;
        }
    }

    private HttpServer server;

    /** /data: 1000 bytes and a header; /echo: method, header X-Req and body; /N: status N. */
    private String serve(HttpServer s) {
        // The server is kept so the @After method can stop it.
        server = s;
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] b = new byte[1000];
            // Byte i holds i cast to a byte, so byte 999 is 999 - 1024 = -25.
            for (int i = 0; i < b.length; i++) b[i] = (byte) i;
            if (path.equals("/echo")) b = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Req") + " "
                    + new String(ex.getRequestBody().readAllBytes())).getBytes();
            ex.getResponseHeaders().add("X-Test", "yes");
            // A path made only of digits becomes the status code: /404 answers 404 with the same
            // 1000-byte body.
            ex.sendResponseHeaders(path.matches("/\\d+") ? Integer.parseInt(path.substring(1)) : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // Port 0 lets the system choose a free port, and the URL uses the port actually bound.
        return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static int open(String url, String headers, byte[] body, boolean post) throws Exception {
        synchronized (ShadowHttpNatives.class) {
            ShadowHttpNatives.chunks.clear();
            ShadowHttpNatives.locks.clear();
            ShadowHttpNatives.data.reset();
            ShadowHttpNatives.reader = null;
        }
        // 77 is the engine handle that the lock and unlock callbacks receive.
        int id = HTTPConnectionManager.openURL(77, url, headers, body, post);
        // This waits until the request leaves status 2, either with headers ready or with a
        // failure.
        AppHarness.waitFor(() -> HTTPConnectionManager.getStatus(id) != 2);
        return id;
    }

    /** Reads to the end of the data in chunks of the given size. */
    private static String readAll(int id, int size) throws Exception {
        // nextSize is set before the read starts so every callback asks for the same size again.
        ShadowHttpNatives.nextSize = size;
        HTTPConnectionManager.startReadData(id, size, 0);
        // The read is finished once the status reaches 0.
        AppHarness.waitFor(() -> HTTPConnectionManager.getStatus(id) == 0);
        return ShadowHttpNatives.data.toString();
    }

    @Test
    public void getAndPostDeliverStatusHeadersAndDataInChunks() throws Exception {
        AppHarness.startApp();
        String base = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        int id = open(base + "/data", null, null, false);
        // Status 9 means the headers are in and the body has not been read yet.
        assertEquals(9, HTTPConnectionManager.getStatus(id));
        assertEquals(200, HTTPConnectionManager.getResponseCode(id));
        // Raw headers are lowercased here and carry no space after the colon.
        assertTrue(HTTPConnectionManager.getRawHeaders(id).toLowerCase().contains("x-test:yes"));
        ShadowHttpNatives.nextSize = 0; // the engine pauses after the first chunk
        HTTPConnectionManager.startReadData(id, 300, 0);
        // The pause leaves the status at 9 with exactly the first 300 bytes received.
        AppHarness.waitFor(() -> HTTPConnectionManager.getStatus(id) == 9 && HTTPConnectionManager.getReceivedLength(id) == 300);
        readAll(id, 400);
        // The first chunk is 300 bytes, then 400, and the last chunk gets only the 300 bytes left
        // of the 1000.
        assertEquals(List.of(300, 400, 300), ShadowHttpNatives.chunks);
        assertEquals((byte) 999, ShadowHttpNatives.data.toByteArray()[999]);
        assertEquals(1000, HTTPConnectionManager.getReceivedLength(id));
        HTTPConnectionManager.closeURL(id);

        // The header string takes the form "name:value", and the true flag makes the request a
        // POST with the given body.
        int post = open(base + "/echo", "X-Req:v1", "a=1&b=2".getBytes(), true);
        assertEquals("POST v1 a=1&b=2", readAll(post, 512));
        HTTPConnectionManager.closeURL(post);
    }

    @Test
    public void errorsByStatusAndUnknownHost() throws Exception {
        AppHarness.startApp();
        String base = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        String[] urls = {base + "/404", base + "/403", base + "/500", base + "/504", "http://no-such-host.invalid/"};
        int[] errors = new int[urls.length];
        for (int i = 0; i < urls.length; i++) {
            int id = open(urls[i], null, null, false);
            // Each failed request ends in status 1.
            assertEquals(1, HTTPConnectionManager.getStatus(id));
            errors[i] = HTTPConnectionManager.getError(id);
            HTTPConnectionManager.closeURL(id);
        }
        // A 404 maps to error 14, 403 to 15, 500 to 18, 504 to 10, and an unknown host to 13.
        assertArrayEquals(new int[]{14, 15, 18, 10, 13}, errors);
    }

    @Test
    public void closeUrlCancelsAndStopsTheData() throws Exception {
        AppHarness.startApp();
        int id = open(serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)) + "/data", null, null, false);
        ShadowHttpNatives.closeOnData = id; // the engine closes the request in its first data callback
        ShadowHttpNatives.nextSize = 100;
        HTTPConnectionManager.startReadData(id, 100, 0);
        // The test waits for the reader thread to end, which shows the read stopped after the
        // close.
        AppHarness.waitFor(() -> ShadowHttpNatives.reader != null && !ShadowHttpNatives.reader.isAlive());
        ShadowHttpNatives.closeOnData = -1;
        // Only the first chunk was delivered, and the closed request reports error 7.
        assertEquals(List.of(100), ShadowHttpNatives.chunks);
        assertEquals(List.of("lock 77", "unlock 77"), ShadowHttpNatives.locks); // the handle locked is unlocked
        assertEquals(7, HTTPConnectionManager.getError(id));
    }

    @Test
    public void httpsIsRefusedUnlessThePlatformTrustsTheServer() throws Exception {
        AppHarness.startApp();
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
        // The output is read to the end so keytool cannot block on a full pipe before the test
        // waits for it.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are set, because the server needs no trust managers.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        String base = serve(https);

        int refused = open(base + "/echo", null, null, false); // neither the platform nor CertificateStore trusts it
        assertEquals(1, HTTPConnectionManager.getStatus(refused));
        // An untrusted certificate fails with error 24.
        assertEquals(24, HTTPConnectionManager.getError(refused));
        HTTPConnectionManager.closeURL(refused);

        // These properties are set only after the refused request, so only the requests opened
        // after this point see the new trust store.
        System.setProperty("javax.net.ssl.trustStore", store.getPath()); // the platform trusts it now
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        int accepted = open(base + "/echo", null, null, false);
        // The echo shows a GET with no X-Req header ("null") and an empty body.
        assertEquals("GET null ", readAll(accepted, 64));
        HTTPConnectionManager.closeURL(accepted);
    }

    @Test
    public void proxyWhitelistAndMulticastLockFollowTheSettings() throws Exception {
        // The "host:port" setting is split into proxyHost and proxyPort, and proxyEnabled is set.
        ShadowSettings.values.put(R.string.stz_proxy_host, "proxy.test:8080");
        ShadowSettings.values.put(R.string.stz_whitelisting, "TRUE");
        // A "*." pattern matches subdomains, and an explicit :80 also matches a URL that leaves
        // out the default port.
        ShadowSettings.values.put(R.array.stz_whitelisting_list, new String[]{"https://*.example.com", "http://local.test:80"});
        AppHarness.startApp();
        assertTrue(HTTPConnectionManager.proxyEnabled);
        assertEquals("proxy.test", HTTPConnectionManager.proxyHost);
        assertEquals(8080, HTTPConnectionManager.proxyPort);

        assertTrue(UrlFilter.isUrlAllowed("https://www.example.com/page"));
        assertTrue(UrlFilter.isUrlAllowed("http://local.test/page"));
        // A host that only contains example.com is not matched by *.example.com.
        assertFalse(UrlFilter.isUrlAllowed("https://example.com.evil.test/"));
        // A blocked URL is handed out once and then cleared, so the next call returns null.
        assertEquals("https://example.com.evil.test/", UrlFilter.nextBlockedUrl());
        assertNull(UrlFilter.nextBlockedUrl());

        WifiManager wifi = (WifiManager) AppContext.engineHost.context.getApplicationContext().getSystemService("wifi");
        assertTrue(STZWifiManager.allowMulticastPackets());
        // Asking twice still leaves a single active lock.
        assertTrue(STZWifiManager.allowMulticastPackets());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // The lock count must drop to 0 once the engine stops.
        AppHarness.stopEngine(); // the engine's end releases the lock
        AppHarness.waitFor(() -> shadowOf(wifi).getActiveLockCount() == 0);
    }
}
