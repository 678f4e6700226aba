/*
 * Keeps a static table from integer request ids to HttpRequestTask objects and exposes each task
 * to script callers by id. openURL builds a task for an http or https URL, stores it under the
 * next id, runs it on its own thread and returns that id. startReadData, the getters and closeURL
 * then look the task up by that id, and closeURL also cancels it and removes it from the table.
 * Lookups for unknown ids return fixed fallback values. While delivering data, the task calls back
 * into native code through lockJNI, onDataRead and unlockJNI with the native handle it was given.
 */
package com.braletec.android.rmengineport.connection;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.util.HashMap;

/**
 * HTTPConnectionManager.java
 * http connection manager static functions. Uses the HttpRequestTask per connection instance
 */

@ScriptExposed
public class HTTPConnectionManager
{

    /**
     * These three proxy fields are public and are set only by configureProxy.
     */
    public static boolean proxyEnabled = false;
    public static String proxyHost = null;
    public static int proxyPort = 0;
    /**
     * Keys are the ids returned by openURL, not the native connection handles. An entry is removed
     * only by closeURL.
     */
    private static HashMap<Integer, HttpRequestTask> connections = new HashMap<Integer, HttpRequestTask>();
    /**
     * Grows by one for each task stored, so ids are not reused.
     */
    private static int nextRequestId = 0;


    /**
     * Does nothing when no proxy address is set, so earlier values stay. The address is host or
     * host:port, and proxyPort becomes 80 when no port after the last colon parses as an integer.
     */
    static public void configureProxy() {
        if (!AppContext.proxyHost.equals("")) {
            proxyEnabled = true;
            int colon = AppContext.proxyHost.lastIndexOf(':');
            proxyHost = colon < 0 ? AppContext.proxyHost : AppContext.proxyHost.substring(0, colon);
            try {
                proxyPort = Integer.parseInt(AppContext.proxyHost.substring(colon + 1));
            } catch (Exception e) {
                proxyPort = 80;
            }
        }

    }


    @ScriptExposed
    public static void closeURL(int xHdl) {
        HttpRequestTask pTask;

        // The task is removed before it is cancelled, so later calls with this id get the fallback
        // values, e.g. getStatus returns 1.
        pTask = connections.remove(xHdl);
        if (pTask != null) {
            pTask.cancel();
        }
    }

    @ScriptExposed
    public static final int getError(int xHdl) {
        HttpRequestTask pTask = connections.get(xHdl);
        // An id with no task reports error code 7.
        return (pTask == null) ? 7 : pTask.getErrorCode();
    }

    @ScriptExposed
    public static final int getMaxSimultaneousRequests() {
        return 16;
    }

    @ScriptExposed
    public static final String getRawHeaders(int xHdl) {
        HttpRequestTask pTask = connections.get(xHdl);
        return (pTask != null) ? pTask.getRawHeaders() : null;
    }

    @ScriptExposed
    public static final long getReceivedLength(int xHdl) {
        HttpRequestTask pTask = connections.get(xHdl);
        return (pTask != null) ? pTask.getReceivedLength() : -1;
    }

    @ScriptExposed
    public static final int getResponseCode(int xHdl) {
        HttpRequestTask pTask = connections.get(xHdl);
        return pTask != null ? pTask.getResponseCode() : -1;
    }

    @ScriptExposed
    public static final int getStatus(int xHdl) {
        HttpRequestTask pTask = connections.get(xHdl);
        // An id with no task reports state 1, the same value a task uses for an error.
        return (pTask == null) ? 1 : pTask.getState();
    }

    @ScriptExposed
    public static final int openURL(int connectionHandle, String url, String requestHeaders, byte[] requestBody, boolean isPost) {
        try {

            // The url must point to an HTTP or HTTPS page
            if (url.startsWith("http://") || url.startsWith("https://")) {

                // request type: 1 for POST, 0 for GET
                HttpRequestTask pTask = new HttpRequestTask(connectionHandle, nextRequestId, url, isPost ? (byte) 1 : (byte) 0,
                            AppContext.verifyCertificates);
                if (requestHeaders != null)
                    pTask.setRequestHeaders(requestHeaders);
                if (requestBody != null)
                    pTask.setRequestBody(requestBody);

                // The post-increment stores the task under the current id. For example, the first
                // call stores it under 0, leaves nextRequestId at 1 and returns 0 below.
                connections.put(nextRequestId++, pTask);
                // The thread runs the task's state loop, which sends the request first.
                new Thread(pTask).start();

                return nextRequestId - 1;

            } else {
                // Non-HTTP URLs create no task. A null url throws and also ends in -1 through the
                // catch below.
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @ScriptExposed
    public static void startReadData(int xHdl, int maxReadLength, int maxReadLoops) {
        HttpRequestTask pTask = connections.get(xHdl);
        if (pTask != null) {
            // Besides setting the chunk size, this moves a task that is not cancelled to state 10,
            // which makes its thread read and deliver data.
            pTask.setReadLimits(maxReadLength, maxReadLoops);
        }
    }

    public static native void lockJNI(int xHdl);

    public static native void unlockJNI(int xHdl);

    public static native int onDataRead(int xHdl, byte[] pData, int dataLen);

}
