/*
 * Drives web views on the Android UI thread for script calls that name each view by an integer id.
 * Most public methods pack their arguments into a Message for a handler on the main looper. The
 * handler is built by the first createWebView, and the posting methods rely on it. handleMessage
 * dispatches on the code to private helpers, which look up the entry in webViews and report a
 * failed operation as event code 4. canGoBack and clearCache instead block the caller until a
 * UI-thread task finishes. activeIds holds the ids created and not yet deleted, and
 * dispatchWebViewEvent forwards events to the native side only for views whose id is still in it.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.RichMedia;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Method;
import java.util.Vector;

@ScriptExposed
public class StzWebViewsManager
{
	/**
	 * Handle given by setRequestHandlerInfo and passed back to the native handleRequest with each
	 * URL.
	 */
	private static int requestHandlerId;
	private static Vector<WebViewEntry> webViews = new Vector<WebViewEntry>();
	/**
	 * Ids given to createWebView and not yet to deleteWebView; its monitor also guards event
	 * dispatch, so removing an id here stops events for that view.
	 */
	private static Vector<Integer> activeIds = new Vector<Integer>();
	/**
	 * An empty string turns off the prefix rewrite in openURL.
	 */
	private static String fileRoot = "";
	
	protected static RequestHook requestHook;
	
	public static RequestHookResponse dispatchRequest( String url)
	{
		// The native result is cast to RequestHookResponse, so it must be that type or null.
		return (RequestHookResponse)handleRequest(requestHandlerId, url);
	}

	/**
	 * Links the script id with its view and the layout params object that updateLayout edits in
	 * place.
	 */
	private static class WebViewEntry
	{
		public WebViewEntry( int id, StzWebView wv, RelativeLayout.LayoutParams lp)
		{
			this.id = id;
			webView = wv;
			layoutParams = lp;
		}
	    public int id;
		public RelativeLayout.LayoutParams layoutParams = null;
		public StzWebView webView = null;
		
	};

	private static Handler handler = null;


	public static void initHandler()
	{
		// Bound to the main looper so each queued operation runs on the UI thread in sending
		// order. msg.obj is int[] for codes 0, 7 and 8, an Integer for 1 and 3 to 6, and {Integer,
		// String} for 2, 9 and 10; unknown codes return false.
		handler = new Handler( Looper.getMainLooper(),  new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // addWebView
					int[] data = (int[]) msg.obj;
					addWebView(data[0], data[1]);
					break;
				case 1: // removeWebView
					removeWebView((Integer) msg.obj);
					break; 
				case 2: // loadUrl
					Object[] args = (Object[]) msg.obj;
					loadUrl(((Integer) args[0]).intValue(),
							(String) args[1]);
					break; 
				case 3: // stopLoading
					stopLoading((Integer) msg.obj);
					break;
				case 4: // goForward
					goForwardInternal((Integer) msg.obj);
					break;
				case 5: // goBack
					goBackInternal((Integer) msg.obj);
					break;
				case 6: // reload
					reloadInternal((Integer) msg.obj);
					break;
				case 7: // setWebViewDisplayBox
					data = (int[]) msg.obj;
					setDisplayBox(data[0], data[1], data[2],
							data[3], data[4]);
					break;
				case 8: // setWebViewVisibility
					data = (int[]) msg.obj;
					setVisible(data[0], data[1] != 0);
					break;
				case 9: // executeJavaScript
					args = (Object[]) msg.obj;
					executeScript(((Integer) args[0]).intValue(),
							(String) args[1]);
					break;
				case 10: // loadHTML
					args = (Object[]) msg.obj;
					loadHtmlInternal(((Integer) args[0]).intValue(),
							(String) args[1]);
					break;
				default:
					return false;
				}
				return true;
			}});
	}
	
	
	private static Runnable visibilityRefresh = new Runnable() {
		public void run() {
			final int count = webViews.size();
			for (int i = 0; i < count; i++) {
				final WebViewEntry entry = webViews.get(i);
				entry.webView.setVisibility(View.GONE);
				entry.webView.setVisibility(View.VISIBLE);
			}
		}};

	/**
	 * Reapplies each entry's stored layout params and asks the view for a new layout.
	 */
	private static Runnable layoutRefresh = new Runnable() {
		public void run() {
			final int count = webViews.size();
			for (int i = 0; i < count; i++) {
				final WebViewEntry entry = webViews.get(i);
				entry.webView.setLayoutParams(entry.layoutParams);
				entry.webView.requestLayout();
			}}};

	public static void pauseAll(boolean globalPause) {
		final int count = webViews.size();
		StzWebView wv;
		for (int i = 0; i < count; i++) {
			wv = (webViews.get(i)).webView;
			// Only a global pause does anything: onPause is reached by reflection with any failure
			// ignored, then pauseTimers runs.
			if (globalPause) {
				// WebView.onPause is called by reflection
				try {
					Method pause = Class.forName("android.webkit.WebView")
							.getMethod("onPause", (Class[]) null);
					pause.invoke(wv, (Object[]) null);
				} catch (Exception e) {
				}
				wv.pauseTimers();
			}
		}
	}

	public static void removeAll() {
		webViews.clear();
	}

	private static void addWebView(int id, int webViewId) {
		StzWebView wv = new StzWebView(AppContext.engineHost.activity, webViewId);
		WebViewEntry entry;

		// The view starts with a zero-size box at 0,0 and is not put in the layout;
		// setVisible(true) adds it and applies the stored box.
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(0,
				0);
		layout.leftMargin = 0;
		layout.topMargin = 0;
		wv.resumeTimers();
		entry = new WebViewEntry(id, wv, layout);
		webViews.add(entry);
	}

	/**
	 * The box fields hold the display box (x, y, width, height). The layout and render are
	 * requested only when the box changed.
	 */
	private static void updateLayout(WebViewEntry entry) {
		RelativeLayout.LayoutParams layout = entry.layoutParams;
		StzWebView wv = entry.webView;
		// A box of 10, 20, 300, 200 against params of 0, 0, 0, 0 copies all four values and
		// refreshes overlay visibility; an unchanged box does nothing.
		if (layout.leftMargin != wv.boxX
				|| layout.topMargin != wv.boxY
				|| layout.width != wv.boxWidth
				|| layout.height != wv.boxHeight) {
			layout.leftMargin = wv.boxX;
			layout.topMargin = wv.boxY;
			layout.width = wv.boxWidth;
			layout.height = wv.boxHeight;
			wv.setLayoutParams(layout);
			RichMedia.updateOverlayVisibility();
		}
	}

	private static void setDisplayBox(int id, int x, int y, int width, int height) {
		// The box is stored even on a hidden view and applied when setVisible next shows it; an
		// unknown id is ignored.
		WebViewEntry entry = findEntry(id);
		if (entry != null) {
			entry.webView.boxX = x;
			entry.webView.boxY = y;
			entry.webView.boxWidth = width;
			entry.webView.boxHeight = height;
			if (entry.webView.visible)
				updateLayout(entry);
		}
	}

	/**
	 * The view is added to or removed from the layout only when its visible flag changes.
	 */
	private static void setVisible(int id, boolean v) {
		WebViewEntry entry = findEntry(id);
		// An unknown id throws inside the try and is swallowed with no event, since there is no
		// view to name; the overlay refresh still runs.
		try {
			if (v != entry.webView.visible) {
				entry.webView.visible = v;
				RelativeLayout rl = (RelativeLayout) AppContext.engineHost.activity
						.findViewById(AppContext.mainLayoutId);
				if (entry.webView.visible) {
					rl.addView(entry.webView, entry.layoutParams);
					updateLayout(entry);
				} else {
					rl.removeView(entry.webView);
				}
			}
		} catch (Exception e) {
			// Event code 4 is the one each of these UI helpers sends from its catch block.
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4, null);
		}
		RichMedia.updateOverlayVisibility();
	}


	public static void resumeAll() {
		final int count = webViews.size();
		StzWebView sw;
		for (int i = 0; i < count; i++) {
			sw = (webViews.get(i)).webView;
			// Timers resume before onResume, the reverse of the order in pauseAll, and this runs
			// for every view.
			sw.resumeTimers();

			// WebView.onResume is called by reflection
			try {
				Method resume = Class.forName("android.webkit.WebView")
						.getMethod("onResume", (Class[]) null);
				resume.invoke(sw, (Object[]) null);
			} catch (Exception e) {
			}
		}
	}

	@ScriptExposed
	public static boolean canGoBack(final int id) {
		// The lookup runs on the calling thread, and an unknown id returns false without touching
		// the UI thread. An interrupted wait returns false if the task has not yet run.
		final WebViewEntry entry = findEntry(id);
		boolean res = false;
		if (entry != null) {
			final boolean[] result = { false };
			final boolean[] done = { false };
			// run on the UI thread and wait for the result
			Runnable runnableRef = new Runnable() {
				public void run() {
					result[0] = entry.webView.canGoBack();
					synchronized (this) {
						done[0] = true;
						this.notify();
					}
				}
			};
			// The monitor is held before posting, so notify cannot run before wait starts. On the UI
			// thread the task runs at once, so done is set and there is no wait.
			synchronized (runnableRef) {
				AppContext.engineHost.activity.runOnUiThread(runnableRef);
				try {
					while (!done[0]) runnableRef.wait();
				} catch (InterruptedException e) {
				}
			}
			res = result[0];
		}
		return res;
	}

	@ScriptExposed
	public static int clearCache(final int id, final int type) {
		// The id is looked up on the UI thread, after a web view that createWebView posted is added;
		// an unknown id clears nothing.
		final int[] result = { 0 };
		final boolean[] done = { false };
		// run on the UI thread and wait for the result
		Runnable runnableRef = new Runnable() {
			public void run() {
				WebViewEntry entry = findEntry(id);
				if (entry != null) result[0] = entry.webView.clearData(type);
				synchronized (this) {
					done[0] = true;
					this.notify();
				}
			}
		};
		synchronized (runnableRef) {
			AppContext.engineHost.activity.runOnUiThread(runnableRef);
			try {
				while (!done[0]) runnableRef.wait();
			} catch (InterruptedException e) {
			}
		}
		// An interrupted wait returns whatever result holds, 0 if the task has not yet run.
		return result[0];
	}

	
	@ScriptExposed
	public static void createWebView(int id, int fsManagerReferenceHandle) {
		// The first create builds the handler that the posting methods send to.
		if (handler == null)
			initHandler();
		// The id becomes active before the view is queued, under the same lock that event dispatch
		// takes.
		synchronized (activeIds) {
			activeIds.add(new Integer(id));
			Message msg = Message.obtain(handler, 0);
			msg.obj = new int[] { id, fsManagerReferenceHandle };

			handler.sendMessage(msg);
		}
	}

	public static void stopAll() {
		for (WebViewEntry se : webViews) {
			se.webView.dispatchPause();
		}
	}
	
	private static void loadUrl( int id, String url)
	{
		WebViewEntry entry = findEntry(id);
		try {
			if (-1 != url.indexOf("://")) {
				if (entry.webView.handleUrl(url) == false)
					entry.webView.loadUrl(url);
			} else {
				String fileUrl = "file://" + url;
				if (entry.webView.handleUrl(fileUrl) == false)
					entry.webView.loadUrl(fileUrl);
			}
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4, null);
		}
	}

	
	@ScriptExposed
	public static void deleteWebView(int id) {
		synchronized (activeIds) {
			// Only the first matching copy of the id is removed, so after a duplicate create the
			// id stays active.
			for (int i = 0; i < activeIds.size(); i++) {
				if (id == activeIds.elementAt(i)) {
					activeIds.removeElementAt(i);
					break;
				}
			}

			// On the main thread the view is removed at once; other threads queue code 1.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				StzWebViewsManager.removeWebView(id);
			} else {
				Message msg = Message.obtain(handler, 1);
				msg.obj = new Integer(id);
				handler.sendMessage(msg);
			}
		}
	}

	public static void clearAllWebViews() {
		for (WebViewEntry se : webViews) {
			se.webView.dispatchResume();
		}
	}

	private static void executeScript(int id, String data) {
		WebViewEntry entry = findEntry(id);
		try {
			entry.webView.evaluateScript(data);
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4, null);
		}
	}
	
	@ScriptExposed
	public static void executeJavaScript(int id, String scriptSource) {
		// The script runs later on the UI thread, and nothing comes back to the caller.
		Message msg = Message.obtain(handler, 9);
		msg.obj = new Object[] { new Integer(id), scriptSource };
		handler.sendMessage(msg);
	}

	private static WebViewEntry findEntry(int id) {
		final int count = webViews.size();
		WebViewEntry entry = null;
		// Linear search that returns the first entry with this script id, or null.
		for (int i = 0; i < count; i++) {
			final WebViewEntry se = webViews.get(i);
			if (se.id == id) {
				entry = se;
				break;
			}
		}
		return entry;
	}
	
	public static String getFileRoot()
	{
		return fileRoot;
	}
	
	private static void loadHtmlInternal( int id, final String data ) {
		WebViewEntry entry = findEntry( id);
		try
		{
			entry.webView.loadHtml(data);
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4, null);
		}
	}	

	public static boolean dispatchWebViewEvent(int webViewId, int eventCode, String eventText) {
		synchronized (activeIds) {
			// Returns false when the view is unknown or its id is no longer active. If the id is
			// in activeIds more than once, the native call runs once per copy and the last result
			// wins.
			WebViewEntry se = findEntryByView(webViewId);
			boolean res = false;
			if (se != null) {
				for (int i = 0; i < activeIds.size(); i++) {
					if (se.id == activeIds.elementAt(i)) {
						res = WebViewEvent.onWebViewEvent( webViewId, eventCode, eventText );
					}
				}
			}
			return res;
		}
	}
	
	private static WebViewEntry findEntryByView(int webViewId) {
		final int count = webViews.size();
		WebViewEntry entry = null;
		for (int i = 0; i < count; i++) {
			final WebViewEntry we = webViews.get(i);
			// Matches the view's own id, which addWebView took from the webViewId argument, not
			// the script id.
			if (we.webView.webViewId == webViewId) {
				entry = we;
				break;
			}
		}
		return entry;
	}
	
	@ScriptExposed
	public static void goBack(int id) {
		Message msg = Message.obtain(handler, 5);
		msg.obj = new Integer(id);
		handler.sendMessage(msg);		
	}
	
	@ScriptExposed
	public static void goForward(int id) {
		Message msg = Message.obtain(handler, 4);
		msg.obj = new Integer(id);
		handler.sendMessage(msg);		
	}
	
	private static void removeWebView(int id) {
		StzWebView wv = null;
		WebViewEntry entry = findEntry(id);
		// An unknown id is ignored. The view leaves the layout and the list before destroy, so
		// later lookups no longer find it.
		if (entry == null) return;
		RelativeLayout rl = (RelativeLayout) AppContext.engineHost.activity
				.findViewById(AppContext.mainLayoutId);
		rl.removeView(entry.webView);
		webViews.remove(entry);
		wv = entry.webView;

		wv.destroy();
		RichMedia.updateOverlayVisibility();
	}
	
	public native static Object handleRequest(int requestHookId, String url);
	
	private static void stopLoading(int id) {
		WebViewEntry entry = findEntry(id);
		try {
			entry.webView.stopLoading();
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4, null);
		}
	}
	
	private static void goForwardInternal( int id) {
		WebViewEntry entry = findEntry(id);
		try {
			// Moves only when forward history exists; otherwise nothing happens and no event is
			// sent.
			if (entry.webView.canGoForward())
				entry.webView.goForward();
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4,
					null);
		}
	}

	
	private static void goBackInternal(int id) {
		WebViewEntry entry = findEntry(id);
		try {
			if (entry.webView.canGoBack())
				entry.webView.goBack();
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4,
					null);
		}
	}
	
	private static void reloadInternal(int id) {
		WebViewEntry entry = findEntry(id);
		try {
			entry.webView.reload();
		} catch (Exception e) {
			if (entry != null) dispatchWebViewEvent(entry.webView.webViewId, 4,
					null);
		}
	}
	
	@ScriptExposed
	public static void loadHTML(int id, final String data) {
		Message msg = Message.obtain(handler, 10);
		// The id is autoboxed to Integer, the type the handler casts args[0] to.
		msg.obj = new Object[] { id, data };
		handler.sendMessage(msg);
	}
	
	@ScriptExposed
	public static void openURL(int id, String url) {
		if (!fileRoot.isEmpty())
			url = url.replace(fileRoot, "file:///");
		Message msg = Message.obtain(handler, 2);
		msg.obj = new Object[] { id, url };
		handler.sendMessage(msg);		
	}
	
	@ScriptExposed
	public static void reload(int id) {
		Message msg = Message.obtain(handler, 6);
		msg.obj = new Integer(id);
		handler.sendMessage(msg);		
	}
	
	@ScriptExposed
	public static void setRequestHandlerInfo(int handle, String root) {
		// Both values are replaced on each call; the root is also returned by getFileRoot.
		requestHandlerId = handle;
		fileRoot = root;
	}

	@ScriptExposed
	public static void setWebViewDisplayBox(int id, int x, int y, int w, int h) {
		Message msg = Message.obtain(handler, 7);
		msg.obj = new int[] { id, x, y, w, h};
		handler.sendMessage(msg);
	}

	@ScriptExposed
	public static void setWebViewVisibility(int id, boolean b) {
		Message msg = Message.obtain(handler, 8);
		// The flag travels as 1 or 0 and becomes a boolean again in the handler.
		msg.obj = new int[] { id, b ? 1 : 0 };
		handler.sendMessage(msg);
	}
	
	@ScriptExposed
	public static void stop(int id) {
		Message msg = Message.obtain(handler, 3);
		msg.obj = new Integer(id);
		handler.sendMessage(msg);		
	}
	
	@ScriptExposed
	static class RequestHookResponse {
		/**
		 * Set only by the constructor, from the values it is given.
		 */
		byte[] data;
		String mimeType;
		int status;

		@ScriptExposed
		public RequestHookResponse(byte[] _data, String _mimeType, int _status) {
			data = _data;
			mimeType = _mimeType;
			status = _status;
		}
	}
}
