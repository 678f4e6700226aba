// Stand-in for Google Play services' ConnectionResult: not the real library; only the status
// code the callers use.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
