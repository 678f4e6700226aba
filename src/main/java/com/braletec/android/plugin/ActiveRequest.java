package com.braletec.android.plugin;

/**
 * ActiveRequest is a singleton representing the current web request.
 */
public class ActiveRequest {

	/***
	 * Reset the request
	 */
	static void reset() {
		instance = null;
	}
	
	/***
	 * Create a new request
	 */
	static void create(int cookie) {
		// Replaces any earlier request, so only one is held at a time. reset drops it.
		instance = new ActiveRequest(cookie);
	}
	
	private int cookie = 0;

	private ActiveRequest(int cookie){
		this.cookie = cookie;
	}
	
	//the unique referenced instance of the java class
	private static ActiveRequest instance = null;
}
