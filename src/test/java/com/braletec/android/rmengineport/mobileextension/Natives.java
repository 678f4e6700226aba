/*
 * Replaces the native callbacks of several engine-facing classes with shadows that append each
 * call's name and arguments to the static calls list. Tests clear that list, read it for order and
 * values, and use ids to pull the new ids out of it.
 */
package com.braletec.android.rmengineport.mobileextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Shadows of this area's native callbacks: each call is recorded in calls as "name[args]". */
public class Natives {
    /**
     * Static and shared by all shadows, so it keeps growing until a test clears it.
     */
    static final List<String> calls = new ArrayList<>();

    static void record(String name, Object... args) {
        // deepToString prints nested arrays too, so record("targets", 5, 1, 0, new String[] {"x"})
        // adds "targets[5, 1, 0, [x]]".
        calls.add(name + Arrays.deepToString(args));
    }

    /** The last arguments (new ids) of the calls whose text starts with the prefix. */
    static List<Integer> ids(String prefix) {
        List<Integer> ids = new ArrayList<>();
        // The id is the text between the last space and the closing bracket: "mail[7, 64, 12]"
        // gives 12, so the last argument must be an int and follow a space.
        for (String c : calls) if (c.startsWith(prefix)) ids.add(Integer.valueOf(c.substring(c.lastIndexOf(' ') + 1, c.length() - 1)));
        return ids;
    }

    /**
     * A test enables a shadow by naming it in its Config; each shadow records under its own fixed
     * name.
     */
    @Implements(MailBox.class)
    public static class Mail {
        @Implementation protected static void onEntryFound(int a, int b, int c) { record("mail", a, b, c); }
    }

    @Implements(SocialShare.class)
    public static class Share {
        @Implementation protected static void onAvailableTargets(int a, int b, int c, String[] d) { record("targets", a, b, c, d); }
        @Implementation protected static void onShareDone(int a, int b, int c) { record("shared", a, b, c); }
    }

    @Implements(AgendaUsageManager.class)
    public static class Agenda {
        @Implementation protected static void onEntryFound(int a, int b, int c) { record("event", a, b, c); }
    }

    @Implements(AndroidPhoneBookManager.class)
    public static class PhoneBook {
        @Implementation protected static void onEntryFound(int a, int b, int c) { record("person", a, b, c); }
    }

    @Implements(AndroidContactBook.class)
    public static class ContactBook {
        @Implementation protected static void onSnapshotComplete(int a, int b, int c, int d, String e) { record("snapshot", a, b, c, d, e); }
        @Implementation protected static void onContact(int a, int b, int c) { record("contact", a, b, c); }
    }

    @Implements(UserDialog.class)
    public static class Dialog {
        @Implementation protected static void onContactInfo(int a, int b, String c, String d) { record("info", a, b, c, d); }
    }
}
