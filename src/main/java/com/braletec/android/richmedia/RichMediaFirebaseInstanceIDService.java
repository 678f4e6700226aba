/*
 * On each instance ID token refresh, requests the current token from FirebaseInstanceId and
 * discards the returned value.
 */
package com.braletec.android.richmedia;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RichMediaFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
    }
}
