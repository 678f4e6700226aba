/*
 * Answers script queries about the host application's package data and about the device's model,
 * OS, language and identifiers. Each method reads its value fresh from the engine host's context,
 * PackageManager, Build or system properties, and nothing is kept between calls. The package
 * lookups catch NameNotFoundException and return null, while a lookup that succeeds with a null
 * name or label returns "".
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class DeviceInformation { 
	
	@ScriptExposed
	public static String getApplicationBundleName() {
		// null is returned only when the package lookup throws.
		String packageName = null;
		try {
			packageName = AppContext.engineHost.context.getPackageManager().getPackageInfo(AppContext.engineHost.context.getPackageName(), 0).packageName;
			if(packageName == null) {
				packageName = "";
			}
		} 
		catch (NameNotFoundException e) {
		}
		return packageName;
	}

	@ScriptExposed
	public static String getApplicationName() {
		String appName = null;
		try {
			ApplicationInfo info = AppContext.engineHost.context.getPackageManager().getApplicationInfo(AppContext.engineHost.context.getPackageName(), 0);
			appName = (String)AppContext.engineHost.context.getPackageManager().getApplicationLabel(info);
			if(appName == null) {
				appName = "";
			}
		} catch (NameNotFoundException e1) {
		}
		return appName;
	}

	@ScriptExposed
	public static String getApplicationVersion() {
		String appVersion = null;
		try {
			// The versionName is not normalized, so it can be null even when the lookup succeeds.
			appVersion = AppContext.engineHost.context.getPackageManager().getPackageInfo(AppContext.engineHost.context.getPackageName(), 0).versionName;
		} 
		catch (NameNotFoundException e) {
		}
		return appVersion;
	}
	
	@ScriptExposed
	public static String getApplicationVersionCode() {
		String appVersionCode = null;
		try {
			// The int versionCode is turned into decimal text, so 12 gives "12"; on a failed
			// lookup the stack trace is printed and null is returned.
			appVersionCode = "" + AppContext.engineHost.context.getPackageManager().getPackageInfo(AppContext.engineHost.context.getPackageName(), 0).versionCode;
		} 
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionCode;		
	}
	
	@ScriptExposed
	public static String getCLCompatibleDeviceLiteral() {
		return android.os.Build.MODEL;	
	}
	
	@ScriptExposed
	public static String getCLCompatibleOSLiteral() {
		return "Android";
	}
	
	@ScriptExposed
	public static String getDeviceLiteral() {
		// Inside the character class the commas are literal, so each of ( ) [ ] = / and ','
		// becomes '-' while spaces stay: MANUFACTURER "maker" and MODEL "X1 (A/B)" give
		// "g_maker_X1 -A-B-".
		return "g_"+android.os.Build.MANUFACTURER +"_"+ android.os.Build.MODEL.replaceAll("[\\(,\\),\\[,\\],=,/]", "-");
	}
	
	@ScriptExposed
	public static String getISOLanguageName() {
		return System.getProperty("user.language");
	}
	
	@ScriptExposed
	public static String getOSLiteral() {
		if (1 == AppContext.productType) {
			// A productType of 1 selects the "OMS." prefix, otherwise "Android.". Both append os.name
			// and the release string.
			return ("OMS." + System.getProperty("os.name") + "/" + android.os.Build.VERSION.RELEASE);				
		} else {
			return ("Android." + System.getProperty("os.name") + "/" + android.os.Build.VERSION.RELEASE);				
		}
	}
	
	@ScriptExposed
	public static String getUniqueDeviceID() {
		return Secure.getString(AppContext.engineHost.context.getContentResolver(), Secure.ANDROID_ID);
	}
	
    @ScriptExposed
	public static String getUniqueSubscriberID() {
		// Returns "" when the manager exists but reports no subscriber id, and null when there is
		// no manager or the call throws.
		String id = null;
		TelephonyManager tm = (TelephonyManager)AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			if (tm != null) {
			    id = tm.getSubscriberId();
				if(id == null) {
					id = "";
				}
			}
		}
		catch (Exception e) {
			// getSubscriberId failed: return null
			id = null;
		}

		return id;
	}
	
	@ScriptExposed
	public static boolean hasStableDeviceID() {
		// A constant: reports true on every device without checking anything.
		return true;
	}
}
