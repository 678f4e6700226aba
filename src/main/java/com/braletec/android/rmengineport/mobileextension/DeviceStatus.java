/*
 * Reads network state for scripts: the Wi-Fi IP and SSID from WifiManager, and the operator names,
 * MCC/MNC, cell location and roaming from TelephonyManager. getWifiIP is the shared helper:
 * getCellularIP uses it to exclude the Wi-Fi interface, and getNetworkType uses it to replace the
 * cellular category with 3 when Wi-Fi has an address. The array-returning methods put a status
 * code in slot 0 (0 on success, 7 when a telephony call failed, 8 when no manager was obtained).
 * Slots that were never read stay 0. Nothing is cached, and each call queries the system services
 * again.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

@ScriptExposed
public class DeviceStatus {

	@ScriptExposed
	public static String getCellularIP() {
		String cellIp = null;
		// getWifiIP gives "" when there is no Wi-Fi address, or null when its lookup failed, so no
		// interface matches it then.
		String wifiIp = getWifiIP();
		
	    try {
			// simplistic approach : if the active interface is not the wifi one, then
			// consider it is the cellular one
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            NetworkInterface intf = en.nextElement();
	            intf.getDisplayName();
	            if (intf.isUp() && !intf.isLoopback()) {
	                    boolean isWifiInterface = false;
	                    String intfIp = null;
	                    // intfIp ends up holding the interface's last IPv4 address, while the
	                    // interface counts as Wi-Fi if any one of its IPv4 addresses equals
	                    // wifiIp.
	                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                        InetAddress inetAddress = enumIpAddr.nextElement();
	                        if (inetAddress instanceof Inet4Address) {
	                        	intfIp = inetAddress.getHostAddress();
	                        	if (intfIp.equalsIgnoreCase(wifiIp)) {
	                        		isWifiInterface = true;
	                        	}
	                        }
	                    }
	                    // The last up, non-loopback, non-Wi-Fi interface with an IPv4 address wins.
	                    if (!isWifiInterface && intfIp != null) {
	                    	cellIp = intfIp;
	                    }
	            }
	        }
	    } catch (SocketException e) {
	    	// return what was found so far
	    }
		return cellIp;
	}
	
    @ScriptExposed
	public static int[] getCellularMCC_MNC_LAC_CELLID() {

		TelephonyManager cellularManager = null;
		
		// Slots: [0] status, [1] MCC, [2] MNC, [3] LAC, [4] cell id.
		int[] dataRet = new int[5];
		
		Context ctxt = AppContext.engineHost.context;
		try {
			
			cellularManager = (TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE);
			
			//getNetworkOperator returns 3+N digits. MCC = 3 first digits
			//MNC is typically 2 digits.
			String cellularId = cellularManager.getNetworkOperator();
			// With "12345" the MCC is 123 and the MNC is 45; "123045" also gives an MNC of 45
			// because parseInt drops the leading zero. A non-numeric string throws and leads to
			// status 7, possibly with the MCC already set.
			if(null != cellularId && cellularId.length() >= 5){
				String sMCC = cellularId.substring(0, 3);
				dataRet[1] = Integer.parseInt(sMCC);
				
				String sMNC = cellularId.substring(3);
				dataRet[2] = Integer.parseInt(sMNC);
			}
			
			CellLocation location = cellularManager.getCellLocation();
			// A null or non-GSM location leaves LAC and cell id at 0.
			if(location instanceof GsmCellLocation){
				GsmCellLocation gsmLoc = (GsmCellLocation)location;
				dataRet[3] = gsmLoc.getLac();
				dataRet[4] = gsmLoc.getCid();
			}
			
			// Status 0 is written last, so any exception before it leaves the choice to the catch
			// block.
			dataRet[0] = 0;
		}
		catch (Exception e) {
			// A null manager here means getSystemService or the cast failed, or the service
			// returned null and the first call on it threw; otherwise a later telephony call
			// failed and the status is 7.
			if (null == cellularManager) {
				dataRet[0] = 8;
			}
			else {
				dataRet[0] = 7;
			}
			
		}

		return dataRet;
	}
	
    @ScriptExposed
	public static String getCellularName() {
		String cellularName = null;
		
		TelephonyManager tm = null; 
		
		try {
			tm = (TelephonyManager) AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			return null;
		}
		if(null != tm){
			cellularName = tm.getNetworkOperatorName();
		}
		
		return cellularName;
	}
	
    @ScriptExposed
	public static int getCellularRoamingStatus() {

		TelephonyManager tm = null; 
		
		try {
			tm = (TelephonyManager) AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			return 0;
		}
		
		if(tm != null) {
			return tm.isNetworkRoaming() ? 1 : 0;
		}
		return 0;
	}
	
    @ScriptExposed
	public static int getNetworkType() {
		int type = 0;
		String ip = "";
		
		TelephonyManager networkManager = null; 
		
		try {
			networkManager = (TelephonyManager) AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			return type;
		}
		if(null != networkManager){
		
			// Code groups: GPRS, EDGE, EVDO 0/A/B and 1xRTT give 4; UMTS, CDMA, HSDPA, HSUPA, HSPA
			// and iDEN give 5; LTE, eHRPD and HSPA+ give 6; unknown and unlisted values give 0.
			switch (networkManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				type = 4;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				type = 5;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				type = 6;
				break;					
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				type = 0;
				break;				
			}
			
			// a Wi-Fi address takes precedence over the cellular network type
			ip = DeviceStatus.getWifiIP();
			// The "" returned without a Wi-Fi address and the null returned on failure both keep
			// the cellular type.
			if ((ip != null) && ip.length()!=0) {
				type = 3;//WIFI
			}
		}
		return type;
	}
	
    @ScriptExposed
	public static int[] getOperatorMCC_MNC() {

		TelephonyManager telManager = null;
		
		// Slots: [0] status, [1] SIM MCC, [2] SIM MNC, split the same way as in
		// getCellularMCC_MNC_LAC_CELLID.
		int[] dataRet = new int[3];
		
		Context ctxt = AppContext.engineHost.context;
		try {
			
			telManager = (TelephonyManager) ctxt.getSystemService(Context.TELEPHONY_SERVICE);
			
			//getSimOperator returns 3+N digits. MCC = 3 first digits
			//MNC is typically 2 digits.
			String homeId = telManager.getSimOperator();
			if(null != homeId && homeId.length() >= 5){
				String sMCC = homeId.substring(0, 3);
				dataRet[1] = Integer.parseInt(sMCC);
				
				String sMNC = homeId.substring(3);
				dataRet[2] = Integer.parseInt(sMNC);
			}
			
			dataRet[0] = 0;
		}
		catch (Exception e) {
			if (null == telManager) {
				dataRet[0] = 8;
			}
			else {
				dataRet[0] = 7;
			}
			
		}

		return dataRet;
	}
	
    @ScriptExposed
	public static String getOperatorName() {
		// Gives the SIM operator name, unlike getCellularName, which gives the name of the current
		// network operator.
		return ((TelephonyManager) AppContext.engineHost.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
	}
	
    @ScriptExposed
	public static String getWifiIP() {
		String ip = null;

		try {
			WifiManager mgr = (WifiManager) AppContext.engineHost.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mgr.getConnectionInfo();
			if (info == null || info.getIpAddress()==0){
				ip = null;
			}
			else {
				ip = Formatter.formatIpAddress(info.getIpAddress());				
			}
			
    		// After this step null can only come from an exception, which is how getCellularIP and
    		// getNetworkType tell failure from "no address".
    		if (ip == null) {
    			ip = "";
    		}
		} catch (Exception e) {
			// Just return null
		}
		return ip;
	}
	
    @ScriptExposed
	public static String getWifiSSID() {
		String ssid = null;
		try {
			WifiManager mgr = (WifiManager) AppContext.engineHost.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mgr.getConnectionInfo();
			if (info != null) {
				ssid = info.getSSID();				
			}
			else {
				ssid = null;
			}

			// Replacing null with "" lets the quote checks below run; null is returned only when
			// an exception occurs before this step.
			if (ssid == null) {
				ssid = "";
			}

			// From API level 17 the SSID may be surrounded by quotes: remove them.
			if (AppContext.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length()-1);
			}
		} catch (Exception e) {
			// Just return what was read so far
		}
		return ssid;
	}
}
