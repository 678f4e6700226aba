/*
 * Runs one HTTP GET or POST as a state machine polled by run(): state 2 sends the request, 9 and 0
 * idle by yielding, 10 reads data and hands it to native code, and 1 and 11 close the connection
 * and end the thread. Other threads change the state only through setReadLimits (to 10) and cancel
 * (to 11), and they read results through getters that share `lock` with the worker. Every state
 * change the worker makes is guarded by isNotCancelled, so once cancel sets 11 no later outcome
 * replaces it. Data goes to native code through HTTPConnectionManager with nativeHandle, which
 * cancel sets to 0.
 */
package com.braletec.android.rmengineport.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class HttpRequestTask implements Runnable {

    private String url;
    // 1 for POST, otherwise GET
    private byte requestType;
    private boolean verifyCertificates = true;
    private String requestHeaders = null;
    private byte[] requestBody = null;

    private HttpURLConnection connection = null;
    private InputStream responseStream = null;
    private int responseCode = -1;
    private String responseHeaders = null;

    /**
     * Size of the next chunk to read, set by setReadLimits. readResponseData later replaces it
     * locally with each value onDataRead returns.
     */
    private int bytesToRead = 0;
    /**
     * When non-zero, each chunk ends after a single read instead of waiting until the chunk is
     * full.
     */
    private int stopRequested = 0;

    /**
     * Running total of bytes read across all chunks, including bytes not delivered after a cancel.
     */
    private long receivedLength = 0;

    // 0 end of data, 1 error, 2 connecting, 9 response ready, 10 reading, 11 cancelled
    private int state = 0;

    /**
     * Stays 0 unless a failure path sets 10, 13, 14, 15, 18, 19, 21 or 24.
     */
    private int errorCode = 0;

    private Object lock = new Object();

    private int connectionId = -1;
    /**
     * Grows to the largest chunk requested and never shrinks.
     */
    private byte[] buffer = new byte[512];
    private int nativeHandle;

    private final CertificateStore certificateStore;

    /**
     * Starting in state 2 makes the first pass of run() send the request.
     */
    public HttpRequestTask(int connectionHandle, int connectionId, String url, byte requestType, boolean verifyCertificates) {
        this.nativeHandle = connectionHandle;

        this.connectionId = connectionId;
        this.url = url;
        this.requestType = requestType;
        this.verifyCertificates = verifyCertificates;
        this.state = 2;

        this.certificateStore = CertificateStore.getInstance();
    }

    /**
     * Maps the status to a state and an error code, e.g. 200 gives state 9, 302 gives 1/19, 404
     * gives 1/14, 403 gives 1/15, 504 gives 1/10, 500 gives 1/18, and 401 gives 1/14.
     */
    private void handleResponseCode(HttpURLConnection connection) {

        try {
            // An UnknownHostException gives error 13 and skips the mapping. On another IOException
            // responseCode keeps its prior value, -1 on the first call, which falls into the last
            // branch below.
            responseCode = connection.getResponseCode();
        } catch (UnknownHostException e2) {
            if (isNotCancelled())
                state = 1;
            errorCode = 13;
            return;
        } catch (IOException e3) {
            // Apparently the getResponseCode() can throw an IOException if it cannot
            // parse some header's name. it should not fail the whole request, so ignoring it
        }

        if (responseCode >= 200 && responseCode < 300) {
            if (isNotCancelled())
                state = 9;
        } else if (responseCode >= 300 && responseCode < 400) {
            if (isNotCancelled())
                state = 1;
            errorCode = 19;
        } else if (responseCode == 404) {
            if (isNotCancelled())
                state = 1;
            errorCode = 14;
        } else if (responseCode == 403) {
            if (isNotCancelled())
                state = 1;
            errorCode = 15;
        } else if (responseCode >= 500) {
            // Server errors
            if (responseCode == 504) {
                if (isNotCancelled())
                    state = 1;
                errorCode = 10;
            } else {
                if (isNotCancelled())
                    state = 1;
                errorCode = 18;
            }
        } else {
            // Other error (maybe client-side)
            if (isNotCancelled())
                state = 1;
            errorCode = 14;
        }
    }

    /**
     * Only HTTPS connections are changed. Their socket factory trusts a chain that passes either
     * the platform's trust manager or the certificate store's own. If the store's factory has no
     * X509 manager, the constructor throws, and performRequest's general catch handles it.
     */
    private void configureSsl(URLConnection conn) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;

            // Create the combined trust manager that consists of the local and the
            // factory-based ones
            final CombinedTrustManager combinedTrustManager = new CombinedTrustManager(certificateStore.getTrustManagerFactory());
            final TrustManager[] managers = new TrustManager[]{combinedTrustManager};

            // Set it as default settings
            sslConn.setSSLSocketFactory(new CustomSSLSocketFactory(managers, verifyCertificates));
        }
    }

    /**
     * setDoOutput must come before getOutputStream. The stream is closed even when the write
     * fails.
     */
    private static void writeBody(URLConnection connection, byte[] body) throws IOException {

        if (null == body)
            return;

        connection.setDoOutput(true);

        OutputStream outputStream = null;
        try {
            outputStream = connection.getOutputStream();
            outputStream.write(body);
        } finally {
            if (outputStream != null)
                outputStream.close();
        }
    }


    /**
     * Flattens the headers into CRLF-separated "Name:value" lines, one for each value, and skips
     * the null-keyed status line. For example, Set-Cookie with values a=1 and b=2 gives
     * "Set-Cookie:a=1\r\nSet-Cookie:b=2", in the map's iteration order. A null map gives null.
     */
    private static String collectHeaders(URLConnection connection) {

        final Map<String, List<String>> map = connection.getHeaderFields();
        if (null == map)
            return null;

        final StringBuilder builder = new StringBuilder();
        boolean isFirst = true;

        for (Map.Entry<String, List<String>> header : map.entrySet()) {
            String headerName = header.getKey();
            if (headerName == null)
                continue;

            for (String headerValue : header.getValue()) {
                if (!isFirst)
                    builder.append("\r\n");
                else
                    isFirst = false;
                builder.append(headerName).append(':').append(headerValue);
            }
        }

        return builder.toString();

    }

    /**
     * Order matters: method and headers are set in openConnection, then SSL and the POST body, and
     * getInputStream then performs the exchange. HttpURLConnection throws from getInputStream for
     * error statuses such as 404, so the general catch classifies those from conn.
     */
    private void performRequest() {

        InputStream inputStream = null;
        HttpURLConnection conn = null;

        try {

            conn = openConnection();
            // Kept in the field so that closeConnection can disconnect it later.
            connection = conn;
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);

            configureSsl(conn);
            if (1 == this.requestType) {
                conn.setRequestProperty("Cache-Control", "no-cache");
                writeBody(conn, this.requestBody);
                this.requestBody = null;
            }
            inputStream = conn.getInputStream();


            synchronized (lock) {

                handleResponseCode(conn);
                responseHeaders = collectHeaders(conn);

                // Keep the stream open for reading unless the request failed
                if (1 != state) {
                    responseStream = inputStream;
                    inputStream = null;
                }
            }
        } catch (SSLException excep) {
            synchronized (lock) {
                if (isNotCancelled())
                    state = 1;
                errorCode = 24;
            }
        } catch (SecurityException excep) {
            synchronized (lock) {
                if (isNotCancelled())
                    state = 1;
                errorCode = 13;
            }
        } catch (Exception excep) {
            // If the connection was opened, the status and headers decide the error. If it was
            // not, error 13 is used.
            synchronized (lock) {
                if (conn != null) {
                    handleResponseCode(conn);
                    responseHeaders = collectHeaders(conn);
                } else {
                    if (isNotCancelled())
                        state = 1;
                    errorCode = 13;
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeExcep) {
                }
            }
        }
    }

    /**
     * Runs when the task is cancelled, and also drops the collected headers.
     */
    private void cleanup() {
        closeConnection();
        responseHeaders = null;
    }

    /**
     * Both fields are cleared, so a second call does nothing.
     */
    private void closeConnection() {

        if (connection != null)
            connection.disconnect();

        // close the response stream as well
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (IOException excep) {
            }
        }

        responseStream = null;
        connection = null;
    }

    /**
     * Fills the buffer up to the chunk size, stopping early at end of stream or, when
     * stopRequested is set, after one read. It passes the filled part to onDataRead, whose return
     * value is the next chunk size. The loop runs while that size is positive. For example, with
     * bytesToRead 1024, reads of 600 and 424 are delivered as 1024 bytes, and if onDataRead
     * returns 0 the state becomes 9. If the stream ends after 300 bytes, those 300 are delivered
     * and the state becomes 0.
     */
    private void readResponseData() {

        boolean readError = false;
        boolean readFinished = false;

        int currentBytesToRead = this.bytesToRead;
        while (currentBytesToRead > 0 && !readError) {

            int offset = 0;

            if (currentBytesToRead > buffer.length)
                buffer = new byte[currentBytesToRead];

            try {
                do {
                    final int read = responseStream.read(buffer, offset, currentBytesToRead);

                    if (-1 == read) {
                        // end of input
                        readFinished = true;
                        break;
                    }

                    currentBytesToRead -= read;
                    offset += read;
                    receivedLength += read;

                } while (currentBytesToRead > 0 && stopRequested == 0);
                // cancel() sets nativeHandle to 0, so the check after locking stops delivery once
                // the task is cancelled. The handle locked is the one unlocked.
                final int handle = nativeHandle;
                HTTPConnectionManager.lockJNI(handle);
                // When delivery is skipped, currentBytesToRead keeps the unread remainder of this
                // chunk, so the loop goes on only if the chunk was not filled.
                if (nativeHandle != 0 && offset > 0)
                    currentBytesToRead = HTTPConnectionManager.onDataRead(handle, buffer, offset);
                HTTPConnectionManager.unlockJNI(handle);

                if (readFinished)
                    break;

            } catch (Exception excep) {
                // After cancel sets responseStream to null, the next read throws and ends up here,
                // but the block below leaves state 11 in place.
                readError = true;
            }
        }

        synchronized (lock) {
            if (isNotCancelled()) {
                if (readError) {
                    state = 1;
                    errorCode = 21;
                } else if (readFinished) {
                    state = 0;
                } else {
                    // State 9 waits for the next setReadLimits to request more data.
                    state = 9;
                }
            }
        }
    }

    /**
     * requestHeaders is split at CRLF and each line at its first colon. Lines without a colon are
     * ignored, and values are not trimmed, so "X-A: b" sets " b". All properties are set before
     * any I/O, as URLConnection requires.
     */
    private HttpURLConnection openConnection() throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(1 == requestType ? "POST" : "GET");
        connection.setRequestProperty("HTTP-Version", "HTTP/1.1");
        if (requestHeaders != null) {
            final String[] headers = requestHeaders.split("\r\n");
            for (String header : headers) {
                final String[] parts = header.split(":", 2);
                if (parts.length == 2) {
                    connection.setRequestProperty(parts[0], parts[1]);
                }
            }
        }
        return connection;
    }

    private boolean isNotCancelled() {
        return 11 != state;
    }

    /**
     * The worker sees 11 on its next pass, calls cleanup and exits. With nativeHandle at 0, no
     * more data is passed to onDataRead.
     */
    public void cancel() {
        synchronized (lock) {
            this.state = 11;
            nativeHandle = 0;
            responseStream = null;
            responseHeaders = null;
        }
    }

    /**
     * HTTPConnectionManager passes its maxReadLoops argument here as stopRequested.
     */
    public void setReadLimits(int bytesToRead, int stopRequested) {
        synchronized (lock) {
            this.bytesToRead = bytesToRead;
            this.stopRequested = stopRequested;
            if (isNotCancelled())
                state = 10;
        }
    }

    /**
     * Expects CRLF-separated "Name:value" lines. Only takes effect if set before run() sends the
     * request, since openConnection reads it then.
     */
    public void setRequestHeaders(String encodedHeaders) {
        this.requestHeaders = encodedHeaders;
    }

    public void setRequestBody(byte[] body) {
        this.requestBody = body;
    }

    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    public int getErrorCode() {
        synchronized (lock) {
            return errorCode;
        }
    }

    public int getResponseCode() {
        synchronized (lock) {
            return responseCode;
        }
    }

    public String getRawHeaders() {
        synchronized (lock) {
            if (null == responseHeaders)
                return null;
            return new String(responseHeaders);
        }
    }

    public long getReceivedLength() {
        return receivedLength;
    }

    /**
     * States 0 and 9 keep the thread spinning with yields, so a finished or waiting task ends only
     * after reaching 1 or 11, e.g. through closeURL.
     */
    @Override
    public void run() {

        boolean keepRunning = true;

        while (keepRunning) {

            final int currentState;
            synchronized (lock) {
                currentState = this.state;
            }

            switch (currentState) {
                case 0:
                case 9:
                    Thread.yield();
                    break;
                case 2:
                    performRequest();
                    break;
                case 10:
                    readResponseData();
                    break;
                case 1:
                    closeConnection();
                    keepRunning = false;
                    break;
                case 11:
                    cleanup();
                    keepRunning = false;
                    break;
            }
        }
    }
}
