package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

/**
 * The VoiceCall class represents a voice call.
 */
@ScriptExposed
public class VoiceCall {

	/**
	 * Initiates a communication to a given address  
	 * @param address
	 * @return 0 for success (also when address is null)
	 * 		- 3: security error
	 * 		- 1: runtime error
	 * 		- 8: no telephony available
	 */
	@ScriptExposed
	public static int makeCall(String address) {
		// A null address does nothing and still returns 0.
		int result = 0;
		if (address != null) {
			TelephonyManager manager = (TelephonyManager)AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			    result = 8;
			} else {
				try {
					// Uri.encode escapes characters such as '#' that would otherwise end the tel:
					// number. ACTION_DIAL opens the dialer prefilled; the user places the call.
					Uri uri = Uri.parse("tel:" + Uri.encode(address));
			        Intent in = new Intent(Intent.ACTION_DIAL, uri);
			        AppContext.engineHost.activity.startActivity(in);
			    } catch (Exception e) {
			    	if (e instanceof SecurityException) {
				    	result = 3;
				    } else {
				    	result = 1;
				    }
			    }
			}
		}
		return result;
	}

}
