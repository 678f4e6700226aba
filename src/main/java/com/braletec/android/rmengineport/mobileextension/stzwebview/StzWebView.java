/*
 * Provides the app's embedded WebView: the constructor turns on JavaScript, storage, caching and
 * zoom, adding features by reflection where the API level may lack them, and installs
 * StzWebViewClient and, from Lollipop on, StzChromeClient. Links reach handleUrl through the
 * client's shouldOverrideUrlLoading and go to StzWebViewsManager or to other apps by scheme.
 * Script runs through evaluateScript, which picks a path by API level and is used by the pause and
 * resume lifecycle calls. The destroyed flag, set by destroy, stops later script calls and focus
 * requests. overScrollBy, the box fields and resetHeightTask work together to shrink the view by 5
 * pixels when a scroll call with all-zero values arrives at the box height.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.RichMedia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StzWebView extends WebView {
    /**
     * Identifies this view in every event sent to StzWebViewsManager; set from the same value as
     * the view id.
     */
    public int webViewId;
    public boolean visible = false;
    /**
     * Set by destroy before the engine is torn down and checked by dispatchPause, dispatchResume
     * and onTouchEvent.
     */
    boolean destroyed = false;    
    public StzWebView(Context context, int webViewID) {
        super(context);
                        
        setId(webViewID);
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Setters are looked up and called by reflection so this code runs on levels where a
        // method may not exist; any lookup or call failure is swallowed and that setting keeps its
        // default.
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method setScrollbarFadingEnabled = Class.forName("android.view.View").getMethod("setScrollbarFadingEnabled", boolean.class);
                setScrollbarFadingEnabled.invoke(this, true);
            } catch (Exception e) {
            }
        }
        
        // This client sends navigation to handleUrl and reports page start, finish and error
        // events.
        this.setWebViewClient(new StzWebViewClient());
        
        getSettings().setJavaScriptEnabled(true);
        
        // Determine whether we want zoom support.
        getSettings().setBuiltInZoomControls(true);

        // Remove zoom buttons on API level 11 or later.
        if (AppContext.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setDisplayZoomControls(false);
        }
        
        if (AppContext.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Method setPluginsEnabled = Class.forName("android.webkit.WebSettings").getMethod("setPluginsEnabled", boolean.class);
                setPluginsEnabled.invoke(getSettings(), true);
            } catch (Exception e) {
            }
        }
        
        getSettings().setSavePassword(false);                
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                Method setDatabaseEnabled = Class.forName("android.webkit.WebSettings").getMethod("setDatabaseEnabled", boolean.class);
                setDatabaseEnabled.invoke(getSettings(), true);
                Method setDatabasePath = Class.forName("android.webkit.WebSettings").getMethod("setDatabasePath", String.class);
                // Databases go under the app's private "databases" directory (mode 0).
                setDatabasePath.invoke(getSettings(), AppContext.engineHost.context.getDir("databases", 0).getPath());
                Method setDomStorageEnabled = Class.forName("android.webkit.WebSettings").getMethod("setDomStorageEnabled", boolean.class);
                setDomStorageEnabled.invoke(getSettings(), true);
            } catch (Exception e) {
            }
        }

        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                Method setAppCacheMaxSize = Class.forName("android.webkit.WebSettings").getMethod("setAppCacheMaxSize", long.class);
                // Long.MAX_VALUE lifts the size limit on the application cache, which is kept in
                // the app's cache directory.
                setAppCacheMaxSize.invoke(getSettings(), Long.MAX_VALUE);
                String appCachePath = context.getCacheDir().getAbsolutePath();
                Method setAppCachePath = Class.forName("android.webkit.WebSettings").getMethod("setAppCachePath", String.class);
                setAppCachePath.invoke(getSettings(), appCachePath);
                Method setAppCacheEnabled = Class.forName("android.webkit.WebSettings").getMethod("setAppCacheEnabled", boolean.class);
                setAppCacheEnabled.invoke(getSettings(), true);                
            } catch (Exception e) {
            }
        }                       
            
        if (AppContext.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method setAllowUniversalAccessFromFileURLs = Class.forName("android.webkit.WebSettings").getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                setAllowUniversalAccessFromFileURLs.invoke(getSettings(), true);
            } catch (Exception e) {
            }
        }
                    
        if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // Only on Lollipop and later; on older levels the engine default applies.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        
        if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        
        // StzChromeClient targets Lollipop, so older levels get the stock client and its default
        // dialogs.
        if (AppContext.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
        	setWebChromeClient(new WebChromeClient());
        } else {
        	setWebChromeClient(new StzChromeClient(context));
        }
       
        this.webViewId = webViewID;
        
        // Created only from Lollipop on; the Lollipop branch of overScrollBy and resetHeightTask
        // rely on them, and older levels never use them.
        if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            scrollOffsetReader = new ScrollOffsetReader(this);
            handler = new Handler();            	
        }            

        if (AppContext.sdkVersion >= Build.VERSION_CODES.KITKAT) {
        	 // Remote debugging of page content is switched on only for debuggable builds.
        	 if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                 WebView.setWebContentsDebuggingEnabled(true);
             }
        }

        if (AppContext.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	getSettings().setMediaPlaybackRequiresUserGesture(false);
        }        
    }

    /**
     * type is a bit mask: 1 clears the memory and disk cache, 2 removes all cookies, 4 clears
     * back/forward history. The result reports the bits acted on; for example type 6 clears
     * cookies and history and returns 6, and type 8 returns 0. Bit 2 is reported even if the
     * cookie call threw.
     */
    public int clearData(int type) {
        int status = 0;
        if ((type & 1) != 0) {
            clearCache(true);
            status |= 1;
        }
        if ((type & 2) != 0) {
            try {
                if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Passes a null callback, so nothing reports when cookie removal finishes.
                    Method removeAllCookies = Class.forName("android.webkit.CookieManager").getMethod("removeAllCookies", ValueCallback.class);
                    ValueCallback callback = null;
                    removeAllCookies.invoke(cookieManager, callback);
                } else {
	                CookieManager cookieManager = CookieManager.getInstance();
	                Method removeAllCookie = Class.forName("android.webkit.CookieManager").getMethod("removeAllCookie", (Class[]) null);
	                removeAllCookie.invoke(cookieManager);
	            }
            } catch (Exception e) {
            }
            status |= 2;
        }
        if ((type & 4) != 0) {
            clearHistory();
            status |= 4;
        }
        return status;
    }
    
    public void dispatchPause() {        
    	if (!destroyed) {
    		// The script calls the lifecycle handler only when the page defines deviceapis, so
    		// pages without it are unaffected.
    		String javascriptFunction = "javascript:(function(){if(typeof deviceapis!=\"undefined\"){";
            javascriptFunction += "deviceapis.application._lifecycle.onEvent(\"pause\");";
            javascriptFunction += "}})()";
            evaluateScript(javascriptFunction);
    	}
    }
    
    /** With no app to take the link, nothing is started and the link still counts as handled. */
    private static void startActivityIfFound(Intent intent) {
		try {
			AppContext.engineHost.activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
    }
    
    /**
     * Returns true when the WebView must not load the URL itself. Data URLs are never handled.
     * Every other URL is first offered to StzWebViewsManager as event 5, and a true answer stops
     * there. Otherwise mailto, tel, sms, rtsp, market and non-HTML file URLs go to other apps.
     * Anything else, such as http, https or a .html file, returns false and loads in place. The
     * URL is expected to carry a scheme.
     */
    protected boolean handleUrl(String url) {
    	boolean handled = false;
    	
		Uri uri = Uri.parse(url);            
		String scheme = uri.getScheme();
		if (!scheme.equals("data")) {
			if (StzWebViewsManager.dispatchWebViewEvent(webViewId, 5, url)) {
				handled = true;
			} else {
				if (scheme.equals("mailto")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivityIfFound(intent);
					handled = true;
				} else if (scheme.equals("tel")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivityIfFound(intent);
					handled = true;
				} else if (scheme.equals("sms")) {
					// The recipients part is kept before "?body=", and commas become semicolons;
					// the body after the six characters of "?body=" is decoded into the sms_body
					// extra. For example "sms:111,222?body=hi%20there" opens "sms:111;222" with
					// body "hi there".
					int bodyIndex = url.indexOf("?body=");
					String smsUrl = bodyIndex < 0 ? url : url.substring(0, bodyIndex);
					smsUrl = smsUrl.replace(',', ';');
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(smsUrl));

					if (bodyIndex >= 0) sendIntent.putExtra("sms_body",
							Uri.decode(url.substring(bodyIndex + 6)));
					startActivityIfFound(sendIntent);
					handled = true;
				} else if ((scheme.equals("rtsp"))
						|| (scheme.equals("file") && !(uri.getPath().toLowerCase()
								.endsWith(".html") || uri.getPath().toLowerCase()
								.endsWith(".htm")))) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// An external viewer starts only if one resolves and the level is Marshmallow
					// or lower; otherwise event 4 is sent with no URL. Either way the link counts
					// as handled.
					if (intent.resolveActivity(AppContext.engineHost.activity.getPackageManager()) != null && AppContext.sdkVersion <= Build.VERSION_CODES.M) {
						AppContext.engineHost.activity.startActivity(intent);						
					} else {
						StzWebViewsManager.dispatchWebViewEvent(webViewId, 4, null);
					}
					handled = true;
				} else if (scheme.equals("market")) {

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivityIfFound(intent);
					handled = true;
				}

			}
		}
		return handled;
    }
    
    public void dispatchResume() {
    	if (!destroyed) {
    		String javascriptFunction = "javascript:(function(){if(typeof deviceapis!=\"undefined\"){";
            javascriptFunction += "deviceapis.application._lifecycle.onEvent(\"resume\");";
            javascriptFunction += "}})()";
            evaluateScript(javascriptFunction);
    	}
    }

    /**
     * The argument is a "javascript:" URL. Below KitKat it first tries to post the script straight
     * to the engine's core object by reflection, then a load with the mWebTextView field nulled,
     * and if either step throws it falls back to a plain loadUrl. From KitKat on it uses
     * evaluateJavascript, where the leading "javascript:" parses as a JavaScript label, so the
     * function still runs.
     */
    public void evaluateScript(String url) {    	    	
    	if (Build.VERSION_CODES.KITKAT > AppContext.sdkVersion) {
	    	try {
	    		// Below API level 19, inject a message in the Webkit core thread.
	    		Class webkitClass = WebView.class;
	    		Field providerField = null;
	    		try {
	    			// A missing field leaves providerField null, which skips the core-message
	    			// path.
	    			providerField = WebView.class.getDeclaredField("mProvider");
	    		} 
	    		catch (Throwable e) {
				}
	    		
	    		if (null != providerField) {
		    		providerField.setAccessible(true);
		    		Object provider = providerField.get(this);
		    		if (null != provider) {
		    			webkitClass = provider.getClass();
		    			Field f = webkitClass.getDeclaredField("mWebViewCore");
		    			if (null != f) {
		    	    		f.setAccessible(true);
		    	    		Object webViewCore = f.get(provider);
		    	    		if (null != webViewCore) {
		    	    			Method m = webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
		    	    			if (null != m) {
		    	    				m.setAccessible(true);
		    	    				Message msg = new Message();
		    	    				msg.what = 194;
		    	    				msg.obj = url;
		    	    				m.invoke(webViewCore, msg);
		    	    				// Returning here keeps the script from running a second time
		    	    				// through the loadUrl fallback below.
		    	    				return;    	    	    				
		    	    			}
		    	    		}
		    			}
		    		}
	    		}
	    		
	    		Field f = webkitClass.getDeclaredField("mWebTextView");
	    		if (null != f) {
	    			f.setAccessible(true);
	    			Object savedValue = f.get(this);
	    			if (null != savedValue) {
	    				// We need to call loadUrl when mWebTextView is null, restore original value after
	    				f.set(this, null);
	    				super.loadUrl(url);
	    				f.set(this, savedValue);
	    			} else {
	    				// In this case, we can call loadUrl
	    				super.loadUrl(url);				
	    			}
	    			// Returns after the field-based load so the fallback below does not load the
	    			// script again.
	    			return;
	    		}
			}
			catch (Throwable e) {
			}
    	}
    	    	
    	// Reached on KitKat and later, or below KitKat when the reflection path threw.
    	if (AppContext.sdkVersion < Build.VERSION_CODES.KITKAT) {           
            super.loadUrl(url);
	    } else {
	    	super.evaluateJavascript(url, null);
	    }
    }
    
    /**
     * The argument is loaded as HTML content, not as an address, encoded as UTF-8 with no base URL
     * and no history URL.
     */
    public void loadHtml(String url) {
        String mimeType = "text/html";
        String encoding = "utf-8";
        String historyUrl = null;
        super.loadDataWithBaseURL(null, url, mimeType, encoding, historyUrl);
    }

    @Override
    public void destroy() {
        // Set before the engine is destroyed so that later lifecycle or touch calls do not reach
        // it.
        destroyed = true;
        super.destroy();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Overlay visibility is recomputed before the superclass handles the new size.
        RichMedia.updateOverlayVisibility();
        super.onSizeChanged(w, h, ow, oh);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!destroyed) {
            // Focus is requested on each touch while the view is alive. The method returns true
            // whatever the superclass returns, so every touch counts as consumed.
            requestFocus();
        }
        super.onTouchEvent(event);
        return true;
    }
    
    
    /**
     * Resolves once, at construction, a chain of private engine fields leading to the deferred
     * native vertical scroll value. If any link is missing the later fields stay null;
     * getNativeScrollY then throws, and resetHeightTask treats that as needing a reset.
     */
    class ScrollOffsetReader {
		Field provider;
		Field awContents;
		Field scrollOffsetManager;
		Field deferredNativeScrollY;
		
		public ScrollOffsetReader(WebView webView) {
			try {
				provider = WebView.class.getDeclaredField("mProvider");
				provider.setAccessible(true);
				Object o = provider.get(webView);
	    		if (null != o) {
	    			awContents = o.getClass().getDeclaredField("mAwContents");
	    			awContents.setAccessible(true);
	    			o = awContents.get(o);
	    			if (o != null) {
	    				scrollOffsetManager = o.getClass().getDeclaredField("mScrollOffsetManager");
	    				scrollOffsetManager.setAccessible(true);
	    				o = scrollOffsetManager.get(o);
	    				if (o != null) {
	    					deferredNativeScrollY = o.getClass().getDeclaredField("mDeferredNativeScrollY");
	    					deferredNativeScrollY.setAccessible(true);
	    				}
	    			}
	    		}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	    /**
	     * Re-reads each link of the chain from the live view on every call, so it follows engine
	     * objects that are replaced after construction.
	     */
	    protected int getNativeScrollY(WebView webView) throws IllegalAccessException  {	    	
			provider.setAccessible(true);
			Object o =  provider.get(webView);
    		awContents.setAccessible(true);
	    	o = awContents.get(o);
    		scrollOffsetManager.setAccessible(true);
	    	o = scrollOffsetManager.get(o);
    		deferredNativeScrollY.setAccessible(true);				    			    	    			    		
    		return  deferredNativeScrollY.getInt(o);
	    }
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Acts only on a call whose eight numeric arguments are all zero and only while the layout
		// height equals boxHeight. For example, with boxHeight 400 the height becomes 395, and
		// later calls no longer match 400, so the shrink happens once until something resets the
		// height.
		if (0 == deltaX && 0 == deltaY  && 0 == scrollX && 0 == scrollY
				&& 0 == scrollRangeX && 0 == scrollRangeY  && 0 == maxOverScrollX && 0 == maxOverScrollY) {
							
			final ViewGroup.LayoutParams lp = this.getLayoutParams();
			if ((null != lp) && (lp.height == boxHeight)) {				
				if (AppContext.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					// Removing before posting collapses repeated calls within 100 ms into a single
					// run of the task.
					handler.removeCallbacks(resetHeightTask);
					handler.postDelayed(resetHeightTask, 100);                    	
				} else {
					lp.height = boxHeight - 5;
					this.setLayoutParams(lp);
					this.requestLayout();					
				}			
			}				
		}
				
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
			
	/**
	 * Box geometry is set by outside code; only boxHeight is read here, as the height that
	 * triggers and bases the 5-pixel shrink.
	 */
	public int boxWidth;
	public int boxX;
	public int boxY;
	public int boxHeight;
	private ScrollOffsetReader scrollOffsetReader;
	private Handler handler = null;
	
	private Runnable resetHeightTask = new Runnable() {
		@Override
		public void run() {				
			boolean needsReset;
			try {
				// A zero native scroll offset means no reset; any failure to read it counts as
				// needing one.
				needsReset = (0 != scrollOffsetReader.getNativeScrollY(StzWebView.this));
			} catch (Exception e) {
				needsReset = true;
			}
			
			if (needsReset) {
				ViewGroup.LayoutParams lp = StzWebView.this.getLayoutParams();
				if (null != lp) {
					lp.height = StzWebView.this.boxHeight - 5;
					StzWebView.this.setLayoutParams(lp);
					StzWebView.this.requestLayout();					
				}
			}
		}
	};	
}
