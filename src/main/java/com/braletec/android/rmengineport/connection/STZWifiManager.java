/*
 * Holds at most one Wi-Fi multicast lock, reached through reflection on WifiManager, so the device
 * can receive multicast packets. The static initializer looks up the three methods once. If any
 * lookup fails, reflectionAvailable is false, allowMulticastPackets returns false and
 * releaseMulticastLock does nothing. allowMulticastPackets creates and acquires a lock only when
 * none is held, and a successful release clears the reference so the next allow call creates a new
 * one.
 */
package com.braletec.android.rmengineport.connection;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Method;

@ScriptExposed
public class STZWifiManager {

    /**
     * @see android.net.wifi.WifiManager.MulticastLock handles to receive multicast messages
     */
    private static Object multicastLock = null;
    private static Method releaseMethod = null;
    private static Method acquireMethod = null;
    private static Method createLockMethod = null;
    private static boolean reflectionAvailable = false;

    static {
        try {
            // Any missing class or method leaves reflectionAvailable false, which turns both
            // operations into no-ops.
            Class wifiClass = Class.forName("android.net.wifi.WifiManager");
            Class lockClass = Class.forName("android.net.wifi.WifiManager$MulticastLock");
            createLockMethod = wifiClass.getMethod("createMulticastLock", String.class);
            releaseMethod = lockClass.getMethod("release");
            acquireMethod = lockClass.getMethod("acquire");
            reflectionAvailable = true;
        } catch (Exception e) {
            reflectionAvailable = false;
        }
    }

    public static final void releaseMulticastLock() {
        if (!reflectionAvailable || multicastLock == null) return;
        try {
            releaseMethod.invoke(multicastLock);
            // The reference is cleared only after release succeeds. If release throws, the lock is
            // kept and a later call tries to release it again.
            multicastLock = null;
        } catch (Exception ex) {
        }
    }

    @ScriptExposed
    public static boolean allowMulticastPackets() {
        if (! reflectionAvailable) return false;
        if (multicastLock == null) {
            try {
                // Gets the platform Wi-Fi service from the engine host's application context. The
                // lock is created with the tag "STZ" and acquired right away.
                Object wifi = AppContext.engineHost.context.getApplicationContext().getSystemService("wifi");
                multicastLock = createLockMethod.invoke(wifi, "STZ");
                acquireMethod.invoke(multicastLock);
            } catch (Exception e) {
                // A lock that was not acquired is not kept, so the next call tries again.
                multicastLock = null;
                return false;
            }
        }
        // Also returns true when a lock is already held, without acquiring it again.
        return true;
    }
}
