package com.braletec.android.richmedia;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** ShadowRMEInterface that also keeps each reply's parameters: "id:cookie callback params". */
@Implements(RMEInterface.class)
public class ShadowWebReplies extends ShadowRMEInterface {
    public static final List<String> replies = new CopyOnWriteArrayList<>();

    @Implementation
    protected static boolean callWebCommandCallback(int id, int cookie, String callback, String params) {
        replies.add(id + ":" + cookie + " " + callback + " " + params);
        return ShadowRMEInterface.callWebCommandCallback(id, cookie, callback, params);
    }

    /** Waits for the next reply and returns it without the engine id. */
    static String nextReply() throws Exception {
        AppHarness.waitFor(() -> !replies.isEmpty());
        String r = replies.remove(0);
        return r.substring(r.indexOf(':') + 1);
    }
}
