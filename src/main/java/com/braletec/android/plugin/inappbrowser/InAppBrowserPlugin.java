/*
 * Opens a URL in InAppBrowserActivity and reports back to the web side through the callback names
 * given in each command. "open" validates the url, installs a new InAppBrowserClient as the
 * activity's static client, starts the activity with request code 6 and answers onSuccess at once.
 * "close" sends an "actionClose" broadcast to finish it. While the browser is up, the inner client
 * sends navigations and load, HTTP and SSL errors to the stored onEvent name. onActivityResult
 * reports a cancelled activity to onClose. successCallback and browserOpen guard against
 * overlapping commands.
 */
package com.braletec.android.plugin.inappbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginHost;
import com.braletec.android.plugin.annotation.PluginInfo;
import com.braletec.android.richmedia.AppContext;
import com.braletec.android.rmengineport.connection.CertificateStore;
import com.braletec.android.rmengineport.connection.UrlFilter;

import java.security.cert.CertificateException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@PluginInfo
public class InAppBrowserPlugin extends PluginBase
{
    private PluginHost m_host ;
    /**
     * The id of the last command that got past the busy checks; every stored callback is answered
     * with it.
     */
    private int callbackId;
    private String errorCallback;
    private String successCallback;
    /**
     * eventCallback and closeCallback are not touched by reset, so after open they stay set for
     * page events and closing. Close clears only eventCallback.
     */
    private String eventCallback;
    private String closeCallback;
    private Activity activity;
    /**
     * Set when the activity is started and cleared on close or on a cancelled result; while it is
     * true a second open is refused.
     */
    private boolean browserOpen = false;
	
	
    /**
     * Sends {"errorMsg": msg} to onError, or {} when msg is null, then clears onSuccess and
     * onError even when no onError was stored.
     */
    private void sendError( String msg )
    {
     	if( null != errorCallback )
    	{
    		JSONObject params = new JSONObject();
    		if( null != msg )
    			try {
    				params.put("errorMsg", msg);
    			} catch (JSONException e) {
    			}

    		String jsonString = params.toString();
    		callback(this.callbackId, errorCallback, jsonString);
    	}
      	reset();
    }

    /**
     * Load and navigation errors go to onEvent, not onError, as {"errorMsg", "description"}. The
     * reset clears onSuccess and onError but keeps onEvent and onClose, so later page events are
     * still reported.
     */
    private void sendErrorWithDescription( String msg, String description )
    {
    	if( null != eventCallback )
    	{
    		JSONObject params = new JSONObject();
    		try {
				if( null != msg )
					params.put("errorMsg", msg);
				if( null != description )
					params.put("description", description);
			} catch (JSONException e) {}
    		String jsonString = params.toString();
    		callback(this.callbackId, eventCallback, jsonString);
    	}
      	reset();
    }

    private void reset()
    {
    	this.successCallback = this.errorCallback = null;
    }
    
    @Override
	public void destroy() 
    {
    	// After this, any command would fail on the null host, so destroy must come last.
    	m_host = null;
	} 

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
    	switch (requestCode)
    	{
    		case 6:
    		{
    			switch( resultCode )
    			{
    				// The activity never calls setResult, so this case is not reached by its own
    				// close paths.
    				case Activity.RESULT_OK:
    				break;
    				
    				// Back key, the Close item and the broadcast all finish without setting a
    				// result, so they arrive as RESULT_CANCELED. Closing is therefore reported
    				// here.
    				case Activity.RESULT_CANCELED:
    				{
    					callback(this.callbackId, this.closeCallback, null);
    					browserOpen = false;
    				}
    				break;
    				
    				default:
    				{
    					
    				}
    				break;
    			}
    		}
    		break;
    	}
    }

    @Override
    public void onWebCommand (int id, String name, String params) 
    {
    	JSONObject args;
		try 
		{
			args = new JSONObject(params);
		} catch (JSONException e) {
			Log.e("UXFMEIAB", "Invalid Web Command" );
			return;
		}
			
    	// check if we are busy
		if( null != this.successCallback )
		{
			String onError = getStringOrNull( args, "onError");
		    if( onError != null )
		    	callback(id, onError, null);	
	     	return;
		}

		// Only a second open is refused while the browser is showing; close and unknown names
		// still pass.
		if( true == browserOpen )
		{
			if( "open".equals(name) )
			{
				String onError = getStringOrNull( args, "onError");
			    if( onError != null )
			    	callback(id, onError, null);	
		     	return;
			}
		}
		
		// store the web command params for later
		// we may need to return them from the activity result 
		this.callbackId = id;
		this.errorCallback = getStringOrNull( args, "onError");
		this.successCallback = getStringOrNull( args, "onSuccess");
		this.eventCallback = getStringOrNull( args, "onEvent");
		// A close command overwrites these with its own values. Trace: close sends the broadcast,
		// the activity finishes, and the RESULT_CANCELED that follows calls the close command's
		// onClose with the close command's id.
		this.closeCallback = getStringOrNull( args, "onClose");

		if( !"open".equals(name) && !"close".equals(name) )
		{
			Log.e("UXFMEIAB", "Unknown command " + name);
			sendError(null);
			return;
		}

		this.activity = m_host.getActivity();
		
		if( "open".equals(name) )
		{
			String url = getStringOrNull( args, "url" );
			String title = getStringOrNull( args, "title" );

			// URLUtil.isValidUrl rejects strings with no recognised scheme prefix before any
			// activity is started.
			if( null == url || false == URLUtil.isValidUrl(url) )
			{
				sendError("InvalidRequest");
				return;
			}
			
			// The activity reads this static field in onCreate, so it must be set before
			// startActivityForResult. A new client per open starts with no progress bar.
			InAppBrowserActivity.client = new InAppBrowserClient();

			Intent intent = new Intent(activity, InAppBrowserActivity.class);

			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("title", title);
			b.putInt("orientation", activity.getRequestedOrientation());
			
			intent.putExtras(b);
			
			activity.startActivityForResult(intent, 6);
			
			browserOpen = true;
			
	    	// Success here only means the activity was started; load failures arrive later through
	    	// onEvent.
	    	if( null != successCallback )
	    	{
	    		callback(this.callbackId, successCallback, null);
	    		reset();
	    	}
		}
		else if( "close".equals(name) )
		{
			Intent intent = new Intent("actionClose");
			// sendBroadcast is asynchronous, so onSuccess is sent without waiting for the activity
			// to finish.
			activity.sendBroadcast(intent);
			callback(this.callbackId, successCallback, null);
			reset();
			this.eventCallback = null;
			browserOpen = false;
		}
	}

	/**
	 * As a non-static inner class it reads the plugin's callback fields at the moment each event
	 * fires. A later command that changes them therefore changes where events go.
	 */
	public class InAppBrowserClient extends WebViewClient
	{
		/**
		 * Created when a page starts and removed when it finishes, so at most one spinner exists
		 * per client.
		 */
		private ProgressBar progressBar = null;
		
		/**
		 * A "not found" error reported as ERROR_UNKNOWN is mapped to ERROR_FILE_NOT_FOUND, so it
		 * lands in the FileNotFoundError case.
		 */
		private void reportLoadError(int errorCode, String description)
		{
			if( errorCode == WebViewClient.ERROR_UNKNOWN )
			{
				if( description.contains("ERR_FILE_NOT_FOUND") )
				{
					errorCode = WebViewClient.ERROR_FILE_NOT_FOUND;
				}
			}
			
			String errorName;
			switch( errorCode )
			{
			// For example, an unreachable host gives ConnectionError; codes not listed here, such
			// as a timeout, become UnknownError.
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
				errorName = "ConnectionError";
				break;
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				errorName = "FileNotFoundError";
				break;
			default:
				errorName = "UnknownError";
				break;
			}
			
        	sendErrorWithDescription( errorName, description );
		}
		
		/**
		 * Reports the url under the key "url" to onEvent. Returning false lets the WebView load
		 * the URL itself, so navigation is observed but never blocked here.
		 */
		private boolean reportNavigation(String url)
		{
			if( null != eventCallback )
				callWithParams( callbackId, eventCallback, new String[]{"url"}, new String[]{url});

			return false;
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			if( null != progressBar )
			{
				// The cast relies on the activity putting the WebView directly inside a
				// RelativeLayout.
				RelativeLayout parent = (RelativeLayout)view.getParent();
				parent.removeView(progressBar);
				progressBar = null;
			}
		}
		 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The null check stops repeated onPageStarted calls, such as those from redirects,
			// from stacking several spinners.
			if( progressBar == null )
			{
				progressBar = new ProgressBar(view.getContext());
				progressBar.setIndeterminate(true);
				RelativeLayout parent = (RelativeLayout)view.getParent();
				parent.addView(progressBar);
				
				// The layout params only exist after addView, so the centring rule is set
				// afterwards.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
	            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	            progressBar.setLayoutParams(lp);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// On API 23 and above, the default of the newer overload, called at 719, forwards
			// main-frame errors to this method. The version check stops them being reported twice.
			if( AppContext.sdkVersion < Build.VERSION_CODES.M )
			{
				reportLoadError(errorCode, description);
			}
		}
		
		@Override
        @RequiresApi(23)
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) 
		{
			super.onReceivedError(view, request, error);
			
			// This overload also fires for subresources such as images, so their failures reach
			// onEvent too and reset onSuccess and onError.
			reportLoadError(error.getErrorCode(), error.getDescription().toString());
		}		
        
		@Override
        @RequiresApi(23)
		public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) 
        {
    		super.onReceivedHttpError(view, request, errorResponse);
		
    		// The status code becomes the description, for example
    		// {"errorMsg":"HTTPError","description":"404"}; this also fires for subresources.
    		sendErrorWithDescription( "HTTPError", String.valueOf(errorResponse.getStatusCode()) );
		}		
 	
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
        	CertificateStore certificateStore = CertificateStore.getInstance();

        	try
        	{
        		// A certificate accepted by CertificateStore lets the load go on despite the SSL
        		// error. Otherwise super cancels the load and onEvent receives SSLError.
        		certificateStore.checkCertificate( error.getCertificate() );
        		handler.proceed();
        	}
        	catch( CertificateException e )
        	{
        		super.onReceivedSslError(view, handler, error);
        		sendErrorWithDescription("SSLError", error.toString());
        	}
        }

		@Override
		@RequiresApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
    		WebResourceResponse response = super.shouldInterceptRequest(view, request);
    		
    		// URLs that UrlFilter rejects get a 403 response in place of any network access.
    		if( !UrlFilter.isUrlAllowed(request.getUrl().toString()) )
    			return new WebResourceResponse(null, null, 403, "Forbidden", null, null);
        	
    		return response;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
    		WebResourceResponse response = super.shouldInterceptRequest(view, url);
    		
    		// Before API 21 only this overload runs, so the filter is applied here. From API 21
    		// on, the request overload filters and this one just passes the default through.
    		if( AppContext.sdkVersion < Build.VERSION_CODES.LOLLIPOP && !UrlFilter.isUrlAllowed(url) )
    			return new WebResourceResponse(null, null, null);
        	
    		return response;
        }

		@Override
        @RequiresApi(24)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
	    {
			// Both overloads share reportNavigation, so navigation events look the same on every
			// API level.
			return reportNavigation(request.getUrl().toString());
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return reportNavigation(url);
		}
		
		
	}
	
	@Override
	public void onActivityReady(Activity activity)
	{
	}

	@Override
	public boolean handleCommand(Context context, Map<String, String> arguments, int cookie) {
		return false;
	}
	
    @Override
    public boolean initialize(PluginHost host)
    {
    	m_host = host;
    	return true;
    }

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}
	
	@Override
	public String getName()
	{
		return "INAPPBROWSER";
	}
	
	@Override
	public boolean isEnabled()
	{
		return false;
	}

}
