package com.braletec.android.rmengineport.permissions;

public interface PermissionRequester {
    /**
     * Answers through callback, either at once or after the system prompt returns.
     */
    void requestPermissions2(PermissionResultCallback callback, String[] permissions);
}
