/*
 * Runs one barcode scan on behalf of the engine. startScan reads callback node ids from a query
 * string into static fields and launches a capture activity. The activity result whose request
 * code equals getRequestCode must then be routed to onScanResult, which writes the scanned code
 * and format into text nodes and starts the success node, or the cancelled node. scanInProgress
 * links these two calls so that only one scan runs at a time.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;

public class BarcodeScanner {

    private static final int REQ_CODE = 195543262;

    private static String typeNodeId;
    private static String codeNodeId;
    private static String successNodeId;
    private static String failureNodeId;
    private static String cancelledNodeId;
    private static String unsupportedNodeId;

    /**
     * Set just before launching and cleared in onScanResult or when the launch throws; while it is
     * true, a second startScan starts the failure node instead.
     */
    public static boolean scanInProgress = false;

    public static int getRequestCode() {
        return REQ_CODE;
    }

    public static void onScanResult(int resultCode, Intent intent) {

        if(resultCode == Activity.RESULT_OK) {
            String code = intent.getStringExtra("SCAN_RESULT");
            String type = intent.getStringExtra("SCAN_RESULT_FORMAT");
            setTextNode(codeNodeId, code);
            setTextNode(typeNodeId, type);
            triggerNode(successNodeId);
        } else {
            triggerNode(cancelledNodeId);
        }

        scanInProgress = false;
    }

    /**
     * Node ids are overwritten on every call, even one that is then rejected, so a pending
     * onScanResult reports to the nodes of the latest query.
     */
    public static void startScan(Activity activity, String query) {
        Hashtable<String, String> params = new Hashtable<String, String>(4);
        RMEInterface.parseQuery(query, params);
        typeNodeId = params.get("type");
        codeNodeId = params.get("code");
        successNodeId = params.get("onSuccess");
        failureNodeId = params.get("onFailure");
        cancelledNodeId = params.get("onUserCancelled");
        unsupportedNodeId = params.get("onUnsupported");

        if (AppContext.sdkVersion < 15) {
            triggerNode(unsupportedNodeId);
            return;
        }

        if(scanInProgress) {
            triggerNode(failureNodeId);
            return;
        }


        scanInProgress = true;
        
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");

            // setClassName targets the capture activity inside this app's own package; if no such
            // activity exists, the catch below clears the flag and reports unsupported.
            activity.startActivityForResult(intent.setClassName(activity.getPackageName(), "com.google.zxing.client.android.CaptureActivity"), REQ_CODE);
        } catch (ActivityNotFoundException anfe) {
            scanInProgress = false;
            triggerNode(unsupportedNodeId);
        }
    }

    /**
     * Null or empty ids are skipped and engine errors are swallowed, so callbacks left out of the
     * query are simply not run.
     */
    private static void triggerNode(String id) {
        if(id == null || id.equals(""))
            return;

        try {
            RMEInterface.startNode(AppContext.engineHost.engineHandle, id);
        } catch (Exception e) {
        }
    }

    private static void setTextNode(String id, String text) {
        if(id == null || id.equals("") || text == null)
            return;

        try {
            RMEInterface.setTextContent(AppContext.engineHost.engineHandle, id, text);
        } catch (Exception e) {
        }
    }
}
