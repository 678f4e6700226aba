package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.os.Vibrator;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

/**
 * The VibratorManager class allows the content to control the device vibrator.
 * 
 * <p>
 * Vibrator control is available only on certain devices.
 * </p>
 */
@ScriptExposed
public class VibratorManager {
	/**
	 * Makes the device vibrate.
	 * @param millisec Duration of the vibration, in milliseconds, as follows:
	 * -- 0: Turn the vibrator off. </li>
	 * -- Positive integer: Vibrate for that period. </li>
	 * -- Negative integer: Vibrate for 24 hours. </li>
	 * @return 0 if the vibration commences; any other value indicates an error
	 * 		- 3: security error
	 * 		- 1: runtime error
	 * 		- 8: no vibrator service
	 */
	@ScriptExposed
    public static int vibrate(long millisec){        
        // Stays 1 when a non-security exception is caught.
        int result = 1;
        
        Vibrator vibrator =(Vibrator)AppContext.engineHost.context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null){
            result = 8;
        } else {
        	if (millisec < 0) {
        		// Negative durations become 24 h = 24*60*60*1000 = 86,400,000 ms.
        		millisec = 24 * 60 * 60 * 1000;
        	}
            if (millisec == 0) {
                try{
                    vibrator.cancel();
                    result = 0;
                } catch(Exception e) {
                    if(e instanceof SecurityException){
                        result = 3;
                    }
                }
            } else {
                try{
                	// Stops any running vibration so the new duration replaces it.
                	if (vibrator.hasVibrator()) {
    	                vibrator.cancel();
                	}
                    vibrator.vibrate(millisec);
                    result = 0;
                } catch(Exception e){
                    if(e instanceof SecurityException) {
                        result = 3;
                    }
                }
            }
        }
        return result;
    }
}
