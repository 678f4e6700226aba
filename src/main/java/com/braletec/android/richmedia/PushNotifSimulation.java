/*
 * Handles a link whose data string starts with the app's URI scheme followed by
 * "://PNSimulation?sl=". It strips that prefix, URL-decodes the rest as UTF-8 and passes it to
 * ScriptedLaunchManager as a scripted launch. A missing or different data string only closes the
 * activity, which finishes in onCreate on every path without showing a screen.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;

import tdp.app.col.R;

public class PushNotifSimulation   extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
        Intent pendingIntent = getIntent();
        if (pendingIntent != null && pendingIntent.getDataString() != null) {
        	String scheme = getString(R.string.stz_uri_scheme);
        	String pendingUri = pendingIntent.getDataString();
        	String prefix = scheme + "://PNSimulation?sl=";
            if (pendingUri.startsWith(prefix)) {
            	pendingUri = pendingUri.replace(prefix, "");
            } else {
            	finish();
            	return;
            }
            try {
				// If decoding fails, the exception is ignored and the undecoded remainder is
				// passed on.
				pendingUri = URLDecoder.decode(pendingUri, "UTF-8");
			} catch (Exception e) {}
            ScriptedLaunchManager.getInstance(PushNotifSimulation.this).handleScriptedLaunch(PushNotifSimulation.this, pendingUri);
         }
        
		finish();
	}
	

}
