package com.braletec.android.rmengineport.mobileextension.stzwebview;

/**
 * Bridge that passes web view events to the native engine; it holds no state.
 */
public class WebViewEvent {
	/**
	 * Notifies the native engine of an event on a web view.
	 *
	 * @param webViewId the id of the web view
	 * @param type the event code
	 * @param param the event text, may be null
	 * @return the value returned by the native engine
	 */
    public native static boolean onWebViewEvent(int webViewId,int type,String param);
}
