// Stand-in for Firebase's FirebaseInstanceId: not the real library; the token is random, made
// once per process (the callers give no Context to keep it in) and returned on every call.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * 32 random bytes as 64 hex digits, made on the first call.
     */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            token = sb.toString();
        }
        return token;
    }
}
