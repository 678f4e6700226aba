/*
 * Receives a permission answer; complete is false when no prompt was possible.
 */
package com.braletec.android.rmengineport.permissions;

public interface PermissionResultCallback {
    void onPermissionResult(boolean accepted, boolean complete);
}
