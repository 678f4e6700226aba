/*
 * Shows one page in a full-screen WebView, taking the url, title and orientation from intent
 * extras. Page events go to the static client, which must be set before the activity starts. The
 * activity closes when the back key is pressed with no history left, from its Close menu item, or
 * on an "actionClose" broadcast. A fresh start wipes the cache, history, form data and cookies
 * before loading. A recreated instance restores the saved WebView state instead.
 */
package com.braletec.android.plugin.inappbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;

import java.lang.reflect.Method;

public class InAppBrowserActivity extends Activity
{
	private WebView webView;
	/**
	 * Set by the plugin before this activity starts and cleared in onDestroy, unless the activity
	 * is recreated for a configuration change and reads it again.
	 */
	public static InAppBrowserPlugin.InAppBrowserClient client;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the close broadcast can only finish
	 * a live instance.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() 
	{ 
		@Override public void onReceive(Context context, Intent intent) 
		{
		    if ("actionClose".equals(intent.getAction()))
		      finish();
		}
	};   

	/**
	 * CookieManager is an app-wide singleton, so this also removes cookies that any other WebView
	 * in the app has set.
	 */
	private void clearWebData()
	{
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();

		// removeAllCookies(callback) exists from API 21 on; older releases use the synchronous
		// removeAllCookie.
		if( AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP )
		{
			// Remove all cookies.
			CookieManager.getInstance().removeAllCookies(null);
		}
		else
		{
			CookieManager.getInstance().removeAllCookie();
		}
	}
	
	private void configureWebView()
	{
		webView.getSettings().setJavaScriptEnabled(true);	
		webView.getSettings().setBuiltInZoomControls (true) ;

		if( AppContext.sdkVersion >= Build.VERSION_CODES.HONEYCOMB )
			webView.getSettings().setDisplayZoomControls(false);
			
		// setPluginsEnabled is reached through reflection, so this compiles against SDKs that no
		// longer have it. Any failure is ignored and the remaining settings still apply.
		if( AppContext.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try
			{
				Class[] parametersProto = new Class[]{ boolean.class };
				Method method = Class.forName("android.webkit.WebSettings").getMethod("setPluginsEnabled", parametersProto);
				Object[] parameters = new Object[]{ true };

				method.invoke(webView.getSettings(), parameters);
			}
			catch (Exception e)
			{
			}
		}
		
		if( AppContext.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2 )
			webView.getSettings().setSavePassword(false);
			
		if( AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1 )
		{
			webView.getSettings().setDatabaseEnabled(true);
				
			// The database files go in the app-private "database" directory of
			// AppContext.engineHost.context, not in this activity's own directories.
			String databaseDirectory = AppContext.engineHost.context.getDir("database",0).getPath();
			webView.getSettings().setDatabasePath(databaseDirectory);
				
			webView.getSettings().setDomStorageEnabled(true);
		}

		if( AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1 )
		{
			// The application cache has no size cap and lives under this activity's cache
			// directory.
			webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
  
			String cachePath = this.getCacheDir().getAbsolutePath(); 
  
			webView.getSettings().setAppCachePath(cachePath);
			webView.getSettings().setAppCacheEnabled(true);
		}

		if( AppContext.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN )
		{
			// Pages loaded from file URLs may not read other files or other origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
	
		if( AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP )
		{
			// HTTPS pages may not load any HTTP subresources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		
		if( AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP )
		{
			// Cookies set by third-party frames are accepted for this WebView.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}

		// Remote inspection is switched on only when the app is built debuggable. The switch is
		// static, so it covers every WebView in the process.
		if( AppContext.sdkVersion >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) )
		{
			// Enable remote debugging via chrome://inspect
			WebView.setWebContentsDebuggingEnabled(true);
		}
			
		if( AppContext.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			// Lets pages start audio or video without a tap.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// The back key walks the page history first and closes the activity only when no earlier
		// page is left.
		if( webView.canGoBack() )
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		webView = new WebView(this);
		layout.addView(webView, lp);

		setContentView(layout,lp);

		Bundle data = getIntent().getExtras();
		String url  = data.getString("url");
		String title  = data.getString("title");
		// The plugin passes its own activity's requested orientation, so the browser keeps the
		// same orientation lock.
		int requestedOrientation = data.getInt("orientation");
		setRequestedOrientation( requestedOrientation );
	
		getActionBar().setTitle(title);

		
		// client must already be set at this point. It receives page start and finish, errors,
		// navigations and request interception.
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());
		
		configureWebView();

		// On recreation the saved pages and history are restored without clearing or reloading.
		if( null != savedInstanceState)
			webView.restoreState(savedInstanceState);
		else
		{
			// Clearing runs before loadUrl, so the first page sees no cookies, cache or history
			// from earlier sessions.
			clearWebData();
			webView.loadUrl(url);
		}
		
		registerReceiver(closeReceiver, new IntentFilter("actionClose"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item gets id Menu.NONE (0), which onOptionsItemSelected matches in order to finish.
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Close");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(closeReceiver);
		
		// isChangingConfigurations separates a rotation from a real close. On rotation the client
		// is kept so the recreated instance can read it.
		if( !isChangingConfigurations() )
			client = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	        case Menu.NONE:
	        	// There is no break, so after finish the item is still passed on to super.
	        	finish();
	     }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the WebView state here is what lets onCreate restore it after recreation.
		webView.saveState(outState);
	}
}
