/*
 * Answers permission requests, asking the system only for permissions still missing. Requests that
 * arrive while a system prompt is open are queued with the permissions each lacks and are all
 * answered when onRequestPermissionsResult receives the activity's result. Each queued callback is
 * accepted only if that one result granted everything it lacked. grantedPermissions holds the
 * current result only and is emptied after the callbacks run.
 */
package com.braletec.android.rmengineport.permissions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.braletec.android.richmedia.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs only one system prompt at a time. When a result arrives, all state is reset, and then every
 * callback that was waiting is answered from that result.
 */
public class PermissionManager implements PermissionRequester {

    /**
     * Results of the latest prompt only; cleared after each round of answers.
     */
    private final Set<String> grantedPermissions = new HashSet<>();
    /**
     * Waiting callbacks with the permissions each still lacked; a callback that asks twice keeps
     * only its latest list.
     */
    private final Map<PermissionResultCallback, List<String>> pendingRequests = new HashMap<>();
    /**
     * True from the moment a prompt opens until its result arrives.
     */
    private boolean requestInFlight = false;
    private int pendingCount = 0;

    private static Activity currentActivity() {
        return AppContext.engineHost.activity;
    }

    /**
     * Returns the permissions not yet granted, using checkSelfPermission from SDK 23 and
     * PackageManager.checkPermission before it; empty input gives an empty array.
     */
    private String[] getDeniedPermissions(String[] permissions) {
        List<String> denied = new ArrayList<>(permissions.length);
        Activity activity = currentActivity();
        if (AppContext.sdkVersion >= 23) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        } else {
            PackageManager packageManager = activity.getPackageManager();
            for (String permission : permissions) {
                if (packageManager.checkPermission(permission, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    // Permissions that are not declared in the manifest and therefore can never be granted
    private String[] getUnrequestedPermissions(String[] permissions) {
        List<String> unrequested = new ArrayList<>(permissions.length);
        Activity activity = currentActivity();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> requested = Arrays.asList(packageInfo.requestedPermissions);
            for (String permission : permissions) {
                if (!requested.contains(permission)) {
                    unrequested.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // After a lookup failure the result stays empty, so every permission counts as
            // declared.
            e.printStackTrace();
        }
        return unrequested.toArray(new String[unrequested.size()]);
    }

    @Override
    public void requestPermissions2(PermissionResultCallback callback, String[] permissions) {
        String[] deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions.length == 0) {
            callback.onPermissionResult(true, true);
        } else if (getUnrequestedPermissions(permissions).length != 0) {
            callback.onPermissionResult(false, false);
        } else if (AppContext.sdkVersion >= 23) {
            pendingRequests.put(callback, Arrays.asList(deniedPermissions));
            pendingCount += 1;
            if (!requestInFlight) {
                requestInFlight = true;
                // Only the first waiting request opens a prompt, for its own missing permissions;
                // later callers share that result.
                currentActivity().requestPermissions(deniedPermissions, 784220047);
            }
        } else {
            callback.onPermissionResult(false, false);
        }
    }

    /**
     * grantResults must be at least as long as permissions and indexed the same way.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0, permissionsLength = permissions.length; i < permissionsLength; i++) {
            String permission = permissions[i];
            boolean accepted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (accepted) {
                grantedPermissions.add(permission);
            } else {
                grantedPermissions.remove(permission);
            }
        }
        pendingCount -= 1;
        // The state is reset before the callbacks run, so a callback may ask again and get a
        // prompt of its own.
        Map<PermissionResultCallback, List<String>> answered = new HashMap<>(pendingRequests);
        requestInFlight = false;
        pendingCount = 0;
        pendingRequests.clear();
        for (Map.Entry<PermissionResultCallback, List<String>> entry : answered.entrySet()) {
            boolean accepted = true;
            for (String p : entry.getValue()) {
                // Lacking CAMERA and RECORD_AUDIO with only CAMERA granted gives false; an empty
                // list gives true.
                accepted &= grantedPermissions.contains(p);
                if (!accepted) {
                    break;
                }
            }
            entry.getKey().onPermissionResult(accepted, true);
        }
        grantedPermissions.clear();
    }
}
