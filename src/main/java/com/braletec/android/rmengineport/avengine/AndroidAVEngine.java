/*
 * Hands script callers a new AndroidVideoPlayer as the native engine; the third-party engine
 * factory always yields null.
 */
package com.braletec.android.rmengineport.avengine;

import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class AndroidAVEngine {
    public static native void onEvent(int eventID, int cbParam, int code);

    @ScriptExposed
    public static Object constructNativeAVEngine() {
        return new AndroidVideoPlayer();
    }

    @ScriptExposed
    public static Object constructThirdPartyAVEngine() {
        return null;
    }

}
