/*
 * Drives the calendar, phone-book and contact-book managers and the contact and location pickers
 * the way the engine calls them. They run against FakeProvider tables (contacts, raw_contacts,
 * data, events) that person fills. Results the managers report back to the engine are logged as
 * strings in Natives.calls, which each test clears first and asserts on. Pickers start ListBrowser
 * activities for result: browse builds the one started last, and choose or select acts on it and
 * hands its result back to RichMedia through the intent kept in started. The location picker
 * blocks its calling thread, so it runs on its own thread, and each list is handled once that
 * thread waits and a new activity is pending.
 */
package com.braletec.android.rmengineport.mobileextension;

import static com.braletec.android.richmedia.AppHarness.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import com.braletec.android.richmedia.*;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calendar, phone book, contact book and the contact and location pickers, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, Natives.Agenda.class, Natives.PhoneBook.class, Natives.ContactBook.class, Natives.Dialog.class, ContactsTest.Listing.class})
public class ContactsTest {
    /** The file system as the location picker lists it, sorted, with a temporary folder as its root. */
    @Implements(FileIO.class)
    public static class Listing {
        /**
         * The folder that every listed path is resolved under; the location test sets it before
         * the picker runs.
         */
        static File root;

        @Implementation
        protected static Enumeration<String> listDirectory(String path) {
            File[] files = new File(root, path).listFiles();
            // Sorted so the list order is fixed and matches the items the test asserts.
            Arrays.sort(files);
            Vector<String> names = new Vector<>();
            // Folder names get a trailing "/", which is how "a/", "sub/" and "deep/" appear in the
            // picker's lists.
            for (File f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
            return names.elements();
        }
    }

    private RichMedia activity;
    // Intent of the ListBrowser opened last; its result must be delivered against this same
    // intent.
    private Intent started;

    @Before
    public void start() throws Exception {
        activity = startApp().get();
        FakeProvider.register();
        // Calls logged while the app started are dropped, so the assertions see only this test's
        // calls.
        Natives.calls.clear();
    }

    /** A contact as the platform keeps it: contact, raw contact, name row, then rows of mimetype, data2, data1, data3. */
    static void person(String name, Object... rows) {
        // add returns the inserted row, whose "_id" links the raw contact to its contact and each
        // data row to its raw contact.
        Object id = FakeProvider.add("contacts", "display_name", name, "in_visible_group", 1).get("_id");
        Object raw = FakeProvider.add("raw_contacts", "contact_id", id).get("_id");
        // Name row: data1 holds the full name, data2 the part before the first space and data3 the
        // part after it; a name without a space makes split(" ")[1] throw.
        FakeProvider.add("data", "raw_contact_id", raw, "mimetype", "vnd.android.cursor.item/name", "data1", name, "data2", name.split(" ")[0], "data3", name.split(" ")[1]);
        // rows is read in fours, so ("phone_v2", 2, "0611", null) becomes mimetype
        // vnd.android.cursor.item/phone_v2, data2 2, data1 "0611" and data3 null.
        for (int i = 0; i < rows.length; i += 4)
            FakeProvider.add("data", "raw_contact_id", raw, "mimetype", "vnd.android.cursor.item/" + rows[i], "data2", rows[i + 1], "data1", rows[i + 2], "data3", rows[i + 3]);
    }

    // One value per data row, in insertion order, across all contacts.
    static List<Object> column(String name) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : FakeProvider.rows("data")) values.add(row.get(name));
        return values;
    }

    @Test
    public void createsListsReadsUpdatesAndDeletesCalendarEvents() {
        // Start times are given in seconds: 1000 is stored as dtstart 1000000 ms.
        assertEquals(0, AgendaUsageManager.createEntry(1000, "Lunch", "with Bob", null));
        assertEquals(0, AgendaUsageManager.createEntry(3000, "Gym", null, "FREQ=WEEKLY"));
        Map<String, Object> lunch = FakeProvider.rows("events").get(0);
        // Entries are reported as "event[3, 9, ..." calls; ids reads their ids in order, Lunch
        // first and Gym second.
        assertEquals(0, AgendaUsageManager.listEntries(3, 9));
        List<Integer> ids = Natives.ids("event[3, 9,");
        assertEquals(asList("Lunch", "with Bob", 1000L, "FREQ=WEEKLY"), asList(AgendaUsageManager.getSummary(ids.get(0)),
                AgendaUsageManager.getDescription(ids.get(0)), AgendaUsageManager.getStartTime(ids.get(0)), AgendaUsageManager.getRRule(ids.get(1))));
        assertEquals(0, AgendaUsageManager.updateEntry(ids.get(0), 2000, "Brunch", null, null));
        // Moving the start to 2000 s keeps the one-hour length: dtstart 2000000 and dtend 2000000
        // + 3600000 = 5600000.
        assertEquals(asList(2000000L, 5600000L, "Brunch"), asList(lunch.get("dtstart"), lunch.get("dtend"), lunch.get("title")));
        assertEquals(0, AgendaUsageManager.updateEntry(ids.get(0), 3000, null, null, null));
        // A start of 3000 s gives dtend 3000000 + 3600000.
        assertEquals(6600000L, lunch.get("dtend"));
        assertEquals(0, AgendaUsageManager.deleteEntry(ids.get(1)));
        assertNull(AgendaUsageManager.getRRule(ids.get(1)));
        // Only the Lunch row remains once Gym is deleted.
        assertEquals(asList(lunch), FakeProvider.rows("events"));
    }

    @Test
    public void listsCreatesEditsAndDeletesPhoneBookContacts() {
        person("Ann Lee", "phone_v2", 2, "0611", null);
        assertTrue(AndroidPhoneBookManager.listEntries(5, 6));
        int ann = Natives.ids("person[5, 6,").get(0);
        // Field 0 is the first name, 1 the full name, 2 the last name and 3 the phone number.
        assertEquals(asList("0611", "Ann", "Ann Lee", "Lee"), asList(AndroidPhoneBookManager.getField(ann, 3),
                AndroidPhoneBookManager.getField(ann, 0), AndroidPhoneBookManager.getField(ann, 1), AndroidPhoneBookManager.getField(ann, 2)));
        // a listed contact's name row is written through its raw contact, whose id is not the contact's
        assertTrue(AndroidPhoneBookManager.setField(ann, 2, "Li"));
        assertEquals("Li", column("data3").get(0));

        int zoe = AndroidPhoneBookManager.createEntry();
        assertTrue(AndroidPhoneBookManager.setField(zoe, 1, "Zoe Ray"));
        assertTrue(AndroidPhoneBookManager.setField(zoe, 2, "Ray"));
        assertTrue(AndroidPhoneBookManager.setField(zoe, 3, "0622"));
        // Setting field 3 again replaces the number instead of adding a second row, so only "0633"
        // appears in data1.
        assertTrue(AndroidPhoneBookManager.setField(zoe, 3, "0633"));
        assertTrue(AndroidPhoneBookManager.setContactEmails(zoe, new String[] {"z@home", "z@work"}, new int[] {5, 2}));
        assertEquals(asList("Ann Lee", "0611", "Zoe Ray", "0633", "z@home", "z@work"), column("data1"));
        // Index 2 is Zoe's name row, after Ann's name and phone rows.
        assertEquals("Ray", column("data3").get(2));
        String[] addresses = new String[3];
        int[] flags = new int[3];
        // Two addresses are returned; the third flag slot is left at 0.
        assertEquals(2, AndroidPhoneBookManager.getContactEmails(zoe, addresses, flags));
        assertArrayEquals(new int[] {5, 2, 0}, flags);
        assertTrue(AndroidPhoneBookManager.deleteEntry(zoe));
        // Deleting the entry removes every one of Zoe's data rows.
        assertEquals(asList("Ann Lee", "0611"), column("data1"));
    }

    @Test
    public void snapshotsListsEditsAndDeletesContactBookContacts() throws Exception {
        person("Bob Ray", "organization", 1, "Acme", null);
        person("Ann Lee", "phone_v2", 2, "0611", null, "phone_v2", 0, "0699", "Boat", "email_v2", 1, "ann@home", null);
        // The snapshot is built in steps: continueCreateSnapshot is called until the finished
        // snapshot is reported with its count of 2.
        assertTrue(AndroidContactBook.startCreateSnapshot(0, 11, 22));
        waitFor(() -> {
            AndroidContactBook.continueCreateSnapshot();
            return Natives.calls.contains("snapshot[11, 22, 2, 0, ]");
        });
        assertTrue(AndroidContactBook.getContacts(1, 2, 0, 10));
        // Ann, added after Bob, gets index 0.
        assertEquals(asList(0, 1), Natives.ids("contact[1, 2,"));
        // Field 0 is the first name, 3 the phone number and 7 the organization.
        assertEquals(asList("Ann", "0611", "Acme"), asList(AndroidContactBook.getStringField(0, 0),
                AndroidContactBook.getStringField(0, 3), AndroidContactBook.getStringField(1, 7)));
        String[] numbers = new String[2], labels = new String[2], emails = new String[1];
        int[] flags = new int[2];
        assertEquals(2, AndroidContactBook.getContactPhoneNumbers(0, numbers, flags, labels));
        // Phone type 2 reports flag 16 and no label; type 0 reports flag 2 with its label "Boat".
        assertEquals(asList("0611", 16, null, "0699", 2, "Boat"), asList(numbers[0], flags[0], labels[0], numbers[1], flags[1], labels[1]));
        assertEquals(1, AndroidContactBook.getContactEmails(0, emails, flags));
        // Email type 1 reports flag 4.
        assertEquals(asList("ann@home", 4), asList(emails[0], flags[0]));

        int zoe = AndroidContactBook.createContact();
        assertTrue(AndroidContactBook.setStringField(zoe, 0, "Zoe"));
        assertTrue(AndroidContactBook.setStringField(zoe, 3, "0622"));
        assertTrue(AndroidContactBook.setContactEmails(zoe, new String[] {"z@work"}, new int[] {2}));
        assertEquals("0622", AndroidContactBook.getStringField(zoe, 3));
        // Six data rows came first (Bob's name and organization; Ann's name, two phones and
        // email), so Zoe's rows are 6 to 8: the name with "Zoe" in data2, then the phone and the
        // email, each of type 2.
        assertEquals(asList("Zoe", 2, 2), column("data2").subList(6, 9));
        assertTrue(AndroidContactBook.deleteContact(zoe));
        // Deleting Zoe brings the table back to the six earlier rows.
        assertEquals(6, FakeProvider.rows("data").size());
        assertNull(AndroidContactBook.getStringField(zoe, 0));
    }

    @Test
    public void snapshotCompletesWithoutEntityRowsStopsAndReleases() throws Exception {
        person("Ann Lee", "phone_v2", 2, "0611", null);
        // The provider does not serve raw_contact_entities, yet the snapshot still finishes with
        // its one contact.
        FakeProvider.unserved = "raw_contact_entities";
        assertTrue(AndroidContactBook.startCreateSnapshot(1, 3, 4));
        waitFor(() -> {
            AndroidContactBook.continueCreateSnapshot();
            return Natives.calls.contains("snapshot[3, 4, 1, 1, ]");
        });
        // After release, getContacts reports nothing, and a snapshot stopped before any step
        // reports nothing either, so the log keeps only the first snapshot.
        AndroidContactBook.releaseSnapshot();
        AndroidContactBook.getContacts(5, 6, 0, 10);
        AndroidContactBook.startCreateSnapshot(0, 7, 8);
        AndroidContactBook.stopCreateSnapshot();
        AndroidContactBook.continueCreateSnapshot();
        AndroidContactBook.getContacts(5, 6, 0, 10);
        assertEquals(asList("snapshot[3, 4, 1, 1, ]"), Natives.calls);
    }

    /** Opens the ListBrowser the app started last and checks the items it shows. */
    private ListBrowser browse(String... items) {
        // Takes the intent off the queue, so each call sees the next activity started.
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup runs the activity through create, start and resume, so its list adapter is filled.
        ListBrowser browser = Robolectric.buildActivity(ListBrowser.class, started).setup().get();
        for (int i = 0; i < items.length; i++) assertEquals(items[i], browser.getListAdapter().getItem(i));
        return browser;
    }

    /** Taps an item (-1: presses Back) and hands the browser's result to the app. */
    private void choose(ListBrowser browser, int position) {
        // Back with no selection, as a cancel.
        if (position < 0) browser.onBackPressed();
        else browser.getListView().performItemClick(null, position, position);
        // Delivers the browser's result code and intent to RichMedia, as onActivityResult would.
        shadowOf(activity).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    @Test
    public void picksContactAndNumberWithLabelsOfLoadedLanguage() throws Exception {
        person("Ann Lee", "phone_v2", 1, "0101", null, "phone_v2", 0, "0303", "Chalet");
        person("Bob Ray", "phone_v2", 2, "0202", null);
        // With the language set to French, phone type 1 shows as "Domicile"; the custom label
        // "Chalet" shows as stored.
        RMEInterface.onRMEngineEvent(4, null, "setLanguage?code=fr_FR", 0);
        int[] result = {-1};
        // Returns 0 before any choice is made; the choice arrives later as an "info[...]" call.
        onEngineThread(() -> result[0] = UserDialog.getContactInfo(8, "Pick", true));
        assertEquals(0, result[0]);
        choose(browse("Ann Lee", "Bob Ray"), 0);
        choose(browse("Domicile", "Chalet"), 1);
        // Status 0 with the name and the second number, "0303".
        assertEquals(asList("info[8, 0, Ann Lee, 0303]"), Natives.calls);
    }

    /** Selects an item from its context menu, whose items are "Delete" (open) and "Play" (select). */
    private void select(ListBrowser browser, int position) {
        // Opens the context menu for the item at that position, as a long press would.
        browser.getListView().showContextMenuForChild(browser.getListView().getChildAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Play", menu.getListView().getAdapter().getItem(0) + " " + menu.getListView().getAdapter().getItem(1));
        // Item 1, "Play", selects the entry.
        shadowOf(menu).clickOnItem(1);
        shadowOf(activity).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    @Test
    public void reportsSelectMoreAndCancelAndPicksLocation() throws Exception {
        person("Ann Lee", "phone_v2", 1, "0101", null);
        // Without asking for a number, picking a contact reports it with a null number.
        onEngineThread(() -> UserDialog.getContactInfo(9, null, false));
        choose(browse("Ann Lee"), 0);
        onEngineThread(() -> UserDialog.getContactInfo(10, null, false));
        choose(browse(), -1);
        onEngineThread(() -> UserDialog.getContactInfo(11, null, false));
        browse();
        // A result code other than OK, with no data, is reported as a cancel, status 1.
        shadowOf(activity).receiveResult(started, Activity.RESULT_FIRST_USER, null);
        // Back in the number list cancels too
        onEngineThread(() -> UserDialog.getContactInfo(12, null, true));
        choose(browse("Ann Lee"), 0);
        choose(browse(), -1);
        assertEquals(asList("info[9, 0, Ann Lee, null]", "info[10, 1, null, null]", "info[11, 1, null, null]", "info[12, 1, null, null]"), Natives.calls);

        // from "/a/", a tap opens "sub/"; "deep/" is selected from its context menu
        Listing.root = Files.createTempDirectory("location").toFile();
        new File(Listing.root, "a/sub/deep").mkdirs();
        new File(Listing.root, "f.txt").createNewFile();
        String[] path = new String[1];
        // The picker blocks its caller until the user is done, so it runs off the test thread.
        Thread engine = new Thread(() -> path[0] = UserDialog.getLocationFromUser("/a/"));
        engine.start();
        // Ready once the picker thread is waiting and a new list has been started for result.
        Condition shown = () -> engine.getState() == Thread.State.WAITING && shadowOf(activity).peekNextStartedActivityForResult() != null;
        waitFor(shown);
        // Item 1, "sub/", is tapped to open it; ".." leads up a level.
        choose(browse("..", "sub/"), 1);
        waitFor(shown);
        // Selecting "deep/" from the menu ends the picker with that folder's path.
        select(browse("..", "deep/"), 1);
        waitFor(() -> !engine.isAlive());
        assertEquals("/a/sub/deep/", path[0]);

        // from root: a tap on a file relists root, a file is not taken as a location, Back chooses none
        Thread again = new Thread(() -> path[0] = UserDialog.getLocationFromUser("/"));
        again.start();
        shown = () -> again.getState() == Thread.State.WAITING && shadowOf(activity).peekNextStartedActivityForResult() != null;
        waitFor(shown);
        // Tapping the file "f.txt" shows the root list again.
        choose(browse("a/", "f.txt"), 1);
        waitFor(shown);
        // Selecting the file does not end the picker; it waits again with the root list.
        select(browse("a/", "f.txt"), 1);
        waitFor(shown);
        choose(browse("a/", "f.txt"), -1);
        waitFor(() -> !again.isAlive());
        // Back gives an empty path.
        assertEquals("", path[0]);
    }

    @Test(timeout = 10000)
    public void listAskedOnTheMainThreadIsNotShown() {
        // its answer would come on the main thread, which the call would block
        assertArrayEquals(new int[] {-1, -1}, ListBrowser.chooseItem("t", new int[] {0}, new String[] {"a"}, new int[] {0}));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
