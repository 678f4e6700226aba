/*
 * Handles the web command "authenticate" by checking the OS level, the fingerprint permission, the
 * hardware, enrolment and a secure lock screen, then opening the device credential confirmation
 * screen with request code 7. The command id and callback names are kept in fields, so
 * onActivityResult can later answer the same command with onSuccess, or with onError and an
 * errorMsg. A non-null successCallback marks a request as pending. sendError and a successful
 * result both clear the stored callbacks, so the next command is accepted.
 */
package com.braletec.android.plugin.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import com.braletec.android.plugin.annotation.PluginInfo;
import com.braletec.android.plugin.PluginBase;
import com.braletec.android.plugin.PluginHost;
import com.braletec.android.richmedia.AppContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@PluginInfo
public class FingerprintPlugin extends PluginBase
{
    /**
     * Set in initialize; onWebCommand calls getActivity on it, so initialize must run before any
     * command arrives.
     */
    private PluginHost m_host ;
    private int callbackId;
    private String errorCallback;
    private String successCallback;
	
	
    /**
     * Sends {"errorMsg": msg} to the stored onError name, or an empty {} when msg is null. It then
     * resets even when no onError was given, which frees the plugin for the next command.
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

    
    private void reset()
    {
    	this.successCallback = this.errorCallback = null;
    }
    
    @Override
	public void destroy() 
    {
	} 

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
		// 7 is the request code passed to startActivityForResult below; results with any other
		// code are ignored.
		if( requestCode == 7 )
		{
			if( resultCode == Activity.RESULT_OK )
			{
		    	callback(this.callbackId, successCallback, null);
				reset();
			}
			else
			{
		    	// Every result other than RESULT_OK is reported as AuthenticationFailed, including
		    	// the user backing out of the screen.
		    	sendError("AuthenticationFailed");
			}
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
			Log.e("UXFMEAUTH", "Invalid Web Command" );
			return;
		}
			
    	// check if we are busy
		if( null != this.successCallback )
		{
			// The rejected caller is answered through its own id and onError name with null
			// params, and the pending request's stored callbacks are left untouched.
			String onError = getStringOrNull( args, "onError");
		    if( onError != null )
		    	callback(id, onError, null);	
	     	return;
		}
		
		// store the web command params for later
		// we may need to return them from the activity result 
		this.callbackId = id;
		this.errorCallback = getStringOrNull( args, "onError");
		this.successCallback = getStringOrNull( args, "onSuccess");
		String message = getStringOrNull(args, "message");

		// The callbacks are stored before the name check, so an unknown command still reaches its
		// own onError with an empty {} payload.
		if( !"authenticate".equals(name) )
		{
			Log.e("UXFMEAUTH", "Unknown command " + name);
			sendError(null);
			return;
		}
		
		// FingerprintManager and isDeviceSecure need API 23, so older devices stop here before
		// those calls are made.
		if( AppContext.sdkVersion < Build.VERSION_CODES.M )	
		{
        	sendError("NotSupported");
	      	return;
		}

		Activity activity = m_host.getActivity();

		FingerprintManager fmanager = activity.getSystemService(FingerprintManager.class);
	
		if( activity.checkCallingOrSelfPermission(android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED ) 
		{
			sendError("AccessDenied");
			return;
		}
		
		if( null == fmanager || !fmanager.isHardwareDetected() )
		{
        	sendError("NotSupported");
	      	return;
		}
				
		KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
		if( !fmanager.hasEnrolledFingerprints() || !km.isDeviceSecure() )
		{
        	sendError("NotConfigured");
	      	return;
		}

		// The message becomes the screen's description, and the null title leaves the system
		// default. The method returns null when there is no secure lock screen, and that case is
		// reported as NotConfigured.
		Intent intent = km.createConfirmDeviceCredentialIntent(null, message);
		if (intent != null)
		{
			activity.startActivityForResult(intent, 7);
		}
		else
		{
        	sendError("NotConfigured");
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
		return "FINGERPRINT";
	}
	
	@Override
	public boolean isEnabled()
	{
		return false;
	}

}
