/*
 * Replaces the native RMEInterface methods with Robolectric shadows that record each call as text
 * in one shared list and keep a little state, so the Java side sees a working engine. The recorded
 * collections are guarded by locking the calls list, so a test on one thread can read what the
 * engine thread wrote. The replies list is copy-on-write and is used without that lock. reset
 * clears the record between steps but leaves handles, run flags, volume, mute and replies as they
 * are. run sends engine events back through RMEInterface.onRMEngineEvent, with one extra event the
 * first time each handle runs.
 */
package com.braletec.android.richmedia;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of RMEInterface for the tests: each native method is shadowed, acts as the
 * stand-in engine does, and records its call as "name(arg, …)" so a test sees what the engine got.
 */
@Implements(RMEInterface.class)
public class ShadowRMEInterface {
    /**
     * Each entry is the name followed by the arguments without brackets, for example
     * startNodeAfter(we, 1). The list also serves as the lock for texts and webCallbacks.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Node text by node name, as set through setTextContent; read through text and getTextContent.
     */
    public static final Map<String, String> texts = new HashMap<>();
    public static final List<Object[]> webCallbacks = new ArrayList<>();
    /** Each callWebCommandCallback as "engineId:cookie callback params". */
    public static final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * Returned by parseScriptedLaunch. Tests set it before a launch, and reset puts it back to 0.
     */
    public static int scriptedLaunchResult = 0;
    /**
     * Incremented by create and untouched by reset, so handles start at 1 and are not handed out
     * twice within a run.
     */
    private static int lastHandle;
    /**
     * Handles that have run at least once; this decides whether run sends the first-run event.
     */
    private static final Map<Integer, Boolean> ran = new HashMap<>();
    private static int volume = 10;
    private static boolean mute;

    public static void reset() {
        synchronized (calls) {
            calls.clear();
            texts.clear();
            webCallbacks.clear();
            scriptedLaunchResult = 0;
        }
    }

    static void record(String name, Object... args) {
        synchronized (calls) {
            String s = Arrays.deepToString(args);
            // deepToString gives "[a, b]" and prints nested arrays in full. Cutting the first and
            // last characters leaves "a, b", and with no arguments "[]" becomes "", so
            // record("pause") gives "pause()".
            calls.add(name + "(" + s.substring(1, s.length() - 1) + ")");
        }
    }

    /** Whether a call with this text was made. */
    public static boolean called(String call) {
        synchronized (calls) {
            // Matches the whole text exactly, so arguments must be written the way record formats
            // them.
            return calls.contains(call);
        }
    }

    /** The calls whose text starts with the prefix. */
    public static List<String> callsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String c : calls) if (c.startsWith(prefix)) found.add(c);
        }
        return found;
    }

    public static String text(String node) {
        synchronized (calls) {
            return texts.get(node);
        }
    }

    /**
     * Pre-increment, so the first handle is 1.
     */
    @Implementation protected static int create() { record("create"); return ++lastHandle; }
    @Implementation protected static void destroy(int id) { record("destroy", id); }
    @Implementation protected static boolean construct(int id, int w, int h, String url, String profile, String temp, int level) {
        record("construct", id, w, h);
        return true;
    }
    @Implementation protected static void startNode(int id, String node) { record("startNode", node); }
    @Implementation protected static void startNodeAfter(int id, String node, int delay) { record("startNodeAfter", node, delay); }
    @Implementation protected static void setUserPassword(int id, String user, long password) { record("setUserPassword", user, password); }
    @Implementation protected static void run(int id) {
        boolean first;
        synchronized (ran) {
            // Map.put returns null only when the handle was absent, so the check and the mark
            // happen in one step under the lock.
            first = ran.put(id, true) == null;
        }
        // Both events are sent on the thread that called run, before run returns.
        if (first) RMEInterface.onRMEngineEvent(6, null, null, 0);
        RMEInterface.onRMEngineEvent(0, null, null, 0);
    }
    @Implementation protected static void openURL(int id, String url) { record("openURL", url); }
    @Implementation protected static void pause(int id) { record("pause"); }
    @Implementation protected static void resume(int id) { record("resume"); }
    @Implementation protected static void destroyScriptedLaunch(int id) { record("destroyScriptedLaunch"); }
    @Implementation protected static boolean executeScriptedLaunch(int id, boolean paused) { record("executeScriptedLaunch", paused); return true; }
    @Implementation protected static int parseScriptedLaunch(int id, String url, String profile) {
        record("parseScriptedLaunch", url, profile);
        return scriptedLaunchResult;
    }
    @Implementation protected static void onPointerEvent(int id, int mode, int x, int y) { record("onPointerEvent", mode, x, y); }
    @Implementation protected static int onKeyEvent(int id, int key) { record("onKeyEvent", key); return 0; }
    @Implementation protected static void getRMEProcessingTimes(int id, int[] times) { }
    @Implementation protected static void updateScreenSize(int id, int w, int h) { record("updateScreenSize", w, h); }
    @Implementation protected static void enterBackgroundMode(int id) { record("enterBackgroundMode"); }
    @Implementation protected static void leaveBackgroundMode(int id) { record("leaveBackgroundMode"); }
    @Implementation protected static void setCKA(int id, int level, int mode) { }
    @Implementation protected static void adjustAudioVolume(int id, int v) { record("adjustAudioVolume", v); volume = v; }
    @Implementation protected static int getAudioVolume(int id) { return volume; }
    @Implementation protected static void setMute(int id, boolean m) { record("setMute", m); mute = m; }
    @Implementation protected static boolean isMute(int id) { return mute; }
    @Implementation protected static String getTextContent(int id, String node) {
        String t = text(node);
        // A node that was never set reads as an empty string, not null.
        return t == null ? "" : t;
    }
    @Implementation protected static void setTextContent(int id, String node, String data) {
        record("setTextContent", node, data);
        synchronized (calls) {
            texts.put(node, data);
        }
    }
    @Implementation protected static boolean callWebCommandCallback(int id, int cookie, String callback, String params) {
        record("callWebCommandCallback", cookie, callback);
        synchronized (calls) {
            webCallbacks.add(new Object[]{cookie, callback});
        }
        // Added outside the calls lock; the copy-on-write list lets nextReply remove from it on
        // another thread.
        replies.add(id + ":" + cookie + " " + callback + " " + params);
        return true;
    }

    /** Waits for the next reply ("cookie callback params") and takes it. */
    static String nextReply() throws Exception {
        // Blocks until some reply arrives, then takes the oldest one, so each reply is returned
        // once.
        AppHarness.waitFor(() -> !replies.isEmpty());
        String r = replies.remove(0);
        // Drops the "engineId:" prefix, so "3:12 cb p" comes back as "12 cb p".
        return r.substring(r.indexOf(':') + 1);
    }
    @Implementation protected static boolean callWebCommandCallbackWithParams(int id, int cookie, String function, String[] names, Object[] values) {
        // The names and values arrays appear expanded in the recorded text because deepToString
        // prints nested arrays.
        record("callWebCommandCallbackWithParams", cookie, function, names, values);
        synchronized (calls) {
            webCallbacks.add(new Object[]{cookie, function, names, values});
        }
        return true;
    }
    @Implementation protected static boolean enableWebFeature(int id, String feature) { record("enableWebFeature", feature); return true; }
}
