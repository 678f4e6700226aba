package com.braletec.android.rmengineport.basics;

import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class AndroidThread
{
	/**
	 * Only the last started thread is kept. A later start() replaces it, so terminate() acts on
	 * the newest one.
	 */
	private static Thread worker;
	
    /**
     * Creates and starts a thread which calls onThreadMainT with
     * int_param as a parameter
     *
     * @param int_param the value passed to onThreadMainT
     */
    @ScriptExposed
    public static void start(final int int_param)
    {
    	worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The native callback runs on the new thread, not on the caller's.
                onThreadMainT(int_param);
            }
          });
    	worker.start();
    }

    public native static void onThreadMainT(int int_param);
    

    /**
     * Terminates the worker thread
     */
    @ScriptExposed
    public static void terminate()
    {
    	if (worker != null) worker.interrupt();
    }
}
