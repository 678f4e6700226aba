package com.braletec.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.richmedia.RichMediaApplication;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/***
 * The plugin dispatcher has the task of delivering data (commands, lifecycle events, ...) to all the
 * registered plugins.
 */ 
public class PluginDispatcher {

	public static void dispatchActivityCreated(Activity activity) {
		Hashtable<String, PluginBase> plugins = RichMediaApplication.getPlugins();
		for (PluginBase iPlugin : plugins.values()) {
			iPlugin.onActivityReady(activity);
		}
	}

	public static void dispatchCommand(Context iContext, Map<String,String> ioMapToExpose) {
		// Commands without a request cookie go out with cookie 0.
		dispatchCommandAt(iContext, ioMapToExpose, 0);
	}

	public static void dispatchCommandAt(Context iContext, Map<String,String> ioMapToExpose, int cookie) {
		// stop at the first enabled plugin that handles the command
		Hashtable<String, PluginBase> plugins = RichMediaApplication.getPlugins();
		// Hashtable iteration order is unspecified, so which plugin counts as first is not fixed.
		// CameraPlugin is never asked here because its isEnabled is false.
		for (PluginBase iPlugin : plugins.values()) {
			if (iPlugin.isEnabled() && iPlugin.handleCommand(iContext,ioMapToExpose,cookie))
			{
				break;
			}
		}
	}

	public void destroyAll() {
		Enumeration<PluginBase> plugins = RichMediaApplication.getPlugins().elements();
		while (plugins.hasMoreElements()) {
			PluginBase iPlugin = plugins.nextElement();
			// Each plugin is destroyed before the table is cleared, and the active request is
			// dropped last.
			iPlugin.destroy();
		}
		RichMediaApplication.getPlugins().clear();
		ActiveRequest.reset();
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for (PluginBase iPlugin : RichMediaApplication.getPlugins().values()) {
			iPlugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Process the feature request for the plugins.
	 * 
	 * @param cookie the request cookie used to deliver the data back to the widget
	 */
	public void initAll(int cookie, PluginHost host) {
		Hashtable<String, PluginBase> map = RichMediaApplication.getPlugins();
		if (null == map) {
			return;
		}
		
		ActiveRequest.create(cookie);
		
		// One try wraps the whole loop, so an exception from one plugin leaves the remaining ones
		// uninitialized.
		try {
			// give the host to every plugin
			for (String iAlias : map.keySet()) {
				PluginBase iPlugin = map.get(iAlias);
				// The web id must be set before initialize so that any callback made during or
				// after it targets this cookie.
				iPlugin.setWebId(cookie);
				RMEInterface.enableWebFeature(cookie, iAlias);
				iPlugin.initialize(host);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void dispatchWebCommand(String alias, int cookie, String command, String paramsAsJSON) {
		// The plugin is looked up by its alias, and receives only the command.
		PluginBase plugin = RichMediaApplication.getPlugins().get(alias);
		if (null != plugin) {
			plugin.onWebCommand(cookie, command, paramsAsJSON);
		}
	}

	public void pauseAll() {
		Hashtable<String, PluginBase> plugins = RichMediaApplication.getPlugins();
		for (PluginBase plugin : plugins.values()) {
			plugin.onPause();
		}
	}

	public void resumeAll() {
		Hashtable<String, PluginBase> plugins = RichMediaApplication.getPlugins();
		for (PluginBase plugin : plugins.values()) {
			plugin.onResume();
		}
	}

}
