/*
 * Abstract base for plugins: subclasses supply a name, an enabled flag, lifecycle hooks and
 * command handlers, while the class keeps a webId that the dispatcher's initAll assigns through
 * setWebId just before calling initialize. The callback helpers forward that webId together with
 * the caller's cookie to RMEInterface, and the static JSON helpers let subclasses read optional
 * fields without handling JSONException themselves.
 */
package com.braletec.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginBase {

	/* interfaces */

	public abstract String getName();

	public abstract boolean isEnabled();

	/**
	 * Package-private and final, so only code in this package, such as initAll, can assign it;
	 * until then callbacks go out with webId 0.
	 */
	final void setWebId(int webId) {
		this.webId = webId;
	}

	/* public api */

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onWebCommand(int cookie, String command, String paramsAsJson);

	public abstract void onActivityReady(Activity activity);

	public abstract void onPause();

	public abstract void onResume();

	public abstract void destroy();

	public abstract boolean initialize(PluginHost host);

	public abstract boolean handleCommand(Context context, Map<String,String> mapToExpose, int cookie);

	/* utility methods */

	protected boolean callback(int cookie, String callback, String paramsAsJson) {
		return RMEInterface.callWebCommandCallback(webId, cookie, callback, paramsAsJson);
	}

	protected boolean callWithParams(int cookie, String callback, String[] names, Object[] values) {
		return RMEInterface.callWebCommandCallbackWithParams(webId, cookie, callback, names, values);
	}

	/**
	 * A missing key or a value org.json cannot read as a boolean throws, which is swallowed so the
	 * default comes back instead.
	 */
	protected static boolean getBooleanOrDefault(JSONObject o, String key, boolean defaultVal) {
		boolean val = defaultVal;
		try {
			val = o.getBoolean(key);
		} catch(JSONException e) {
		}
		return val;
	}

	protected static String getStringOrNull(JSONObject o, String key) {
		String val = null;
		try {
			val = o.getString(key);
		} catch(JSONException e) {
		}
		return val;
	}

	protected static JSONObject getJsonObjectOrNull(JSONObject o, String key) {
		JSONObject val = null;
		try {
			val = o.getJSONObject(key);
		} catch(JSONException e) {
		}
		return val;
	}

	/* private */

	private int webId = 0;

}
