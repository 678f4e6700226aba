// Stand-in for Firebase Cloud Messaging's RemoteMessage: not the real library; it only carries
// the data map of a push, taken from the extras of the intent that delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Copies every non-null extra as a string; a null bundle gives an empty map.
     */
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key != null && value != null) {
                    map.put(key, String.valueOf(value));
                }
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
