/*
 * Exposes device levels to script: screen brightness, heap usage and cellular signal strength.
 * Brightness is read straight from the activity window. Brightness writes are posted to a handler
 * on the main looper, so they reach the window on the UI thread. Heap figures come from the
 * Runtime after a forced collection. Signal strength is cached in a static by a PhoneStateListener
 * that startSignalListening registers. getSignalStrength returns 0 until that listener has been
 * registered and has received an update.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class LevelManager extends PhoneStateListener
{
    /**
     * Percentage from 0 to 100. It is written on the telephony callback thread and read by script
     * callers, so every access goes through signalLock.
     */
    private static int signalStrength = 0;
    private static Object signalLock = new Object();
    /**
     * One shared array holding used kB at index 0 and total kB at index 1. Each call to
     * getMemoryUsage overwrites it and returns the same instance, so values a caller kept are
     * changed by the next call.
     */
    private static int memoryStats[] = { 0, 0 };

    /**
     * Bound to the main looper, so setBrightnessLevel may be called from any thread while the
     * window attributes are only changed on the UI thread.
     */
    private static Handler brightnessHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg)
        {
            boolean bRet = true;

            switch (msg.what)
            {
                case 0:
                {
                    // The boxed Integer placed in msg.obj by setBrightnessLevel.
                    int nBrightnessPercentage = (Integer)msg.obj;

                    Window window = AppContext.engineHost.activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();

                    // Never apply a zero brightness
                    if (nBrightnessPercentage == 0)
                    {
                        ++nBrightnessPercentage;
                    }

                    // Window brightness is a fraction, so 75 becomes 0.75, and a requested 0 is
                    // first raised to 1 and becomes 0.01.
                    params.screenBrightness = ((float)nBrightnessPercentage) / 100.f;

                    window.setAttributes(params);
                }
                break;

                default:
                {
                    // Returning false lets the Handler fall back to its own handleMessage for
                    // unknown message codes.
                    bRet = false;
                }
                break;
            }

            return bRet;
        }
    });

    public static void startSignalListening()
    {
        TelephonyManager telephonyManager = (TelephonyManager)AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);

        // Each call registers a fresh listener instance. Any number of them all write the same
        // static field.
        telephonyManager.listen(new LevelManager(), LISTEN_SIGNAL_STRENGTH);
    }
    
    @ScriptExposed
    public static int getBrightnessLevel()
    {
        WindowManager.LayoutParams params = AppContext.engineHost.activity.getWindow().getAttributes();

        // A negative value means the value is system managed: we return a dummy value
        int nBrightnessPercentage = 50;
        // A negative screenBrightness means no override is set. Otherwise the fraction is scaled
        // and rounded, so 0.256 gives 26.
        if (!(params.screenBrightness < 0))
        {
            nBrightnessPercentage = Math.round(100.f * params.screenBrightness);
        }

        return nBrightnessPercentage;
    }
    
    @ScriptExposed
    public static int[] getMemoryUsage()
    {
        // force a Garbage Collector to avoid measure errors
        System.gc();

        // memoryUsage in kbytes
        memoryStats[1] = (int)(Runtime.getRuntime().totalMemory() >> 10);
        // Used memory is total minus free, each shifted right by 10 to get kB. For example 8388608
        // bytes total gives 8192.
        memoryStats[0] = memoryStats[1] - (int)(Runtime.getRuntime().freeMemory() >> 10);

        return memoryStats;
    }

    @Override
    public void onSignalStrengthChanged(int asu)
    {
        // The ASU value is mapped to 0 to 100 by integer division by 31. For example 16 gives
        // 1600/31 = 51, and 31 gives 100. Zero, negative values and the 99 code all store 0.
        synchronized(signalLock)
        {
            // 99 means the strength is unknown
            if (asu > 0 && asu != 99)
            {
                // convert asu to percentage
                signalStrength = (asu * 100) / 31;
            }
            else
            {
                signalStrength = 0;
            }
        }

        super.onSignalStrengthChanged(asu);
    }

    @ScriptExposed
    public static int getSignalStrength()
    {
        synchronized(signalLock)
        {
            return signalStrength;
        }
    }
    
    @ScriptExposed
    public static void setBrightnessLevel(int nBrightnessPercentage)
    {
        // Message.obtain takes a pooled message aimed at brightnessHandler with what set to 0,
        // which selects the brightness branch of the callback.
        Message message = Message.obtain(brightnessHandler, 0);
        message.obj = new Integer(nBrightnessPercentage);

        brightnessHandler.sendMessage(message);
    }
}
