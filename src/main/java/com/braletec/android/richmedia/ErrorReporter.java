package com.braletec.android.richmedia;

import android.content.Context;

import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;

import tdp.app.col.R;

/**
 * ErrorReporter 
 * 
 * Reports blocked URLs to the engine through a configured onError node.
 *    
 */
public class ErrorReporter {

  /** Enables the URL whitelist when stz_whitelisting is "TRUE"
   */
  public static void configureWhitelist() {
    final Context context = hostContext();
    // The filter is enabled only for the exact, case-sensitive value "TRUE", and any other value
    // leaves it untouched.
    if (context.getResources().getString(R.string.stz_whitelisting).equals("TRUE")) {
      UrlFilter.setAllowedUrls(context.getResources().getStringArray(R.array.stz_whitelisting_list));
      UrlFilter.enable(true);
    }
  }

  /** Store error information */
  public static void storeErrorInfo(String query) {
    Hashtable<String, String> data = new Hashtable<String, String>();

    // Each call overwrites both fields, and a key absent from the query sets its field to null.
    RMEInterface.parseQuery(query, data);

    errorNode = data.get("onError");
    errorCode = data.get("errorCode");
  }

  /** Report the error message
   * If there is a blocked url, it is set as the text of the errorCode node
   * before the onError node is started.
   */
  public static void reportError() {
    // Each call consumes at most one blocked URL. The two engine calls are guarded separately, so
    // a failure to set the text still starts the node.
    final String blockedUrl = UrlFilter.nextBlockedUrl();
    if (blockedUrl != null) {
      try {
        RMEInterface.setTextContent(AppContext.engineHost.engineHandle, errorCode, blockedUrl);
      } catch (Exception e) {
      }
      try {
        RMEInterface.startNodeAfter(AppContext.engineHost.engineHandle, errorNode, 1);
      } catch (Exception e) {
      }
    }
  }

  /** return the host's context, which a service has too */
  private static Context hostContext() {
    return AppContext.engineHost.context;
  }

  /**
   * onError node name to be executed in case of error
   */
  static String errorNode;

  /**
   * The name of the <code>TextNode</code> to receive the error text
   */
  static String errorCode;
}
