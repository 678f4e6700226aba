/*
 * Reports page start, finish and load errors for each StzWebView to StzWebViewsManager as numbered
 * events keyed by the view's webViewId, and sends link clicks to StzWebView.handleUrl. Client
 * certificate requests are answered from the key store that StzWebViewsManager.requestHook gives
 * for the host. Resource loads pass through UrlFilter, and file URLs can be served from
 * StzWebViewsManager.dispatchRequest under the configured file root. Every callback casts the view
 * to StzWebView, so the client must be installed only on that class.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.rmengineport.connection.UrlFilter;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class StzWebViewClient extends WebViewClient {
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		StzWebView stzWebView = (StzWebView) view;
		// Data URLs are reported as "about:blank", so page content is never sent as the event's
		// URL.
		if (!url.startsWith("data:")) {
			StzWebViewsManager.dispatchWebViewEvent(stzWebView.webViewId, 3, url);						
		} else {
			StzWebViewsManager.dispatchWebViewEvent(stzWebView.webViewId, 3, "about:blank");
		}
	}
	
	@Override
	public void onPageStarted(WebView webView, String url, Bitmap icon) {
		super.onPageStarted(webView, url, icon);
		StzWebView stzWebView = (StzWebView) webView;
		 StzWebViewsManager.dispatchWebViewEvent(stzWebView.webViewId, 1, url);			
	};
	
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(WebView webview, ClientCertRequest request) {
		// Uses the hook's key store for the requesting host. If there is no hook, no store, no
		// usable key and chain, or an exception, it falls through to the superclass's default
		// handling.
		KeyStore clientCertAndroidKeyStore = null;
		ClientCertProvider provider = StzWebViewsManager.requestHook;
		if (provider != null) {
			clientCertAndroidKeyStore = provider.getKeyStore(request.getHost());
			if (clientCertAndroidKeyStore != null) {
				try {
					Enumeration<?> aliasEnum = clientCertAndroidKeyStore.aliases();
					PrivateKey clientKey = null;
	                X509Certificate clientCertificateChain[] = null;
					while (aliasEnum.hasMoreElements()) {
						String alias = (String) aliasEnum.nextElement();
						// Each alias with a key entry overwrites the previous one, so the last key
						// entry listed is the one used. Entries are read with no password.
						if (clientCertAndroidKeyStore.isKeyEntry(alias)) {
							KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) clientCertAndroidKeyStore.getEntry(alias, null);
							clientKey = pkEntry.getPrivateKey();
							clientCertificateChain = (X509Certificate[]) pkEntry.getCertificateChain();
	                    }
					}
					// If we have a Private Key and a Certificate, let's hand them over to the application.
	                if (clientKey != null && clientCertificateChain != null) {
	                    request.proceed(clientKey, clientCertificateChain);
	                    return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
				
		super.onReceivedClientCertRequest(webview, request);
	}
    
	@Override
	public void onReceivedError(WebView webView, int code, String description, String failingUrl) {
		super.onReceivedError(webView, code, description, failingUrl);
		StzWebView stzWebView = (StzWebView) webView;
		// Event 4 carries the failing URL; handleUrl sends the same code with no URL when no app
		// can open a link.
		StzWebViewsManager.dispatchWebViewEvent(stzWebView.webViewId, 4, failingUrl);
	}
	
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {    	
		super.onReceivedSslError(view, handler, error);
	}

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
    	// A URL that UrlFilter rejects gets an empty response, with status 403 "Forbidden" from
    	// Lollipop on, where that constructor exists. The file-root lookup below runs afterwards,
    	// so a 200 answer from it replaces whatever was set here.
    	WebResourceResponse response = super.shouldInterceptRequest(webView, url);
    	
    	if (!UrlFilter.isUrlAllowed(url)) {
    		if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
    			response = new WebResourceResponse(null,null,403, "Forbidden", null, null);
    		} else {
    			response = new WebResourceResponse(null,null,null);  			
    		}
    	}
    	    	
    	if (!StzWebViewsManager.getFileRoot().isEmpty()) {
    		String fileUrl = url.replace("file:///", StzWebViewsManager.getFileRoot());
    		if (fileUrl.startsWith(StzWebViewsManager.getFileRoot())) {
    			StzWebViewsManager.RequestHookResponse responseHook = StzWebViewsManager.dispatchRequest(fileUrl);
    			if (responseHook != null) {
    				// Only status 200 builds a response, with an empty encoding; any other status
    				// or a null hook leaves the earlier response in place.
    				if (responseHook.status == 200) {
    					ByteArrayInputStream data = new ByteArrayInputStream(responseHook.data);
    					response = new WebResourceResponse(responseHook.mimeType, "", data);
    				}
    			}
    		}
    	}
    	
    	return response;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        StzWebView view = (StzWebView) webView;
        // True from handleUrl keeps the WebView from loading the URL; false lets it load normally.
        return view.handleUrl(url);
    }    
}
