/*
 * Copies SMS messages from the content provider into an in-memory table under ids it assigns
 * itself, then lets script read, mark or delete messages by those ids. listEntries turns each
 * provider row into a MessageEntry, stores it under the next id and reports that id to native code
 * through onEntryFound. The other methods look an id up in the table and reach the provider row
 * through the stored row id. Ids count up from 1 and are not reused. Listing again adds fresh ids
 * for the same messages without removing the earlier ones.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.util.HashMap;

@ScriptExposed
public class MailBox
{
    /**
     * A snapshot taken at listing time. updateEntry changes the provider but not the read value
     * stored here.
     */
    private static class MessageEntry
    {
        public MessageEntry(String rowId)
        {
            this.rowId = rowId;
        }

        /**
         * The provider's _id kept as a string, passed as the selection argument when updating or
         * deleting.
         */
        String rowId;
        // SmsColumns DB cells
        String body;
        String address;
        Integer read;
        Integer type;
        // Other
        Integer status;
        /**
         * Seconds, not the provider's milliseconds.
         */
        Integer date;
    }

    public static final Uri smsUri = Uri.parse("content://sms");
    /**
     * Indexed by the provider's type column, so type 1 maps to 0 and type 2 maps to 3. A type
     * outside 0 to 6 throws ArrayIndexOutOfBoundsException out of listEntries.
     */
    public static final int[] typeMap = new int[] { 0, 0, 3, 2, 1, 2, 2 };

    private static HashMap<Integer, MessageEntry> entries = new HashMap<Integer, MessageEntry>();
    private static int nextId = 1;

    /**
     * Runs synchronously once per stored entry from inside the cursor loop. requestId and
     * entrySize are passed through unchanged.
     */
    public static native void onEntryFound(int requestId, int entrySize, int newId);

    @ScriptExposed
    public static boolean listEntries(int requestId, int entrySize)
    {
        Cursor cursor = null;

        try
        {
            // Null projection, selection and sort order fetch every column of every row. A query
            // failure returns false, while an empty result returns true with no callbacks.
            cursor = AppContext.engineHost.activity.managedQuery(smsUri, null, null, null, null);
        }
        catch (Exception e)
        {
            return false;
        }

        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            do
            {
                // the first column is the row id in the database
                String rowId = cursor.getString(0);

                // we are only interested in sms with a valid id
                if (rowId != null)
                {
                    MessageEntry entry = new MessageEntry(rowId);

                    entry.status = new Integer(0);
                    entry.type = new Integer(typeMap[cursor.getInt(cursor.getColumnIndex("type"))]);
                    entry.read = new Integer(cursor.getInt(cursor.getColumnIndex("read")));
                    entry.address = cursor.getString(cursor.getColumnIndex("address"));
                    entry.body = cursor.getString(cursor.getColumnIndex("body"));
                    // Milliseconds are divided by 1000 before narrowing to int, for example
                    // 1000000000000 becomes 1000000000.
                    entry.date = new Integer((int)(cursor.getLong(cursor.getColumnIndex("date"))/1000));

                    // store the entry in our list and obtain the entry id
                    entries.put(new Integer(nextId++), entry);
                    
                    // notify a new object was found
                    MailBox.onEntryFound(requestId, entrySize, nextId - 1);
                }
            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            // The cursor is released from activity management before closing, so the activity does
            // not requery or close it later.
            AppContext.engineHost.activity.stopManagingCursor(cursor);
            cursor.close();
        }

        return true;
    }

    @ScriptExposed
    public static Object[] getEntry(int entryId)
    {
        MessageEntry entry = entries.get(new Integer(entryId));

        if (null == entry)
        {
            return null;
        }

        // The return array content is this:
        //
        // Array[0] (time)     = null
        // Array[1] (subject)  = entry.body
        // Array[2] (from)     = entry.address
        // Array[3] (received) = entry.date
        // Array[4] (isRead)   = entry.read
        // Array[5] (type)     = entry.type
        // Array[6] (status)   = entry.status

        Object[] array = new Object[7];

        // The time slot is always null. Callers receive the received value in slot 3.
        array[0] = null;
        array[1] = entry.body;
        array[2] = entry.address;
        array[3] = entry.date;
        array[4] = entry.read;
        array[5] = entry.type;
        array[6] = entry.status;

        return array;
    }

    @ScriptExposed
    public static boolean isValidObjectId(int entryId)
    {
        return entries.containsKey(new Integer(entryId));
    }

    @ScriptExposed
    public static int updateEntry(int entryId, boolean bReadState)
    {
        MessageEntry entry = entries.get(new Integer(entryId));

        if (null == entry)
        {
            // An unknown id returns 4, the same code as a failed update.
            return 4;
        }

        String[] arguments = new String[1];
        arguments[0] = entry.rowId;

        ContentValues values = new ContentValues();
        values.put("read", bReadState ? 1 : 0);
        
        int nStatus = 0;
        // Success requires exactly one changed row. Zero rows or several rows both give 4.
        if (1 != AppContext.engineHost.activity.getContentResolver().update(smsUri, values, "_id= ?", arguments))
        {
            nStatus = 4;
        }

        return nStatus;
    }

    @ScriptExposed
    public static int deleteEntry(int entryId)
    {
        MessageEntry entry = entries.get(new Integer(entryId));

        if (null == entry)
        {
            return 4;
        }

        String[] arguments = new String[1];
        arguments[0] = entry.rowId;

        int nStatus = 0;
        if (1 != AppContext.engineHost.activity.getContentResolver().delete(smsUri, "_id= ?", arguments))
        {
            nStatus = 4;
        }
        else
        {
            // The id is dropped from the table only after the provider confirms that one row was
            // deleted. On failure it stays valid.
            entries.remove(new Integer(entryId));
        }

        return nStatus;
    }

}
