/*
 * Turns an incoming data SMS into a scripted launch. onReceive rebuilds each PDU into a message
 * object, joins their display bodies in order into one string, and hands that string to
 * ScriptedLaunchManager.
 */
package com.braletec.android.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

public class SMSReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String message = null;
		
    	try{
    		// Only the data-SMS broadcast is read. Any other action, or any exception while
    		// decoding, leaves message null, so nothing is launched.
    		if(intent.getAction().equals("android.intent.action.DATA_SMS_RECEIVED")){
					Class<?> smsMessageClass = null;
					// The message class is chosen by sdkVersion, and reflection lets the same code
					// call either one.
					if(AppContext.sdkVersion >= 4) {
						smsMessageClass = Class.forName("android.telephony.SmsMessage");
					} else {
						smsMessageClass = Class.forName("android.telephony.gsm.SmsMessage");
					}
					
					Method createFromPdu = smsMessageClass.getMethod("createFromPdu", new Class[]{byte[].class});
			        Method getDisplayMessageBody = smsMessageClass.getMethod("getDisplayMessageBody", new Class[]{});
	   				StringBuilder messageBuilder = new StringBuilder();
	   				
	   				Object[] msgs = null;
	   		        Bundle bundle = intent.getExtras();
	   				if (bundle != null) {
	   				        // A long message arrives as several PDUs, and joining their bodies
	   				        // restores the full text: parts "ab" and "cd" give "abcd".
	   				        Object[] pdus = (Object[]) bundle.get("pdus");
	   				        msgs = new Object[pdus.length];
	   				        for (int i=0; i < pdus.length; i++) {
	   				        		// createFromPdu is static, so invoke ignores the object passed
	   				        		// as its receiver.
	   				        		msgs[i] = createFromPdu.invoke(smsMessageClass, (byte[])pdus[i]);
	   				        }
	   				}
	   				
	   				if (msgs != null) {
	   				    for (int i=0; i<msgs.length; i++) {
	   				    	messageBuilder.append((String)getDisplayMessageBody.invoke(msgs[i]));
	   				    }
	   				    message = messageBuilder.toString();
	   				}
    			}
    	} catch(Exception ignore) {
        }
    	
		if (message != null) {
			ScriptedLaunchManager.getInstance(context).handleScriptedLaunch(context, message);
		}
	}
}
