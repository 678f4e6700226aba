/*
 * Keeps rows as maps in one static store keyed by table name, shared by the providers registered
 * for three authorities, so tests seed and inspect it directly while the code under test reaches
 * it through a ContentResolver. Query, update and delete all go through select, which turns the
 * Uri into a table and path filters and tests the selection against each row's view. Each test
 * must call register first, as it empties the store.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.*;
import android.database.*;
import android.net.Uri;

import java.util.*;

import org.robolectric.Robolectric;

/**
 * SMS, calendar and contacts providers in memory, for what the jobs ask: a table per first path
 * segment, filtered by the path's ids and phones/emails and by selections of "a = ?", "a='x'",
 * "a=b" with AND/OR; data rows show their contact's columns, as the platform's views do.
 */
public class FakeProvider extends ContentProvider {
    static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    /**
     * Never reset by register, so ids keep rising through a run and no two rows in any table share
     * one.
     */
    static long nextId = 1;
    static String unserved; // queries of this table get no cursor, as a provider may answer

    static void register() {
        tables.clear();
        unserved = null;
        for (String authority : new String[] {"sms", "com.android.calendar", "com.android.contacts"})
            Robolectric.setupContentProvider(FakeProvider.class, authority);
    }

    static List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /**
     * Takes alternating names and values, e.g. add("sms", "body", "Hi") gives {_id=n, body=Hi};
     * the live row is returned, so a test sees later updates on it.
     */
    static Map<String, Object> add(String table, Object... keyValues) {
        Map<String, Object> row = new HashMap<>(Map.of("_id", nextId++));
        for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
        rows(table).add(row);
        return row;
    }

    /**
     * Ids compare as text, so 5L, 5 and "5" all match; with no match a fresh empty map is
     * returned, whose gets yield null.
     */
    static Map<String, Object> find(String table, Object id) {
        for (Map<String, Object> row : rows(table)) if (row.get("_id").toString().equals(String.valueOf(id))) return row;
        return new HashMap<>();
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.isEmpty() ? uri.getAuthority() : s.contains("data") || s.get(0).equals("raw_contact_entities") ? "data" : s.get(0);
    }

    /**
     * Only data rows carry raw_contact_id; for them a copy gains contact_id, display_name and
     * in_visible_group through the raw contact and its contact, each null where a link is missing.
     */
    private static Map<String, Object> view(Map<String, Object> row) {
        if (!row.containsKey("raw_contact_id")) return row;
        Map<String, Object> v = new HashMap<>(row);
        v.put("contact_id", find("raw_contacts", row.get("raw_contact_id")).get("contact_id"));
        Map<String, Object> contact = find("contacts", v.get("contact_id"));
        v.put("display_name", contact.get("display_name"));
        v.put("in_visible_group", contact.get("in_visible_group"));
        return v;
    }

    /**
     * After the first segment, phones or emails fixes the mimetype, and a number is the _id when
     * last, else the owner id: raw_contacts/5/data keeps raw contact 5's data rows,
     * contacts/7/data contact 7's. Views are tested but stored rows returned, so update and delete
     * change the store.
     */
    private static List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        List<String> s = uri.getPathSegments();
        Map<String, String> path = new HashMap<>();
        for (int i = 1; i < s.size(); i++) {
            if (s.get(i).matches("phones|emails")) path.put("mimetype", "vnd.android.cursor.item/" + s.get(i).replaceAll("s$", "_v2"));
            if (s.get(i).matches("\\d+")) path.put(s.size() == i + 1 ? "_id" : s.get(0).equals("raw_contacts") ? "raw_contact_id" : "contact_id", s.get(i));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows(table(uri))) {
            Map<String, Object> v = view(row);
            boolean match = selection == null || matches(v, selection, args);
            for (String key : path.keySet()) match &= path.get(key).equals(String.valueOf(v.get(key)));
            if (match) found.add(row);
        }
        return found;
    }

    /**
     * AND binds tighter than OR, with no parentheses; each ? takes the next argument in text order
     * across all alternatives, and values compare as text, so 1 matches "1". An unquoted right
     * side other than ? names another column of the same view.
     */
    private static boolean matches(Map<String, Object> v, String selection, String[] args) {
        int arg = 0;
        boolean any = false;
        for (String alternative : selection.split(" OR ")) {
            boolean all = true;
            for (String term : alternative.split(" AND ")) {
                String[] sides = term.split("=", 2);
                String right = sides[1].trim();
                Object value = right.equals("?") ? args[arg++] : right.startsWith("'") ? right.substring(1, right.length() - 1) : v.get(right);
                all &= String.valueOf(v.get(sides[0].trim())).equals(String.valueOf(value));
            }
            any |= all;
        }
        return any;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().contains(unserved)) return null;
        List<Map<String, Object>> views = new ArrayList<>();
        // _id leads; the rest is the union of all matched views' keys, and a column a row lacks
        // reads as null.
        Set<String> columns = new LinkedHashSet<>(List.of("_id"));
        for (Map<String, Object> row : select(uri, selection, args)) views.add(view(row));
        for (Map<String, Object> v : views) columns.addAll(v.keySet());
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
        for (Map<String, Object> v : views) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames()) row.add(v.get(column));
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("events") && !values.containsKey("eventTimezone")) // as the platform's calendar provider
            throw new IllegalArgumentException("Events values must include an eventTimezone");
        Map<String, Object> row = add(table(uri));
        for (String key : values.keySet()) row.put(key, values.get(key));
        if (uri.getPathSegments().size() > 1) row.put("raw_contact_id", uri.getPathSegments().get(1)); // raw_contacts/<id>/data
        // The contact is added second, so a raw contact with _id 4 gets contact_id 5.
        if (table(uri).equals("raw_contacts")) // aggregated into a new contact, whose id differs from the raw contact's
            row.put("contact_id", add("contacts", "in_visible_group", 1).get("_id"));
        return ContentUris.withAppendedId(uri, (Long) row.get("_id"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Map<String, Object>> found = select(uri, selection, args);
        for (Map<String, Object> row : found) for (String key : values.keySet()) row.put(key, values.get(key));
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> found = select(uri, selection, args);
        rows(table(uri)).removeAll(found);
        // This pruning runs after any delete: raw contacts without a contact go first, so the data
        // pass also drops their rows. The count covers only directly matched rows.
        rows("raw_contacts").removeIf(raw -> find("contacts", raw.get("contact_id")).isEmpty());
        rows("data").removeIf(data -> find("raw_contacts", data.get("raw_contact_id")).isEmpty());
        return found.size();
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
}
