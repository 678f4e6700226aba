/*
 * Keeps application-wide state: onCreate stores the application context and registers activity
 * lifecycle callbacks, which tell AppContext.engineHost when the app moves to foreground or
 * background and when activities pause and resume, and pass resumes to PluginDispatcher.
 * getPlugins builds a registry of plugin instances on first use from a string array of class names
 * and returns the shared table.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginDispatcher;

import java.util.Hashtable;

import tdp.app.col.R;

public class RichMediaApplication extends Application {
    /**
     * The started activity last recorded; null means the app is in the background, so the next
     * start counts as a return to foreground.
     */
    private static Activity foregroundActivity;
    private static Context appContext;
    private static Hashtable<String, PluginBase> pluginRegistry = new Hashtable<String, PluginBase>();

    public static Hashtable<String, PluginBase> getPlugins() {
        // Loading happens only while the table is empty, so a run that added nothing tries again
        // on the next call; appContext must already be set by onCreate.
        if (pluginRegistry != null && pluginRegistry.isEmpty()) {
            String[] plugins = null;
            try {
                plugins = appContext.getResources().getStringArray(R.array.stz_plugin_list);
            } catch (Resources.NotFoundException e) {
                // resources do not contain plugin list
            }
            if (plugins != null) {
                try {
                    // Plugins are keyed by getName, so a later plugin with the same name replaces
                    // an earlier one; a class that fails to load or instantiate ends the loop,
                    // keeping those already added.
                    for (String eachPlugin : plugins) {
                        Class<?> cls = Class.forName(eachPlugin);
                        PluginBase plugin = (PluginBase) cls.newInstance();
                        String key = plugin.getName();
                        pluginRegistry.put(key, plugin);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pluginRegistry;
    }

	private void registerLifecycleCallbacks() {
        // forward activity lifecycle events to the engine host and the plugins
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle instanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
                if (AppContext.engineHost != null) AppContext.engineHost.captureOrientationState();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (AppContext.engineHost != null) {
                    AppContext.engineHost.onActivityResumed();
                }
                PluginDispatcher.dispatchActivityCreated(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                if (foregroundActivity == null && AppContext.engineHost != null) AppContext.engineHost.onAppForeground();
                foregroundActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only the recorded activity's stop counts as going to background, so stopping an
                // activity that another one has already replaced does nothing.
                if (activity == foregroundActivity) {
                    if (AppContext.engineHost != null && AppContext.engineHost.isRunning()) AppContext.engineHost.onAppBackground();
                    foregroundActivity = null;
                }
            }
        });
	}

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        registerLifecycleCallbacks();
    }
}
