/*
 * Drives the notification LED through a single notification with id 0. State 0 cancels it, state 2
 * blinks it using the stored on and off times, and any other non-zero state shows it with both
 * times set to 0. The color and timing are kept in static fields, and setColor and setTimeConfig
 * re-post the notification only when the current state uses the changed value. Only setState
 * fetches the NotificationManager, and state becomes non-zero only through setState, so the
 * re-posts in the other setters always find the manager set.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class LEDHandler {

	private static NotificationManager notificationManager = null;
	
	private static int state = 0; // ledOff
	/**
	 * The default is opaque white in ARGB.
	 */
	private static int color = 0xFFFFFFFF;
	private static int onTime = 0;
	private static int offTime = 0;
	
	@ScriptExposed
	static boolean construct() {
		return true;
	}
	
	@ScriptExposed
	static void destroy() {
	}
	
	@ScriptExposed
	static void setColor(int col) {
		color = col;
		if(state != 0){
			Notification notification = new Notification();
			// Clearing DEFAULT_LIGHTS keeps the system's default light from replacing the ledARGB
			// and the timings set here.
			notification.defaults &= ~Notification.DEFAULT_LIGHTS;

			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = col;
			// In any non-blink state the on and off times stay at 0, the defaults of a new
			// Notification.
			if(state == 2) {
				notification.ledOffMS = offTime;
				notification.ledOnMS  = onTime;
			}
			notificationManager.notify(0, notification);
		}
		return ;
	}
	
	@ScriptExposed
	static void setState(int statemode) {

		if(notificationManager==null) {
			notificationManager = (NotificationManager)AppContext.engineHost.context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
 
		if(statemode == 0){
			notificationManager.cancel(0);
		} else {  
			Notification notification = new Notification();
			notification.defaults &= ~Notification.DEFAULT_LIGHTS;

			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = color;
			if(statemode == 2){
				notification.ledOffMS = offTime;
				notification.ledOnMS = onTime;
			} else {
				notification.ledOffMS = 0;
				notification.ledOnMS = 0;
			}
			notificationManager.notify(0, notification);			
		}
		// Saved after posting; any non-zero value other than 2 posts like the steady mode.
		state = statemode;
	}
	
	@ScriptExposed
	static void setTimeConfig(int timeon, int timeoff) {
		onTime = timeon;
		offTime = timeoff;
		// Outside blink mode the times are only stored and take effect at the next setState(2).
		if(state == 2) { //BLINK
			Notification notification = new Notification();
			notification.defaults &= ~Notification.DEFAULT_LIGHTS;
			
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = color;
			notification.ledOffMS = offTime;
			notification.ledOnMS = onTime;
			notificationManager.notify(0, notification);
		}
		return ;
	}
}
