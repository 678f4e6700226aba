/*
 * Sends a text message on behalf of script. sendSMS first rejects devices that show no telephony,
 * then checks the SEND_SMS permission. It then reaches the SmsManager through reflection, picking
 * the class by API level. The text is split with divideMessage and all parts go to
 * sendMultipartTextMessage without sent or delivery intents. A return of 0 only means the send
 * call returned without an exception, not that the message arrived.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Method;
import java.util.ArrayList;

@ScriptExposed
public class SmsSender 
{
    /**
     * Returns null below ICE_CREAM_SANDWICH, when the reported version is empty, or when reading
     * it throws anything.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String getRadioVersion()
    {
        String radioVersion = null;

        if (AppContext.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                String version = Build.getRadioVersion();

                if (!version.isEmpty())
                {
                    radioVersion = version;
                }
            }
            catch (Throwable e) {}
        }

        return radioVersion;
    }

    @ScriptExposed
    public static int sendSMS(String number, String message)
    {
        // check if it is a phone
        TelephonyManager telephonyManager = (TelephonyManager)AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE); 

        // Returns 8 only when the phone type is NONE and no radio version is found as well. A
        // device reporting a radio version passes even with phone type NONE.
        if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) && (getRadioVersion() == null))
        {
            return 8;
        }

        // get the package name
        String packageName = AppContext.engineHost.context.getPackageName();

        // check permission
        if (AppContext.engineHost.context.getPackageManager().checkPermission(Manifest.permission.SEND_SMS, packageName) != PackageManager.PERMISSION_GRANTED)
        {
            // The permission is checked for this app's own package through the package manager. A
            // missing grant returns 3.
            return 3;
        }

        // now send the sms message
        try
        {
            Class smsManagerClass = null;

            // The class is picked by API level: DONUT and later use android.telephony.SmsManager,
            // earlier versions use the gsm package class.
            if (AppContext.sdkVersion >= Build.VERSION_CODES.DONUT) // i.e. >= 1.6
            {
                smsManagerClass = Class.forName("android.telephony.SmsManager");
            }
            else
            {
                smsManagerClass = Class.forName("android.telephony.gsm.SmsManager");
            }

            //Get the default instance of the SmsManager
            Method getSmsManager = smsManagerClass.getMethod("getDefault");

            // Get sendMultipartTextMessage method
            Method sendMultipartTextMessage = smsManagerClass.getMethod("sendMultipartTextMessage",
                                                                        String.class,
                                                                        String.class,
                                                                        ArrayList.class,
                                                                        ArrayList.class,
                                                                        ArrayList.class);

            //Get divideMessage method
            Method divideMessage = smsManagerClass.getMethod("divideMessage", String.class);

            // obtain smsManager
            Object smsManager = getSmsManager.invoke(smsManagerClass);

            // Call divide message to split message to multiple messages
            ArrayList<String> parts = (ArrayList<String>)divideMessage.invoke(smsManager, message);

            // call sendmultipartTextMessage
            sendMultipartTextMessage.invoke(smsManager, number, null, parts, null, null);
        }
        catch (Exception ex)
        {
            // Lookup failures and exceptions raised by the send itself, which arrive wrapped in
            // InvocationTargetException, all return 1.
            return 1;
        }

        return 0;
    }
}
