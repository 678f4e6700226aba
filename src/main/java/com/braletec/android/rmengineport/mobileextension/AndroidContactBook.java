package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContactsEntity;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * Shared implementation of contact book
 */
@ScriptExposed
public class AndroidContactBook
{
	////////////////////////////////////////////////////////////
	///// Native callbacks
	////////////////////////////////////////////////////////////

	public static native void onSnapshotComplete(int idRequest, int from, int count, int order, String currentLetter);
	/**
	 * Called once per non-null entry in the requested range by getContacts; position is the index
	 * into contacts that every getter, setter and deleteContact expects.
	 */
	public static native void onContact(int idRequest, int requestData, int position);

	////////////////////////////////////////////////////////////
	///// Data structures
	////////////////////////////////////////////////////////////

	// Home, mobile or work number of a contact
	private static class PhoneSlot
	{
		String number;
		/**
		 * -2 means no provider row id is known for this slot; setField uses the same value for "no
		 * matching row found".
		 */
		long id = -2;
	}

	/**
	 * One entry of a contact's full phone list, unlike the three fixed slots; flags holds one bit
	 * chosen by toPhoneFlags.
	 */
	private static class PhoneNumber
	{
		String number;
		String label;
		/**
		 * label is filled with the custom label only during the snapshot load, and set to "" by
		 * loadPhones.
		 */
		int flags = 0;
	}

	/**
	 * An email address with flags built by the loaders: a type bit (4, 2 or 8), plus bit 1 when
	 * loadEmails sees the row marked primary.
	 */
	private static class Email
	{
		String address;
		int flags = 0;
	}

	/**
	 * id is the provider's contact id on API level 5 and up, or the people row id below it, and
	 * every provider query and update for this contact is keyed on it.
	 */
	private static class Contact
	{
		String id;

		String[] nameParts = new String[3]; // given, family and middle names

		// organization
		String organization;

		// home, mobile and work numbers
		PhoneSlot[] phoneSlots = null;

		/**
		 * null means "not loaded yet", which lets the getters load lazily; the snapshot load
		 * replaces null with empty arrays, so getters do not query again for contacts it saw.
		 */
		PhoneNumber[] phoneNumbers = null;
		Email[] emails = null;
		/**
		 * Sort key used by addSorted; loadContactNames may prefix it with one name part, so it can
		 * differ from the provider's display name.
		 */
		String displayName;
	}

	////////////////////////////////////////////////////////////
	///// Private static data
	////////////////////////////////////////////////////////////

	// contact list and 2-level cache
	private static Vector<Contact> contacts = new Vector<Contact>(); // all contacts
	/**
	 * Built only during loadContactNames and used to attach data rows to contacts by provider id;
	 * releaseSnapshot sets it back to null.
	 */
	private static HashMap<String,Contact> contactsById = null; // index by contact id

	// request values passed back with onSnapshotComplete
	private static int snapshotGroup;
	/**
	 * Together with snapshotGroup, these hold the caller's values unchanged until
	 * continueCreateSnapshot hands them to onSnapshotComplete.
	 */
	private static int snapshotFlags;

	// state
	private static boolean lastError = false;
	/**
	 * Set to "AccessDenied" when the name query throws; continueCreateSnapshot sends it and then
	 * resets it to "".
	 */
	private static String errorMessage = "";

	/**
	 * Requested name order; loadContactNames keeps 1 and turns any other value into 0, and
	 * loadContactsLegacy forces 3, so the value reported back can differ from the one requested.
	 */
	private static int nameOrder = 3;

	// active threads
	private static Thread snapshotThread = null;
	/**
	 * Set from the engine thread and read inside the worker's loops, so a stop request ends the
	 * loops at the next row; volatile makes the write visible across threads.
	 */
	private static volatile boolean cancelRequested = false;
	/**
	 * Set by the worker as its last step; continueCreateSnapshot returns immediately until it
	 * turns true, so the join there does not block.
	 */
	private static volatile boolean snapshotDone = false;

	// constants used from API level 5
	private static final Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
	/**
	 * Direct data and contacts tables of the newer provider; phone and email data rows are also
	 * addressed by id under phoneDataUri and emailDataUri.
	 */
	private static final Uri dataUri = Uri.parse("content://com.android.contacts/data");
	private static final Uri rawContactsUri = Uri.parse("content://com.android.contacts/raw_contacts");
	private static final Uri phoneDataUri = Uri.parse("content://com.android.contacts/data/phones");
	private static final Uri emailDataUri = Uri.parse("content://com.android.contacts/data/emails");

	// constants used below API level 5
	private static final Uri peopleUri = Uri.parse("content://contacts/people");
	private static final Uri phonesUri = Uri.parse("content://contacts/phones");
	private static final Uri contactMethodsUri = Uri.parse("content://contacts/contact_methods");
	private static final Uri groupsUri = Uri.parse("content://contacts/groups");
	private static final Uri organizationsUri = Uri.parse("content://contacts/organizations");


	////////////////////////////////////////////////////////////
	///// Contacts provider implementation (API level 5 and up)
	////////////////////////////////////////////////////////////

	private static Collator collator = Collator.getInstance(); // used to sort the list

	/**
	 * Returns the ids of all raw contacts aggregated into the given contact, an empty vector when
	 * there are none, or null when the query fails or throws.
	 */
	private static Vector<String> queryRawContactIds(String contactId)
	{
		Vector<String> ret = null;
		Cursor c = null;
		try
		{
			ret = new Vector<String>();
			String[] projection = { "_id" };
			String[] args = { contactId };
			// managedQuery ties the cursor to the activity, so the finally block both stops
			// managing and closes it, so the activity does not later touch a closed cursor.
			c = AppContext.engineHost.activity.managedQuery(rawContactsUri, projection, "contact_id= ?", args, null);
			if (null == c)
				return null;

			if (c.moveToFirst())
			{
				do
				{
					ret.add(c.getString(0));
				} while (c.moveToNext());
			}

			return ret;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (null != c)
			{
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
		}
	}

	/**
	 * Inserts a contact into contacts at its collator-ordered position by displayName, keeping the
	 * vector sorted as rows arrive in any order.
	 */
	private static void addSorted(Contact contact) {
		int idx = Collections.binarySearch(contacts, contact, new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				return compareContacts((Contact) arg0, (Contact)arg1);
			}
			public int compareContacts(Contact arg0, Contact arg1) {
				int res = collator.compare(arg0.displayName, arg1.displayName);
				// Equal names compare as 1, so the comparator never returns 0 and binarySearch
				// never finds a match; it always returns -(insertion point) - 1, so contacts with
				// the same name are all kept.
				return res == 0 ? 1 : res;
			}
		});
		
		if (idx < 0)
		{
			// Worked example: on ["Ann", "Zoe"], searching "Bob" returns -2, so idx becomes -(-2 +
			// 1) = 1 and "Bob" goes between them.
			idx = -(idx + 1);
			contacts.insertElementAt(contact, idx);
		}
	}
	
	/**
	 * Writes values with an update first and, when no row changed, inserts them instead; true
	 * means no exception was thrown, not that a row was written.
	 */
	private static boolean updateOrInsertData(Uri uri, ContentValues values, int mimeType)
	{
		String selection = null;
		// Codes 1 and 2 limit the update to the structured-name or organization row of a raw
		// contact's data; any other code updates the row the URI names.
		switch (mimeType) {
		case 1:
			selection = "mimetype='vnd.android.cursor.item/name'";
			break;
		case 2:
			selection = "mimetype='vnd.android.cursor.item/organization'";
			break;
		default:
			break;
		}
		try
		{
			ContentResolver cr = AppContext.engineHost.activity.getContentResolver();
			// Example: setting a name on a raw contact that has no name row updates 0 rows, so the
			// same values are inserted as a new name row.
			if (cr.update(uri, values, selection, null) == 0)
				cr.insert(uri, values);
			return true;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * Writes one field of a contact through the newer provider to every raw contact of the
	 * contact. Fields 0, 1 and 2 are given, family and middle name columns of the name row, 7 is
	 * the organization, and 3, 4 and 5 are the mobile, work and home slots. Any other field
	 * returns false. The cached contact changes only after at least one raw contact was written.
	 */
	private static boolean setField(Contact contact, int field, String value)
	{
		boolean ok = false;
		ContentValues values = new ContentValues();

		if (field == 0 || field == 2 || field == 1 || field == 7)
		{
			int mimeType = 0;
			int id;

			switch (field)
			{
			case 0:
				// data2, data3 and data5 are the given, family and middle name columns of a
				// structured-name row, matching nameParts slots 0, 1 and 2 through id.
				values.put("mimetype", "vnd.android.cursor.item/name");
				values.put("data2", value);
				mimeType = 1;
				id = 0;
				break;
			case 1:
				values.put("mimetype", "vnd.android.cursor.item/name");
				values.put("data3", value);
				mimeType = 1;
				id = 1;
				break;
			case 2:
				values.put("mimetype", "vnd.android.cursor.item/name");
				values.put("data5", value);
				mimeType = 1;
				id = 2;
				break;
			case 7:
				values.put("mimetype", "vnd.android.cursor.item/organization");				
				values.put("data1", value);
				mimeType = 2;
				id = -1;
				break;
			default:
				// cannot happen
				return false;
			}

			// Each raw contact gets its own update-or-insert, so a contact merged from several
			// accounts gets the value in each of them.
			Vector<String> ids = queryRawContactIds(contact.id);
			int nb_ids = ids.size();
			for (int i = 0; i < nb_ids; ++i)
			{
				Uri data_uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, ids.elementAt(i)), "data");
				if (updateOrInsertData(data_uri, values, mimeType))
					ok = true;
			}

			// id stays -1 only for the organization, so name parts and the organization are the
			// only cached fields written here.
			if (ok) {
				if (id != -1) {
					contact.nameParts[id] = value;
				}
				else if (field == 7) {
					contact.organization = value;
				}				
			}

			return ok;
		}
		else if (field == 5 || field == 4 || field == 3)
		{
			// phoneType holds the same provider type value as subtype; it is compared with data2
			// below to find the row holding the old number.
			int subtype = 0, phoneType = 0;
			int id = 0;

			if (contact.phoneSlots == null) // Load the data if not yet loaded
				loadLegacyPhones(contact);

			values.put("data1", value);
			values.put("mimetype", "vnd.android.cursor.item/phone_v2");

			switch (field)
			{
			case 3:
				id = 1;
				phoneType = 2;
				subtype = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				values.put("data2", new Integer(subtype));
				break;

			case 4:
				id = 2;
				phoneType = 3;
				subtype = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				values.put("data2", new Integer(subtype));
				break;

			case 5:
				id = 0;
				phoneType = 1;
				subtype = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				values.put("data2", new Integer(subtype));
				break;

			default:
				// cannot happen
				return false;
			}

			// Slot index 0 is home, 1 mobile and 2 work, the same layout that loadLegacyPhones and
			// the snapshot load use.
			PhoneSlot slot = contact.phoneSlots[id];
			String oldPhoneNumber = null;
			long slotId = -2;
			if (slot != null)
				oldPhoneNumber = slot.number;
			
			// Update the matching number, or insert it, in every raw contact
			Vector<String> ids = queryRawContactIds(contact.id);
			int nb_ids = ids.size();
			for (int i = 0; i < nb_ids; ++i)
			{
				slotId = -2;
				// Without a cached old number no row can be matched, so each raw contact gets a
				// new phone row instead of an update.
				if (oldPhoneNumber != null)
				{
					String[] projection = { "_id", "data2", "data1" };

					String selection = "mimetype='vnd.android.cursor.item/phone_v2'";

					Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, ids.elementAt(i)), "data");

					Cursor c = AppContext.engineHost.activity.managedQuery(uri, projection, selection, null, null);
					if (c.moveToFirst())
					{
						do
						{
							// Both the type and the old number must match, so a home row is never
							// overwritten when only a mobile row holds the same number.
							if (c.getInt(1) == phoneType && c.getString(2).equals(oldPhoneNumber))
							{
								slotId = c.getLong(0);
								break;
							}
						} while (c.moveToNext());
					}
					AppContext.engineHost.activity.stopManagingCursor(c);
					c.close();
				}

				if (slotId != -2)
				{
					Uri phone_uri = Uri.withAppendedPath(phoneDataUri, Long.toString(slotId));
					
					if (updateOrInsertData(phone_uri, values, 0)) {
						ok = true;
						// Reaching here means oldPhoneNumber was non-null, which only happens when
						// the slot exists, so this dereference of phoneSlots[id] has a slot to
						// write to.
						contact.phoneSlots[id].number = value;
						contact.phoneSlots[id].id = slotId;
					}
					
				}
				else
				{
					// No matching row in this raw contact, so a new typed phone row is inserted;
					// an insert failure is skipped and leaves ok as it was.
					String rawContactId = ids.elementAt(i);
					Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, rawContactId), "data");
					try
					{
						ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();
						resolver.insert(uri, values);
						ok = true;
					}
					catch (Exception e) { }
				}
			}
			// Reloading rebuilds all three slots from the provider, so row ids of newly inserted
			// numbers reach the cache.
			loadLegacyPhones(contact);
			return ok;
		}
		return false;
	}

	/**
	 * Maps a provider phone type to one distinct bit for the engine. Unlisted types get 512, and
	 * custom types get 2, which the snapshot load tests to keep the custom label. Example:
	 * TYPE_MOBILE gives 16.
	 */
	private static int toPhoneFlags(int type)
	{
		int flags = 512;
		switch (type)
		{
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
			flags = 2;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			flags = 8;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			flags = 16;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			flags = 4;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			flags = 128;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			flags = 64;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			flags = 256;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			flags = 1024;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			flags = 2048;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			flags = 4096;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			flags = 8192;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			flags = 32;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			flags = 16384;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			flags = 32768;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			flags = 65536;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			flags = 131072;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			flags = 262144;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			flags = 524288;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			flags = 1048576;
			break;

		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			flags = 2097152;
			break;
		}
		return flags;
	}

	////////////////////////////////////////////////////////////
	///// Legacy implementation (below API level 5) and loaders
	////////////////////////////////////////////////////////////

	private static boolean loadLegacyPhones(Contact contact)
	{
		// Rebuilds the three home/mobile/work slots from the provider, using the newer or older
		// table by API level, and returns false only when the query gives no cursor. The array is
		// replaced before querying, so even a failed load leaves empty slots rather than null.
		contact.phoneSlots = new PhoneSlot[3];

		Cursor c;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
		{
			String[] projection = { "_id", "data2", "data1" };

			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), "data");

			c = AppContext.engineHost.activity.managedQuery(uri, projection, "mimetype='vnd.android.cursor.item/phone_v2'", null, null);
		}
		else
		{
			String[] projection = { "_id", "type", "number" };
			c = AppContext.engineHost.activity.managedQuery(phonesUri, projection, "person = ?", new String[] { contact.id }, "person ASC");
		}

		if (c == null)
			return false;

		if (c.moveToFirst())
		{
			do
			{
				// Column 1 is the type on both branches (data2 or type), and column 2 is the
				// number (data1 or number), so one loop serves both.
				int type = c.getInt(1);
				int i = -1;
				switch (type)
				{
				case android.provider.Contacts.Phones.TYPE_HOME:
					i = 0;
					break;
				case android.provider.Contacts.Phones.TYPE_MOBILE:
					i = 1;
					break;
				case android.provider.Contacts.Phones.TYPE_WORK:
					i = 2;
					break;
				}

				// Types other than home, mobile and work have no slot and are skipped; when a type
				// appears twice, the later row overwrites the slot.
				if (-1 == i)
					continue;

				PhoneSlot slot = contact.phoneSlots[i];
				if (null == slot)
				{
					slot = new PhoneSlot();
					contact.phoneSlots[i] = slot;
				}

				slot.id = c.getInt(0);
				slot.number = c.getString(2);
			} while (c.moveToNext());
		}

		AppContext.engineHost.activity.stopManagingCursor(c);
		c.close();
		return true;
	}

	/**
	 * Writes one field through the older people, phones and organizations tables. Only field 1 is
	 * supported among the name fields, and it sets the single name column. Fields other than the
	 * name, phone and organization codes return true without writing.
	 */
	private static boolean setLegacyField(Contact contact, int field, String value)
	{
		boolean ok = false;
		ContentValues values = new ContentValues();
		Uri uri;
		
		if (field == 0 || field == 2 || field == 1)
		{
			// The older table holds only one full name, so given and middle name (fields 0 and 2)
			// cannot be set and fail.
			if (field != 1) return false;
			uri = Uri.parse("content://contacts/people/" + contact.id);
			values.put(Contacts.PeopleColumns.NAME, value);
			if (updateOrInsertData(uri, values, 0)) {
				contact.nameParts[1] = value;
				return true;
			}
			return ok;
		}

		else if (field == 4 || field == 5 || field == 3)
		{
			int slotIndex = 0;
			if (contact.phoneSlots == null) // Load the data if not yet loaded
				loadLegacyPhones(contact);
			switch (field)
			{
			case 3:
				slotIndex = 1;
				values.put("type", new Integer(Contacts.PhonesColumns.TYPE_MOBILE));
				break;

			case 4:
				slotIndex = 2;
				values.put("type", new Integer(Contacts.PhonesColumns.TYPE_WORK));
				break;

			case 5:
				slotIndex = 0;
				values.put("type", new Integer(Contacts.PhonesColumns.TYPE_HOME));
				break;

			default:
				// cannot happen
				return ok;
			}
			// A known slot is updated by its phones row id; with no slot a new typed row is
			// inserted for the person, and the slots are then reloaded to pick up its id.
			PhoneSlot slot = contact.phoneSlots[slotIndex];
			if (slot != null)
			{
				values.put(Contacts.PhonesColumns.NUMBER, value);
				if (!updateOrInsertData(Uri.parse("content://contacts/phones/" + slot.id), values, 0))
					return ok;
				contact.phoneSlots[slotIndex].number = value;
				return true;
			}
			else
			{
				try
				{
					ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();
					values.put(Contacts.PhonesColumns.NUMBER, value);
					values.put("person", contact.id);
					resolver.insert(phonesUri, values);
				}
				catch (Exception e)
				{
					return ok;
				}
			}
			loadLegacyPhones(contact);

			return true;
		}
		else if (field == 7)
		{
			// Chooses the organizations row to change: the one whose company equals the cached
			// organization, else the first row for the person, or -1 when there is none.
			String[] projection = { "_id", "company" };
			String selection = "person = ?";
			Cursor c = AppContext.engineHost.activity.managedQuery(organizationsUri, projection, selection, new String[] { contact.id }, "person ASC");
			long rowId = -1;
			long orgId = -1;
			if (c != null)
			{
				if (c.moveToFirst()) {
					do {
						if (rowId == -1)
							rowId = c.getLong(0);
						// Example: with rows (7, "A") and (9, "B") and cached "B", rowId starts at
						// 7 and the match sets orgId to 9, so row 9 is updated.
						if (contact.organization != null && contact.organization.equals(c.getString(1))) {
							orgId = c.getLong(0);
							break;
						}
					} while (c.moveToNext());
					if (orgId != -1)
						rowId = orgId;
				}
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
			// No organization row exists yet, so one is inserted linked to the person; the cache
			// is set only once the insert did not throw.
			if (rowId == -1) {
				values.put(Contacts.OrganizationColumns.COMPANY, value);
				values.put("person", contact.id);
				values.put("type", Integer.valueOf(2));
				try
				{
					ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();
					resolver.insert(organizationsUri, values);
					contact.organization = value;
					return true;
				}
				catch (Exception e)
				{
					return ok;
				}
			}
			else
			{
				uri = Uri.withAppendedPath(organizationsUri, ""+rowId);
				values.put(Contacts.OrganizationColumns.COMPANY, value);
				if (updateOrInsertData(uri, values, 0)) {
					contact.organization = value;
					return true;
				}
				return ok;
			}
		} 
		// other fields are accepted without change
		return true;
	}

	/**
	 * Fills the full phone list, every type included, for one contact; used by the phone getters
	 * when the snapshot did not fill it.
	 */
	private static boolean loadPhones(Contact contact)
	{
		Cursor c;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
		{
			String[] projection = { "_id", "data2", "data1" };

			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), "data");

			c = AppContext.engineHost.activity.managedQuery(uri, projection, "mimetype='vnd.android.cursor.item/phone_v2'", null, null);
		}
		else
		{
			String[] projection = { "_id", "type", "number" };
			c = AppContext.engineHost.activity.managedQuery(phonesUri, projection, "person = ?", new String[] { contact.id }, "person ASC");
		}

		if (c == null)
			return false;

		if (c.moveToFirst())
		{
			int count = c.getCount();
			if (count != 0)
			{
				// An array of the right length is reused and its entries are overwritten in place;
				// otherwise a new one is made. When there are no rows, phoneNumbers is left as it
				// was, possibly null.
				if (null == contact.phoneNumbers || contact.phoneNumbers.length != count)
				{
					contact.phoneNumbers = new PhoneNumber[count];
				}

				c.moveToFirst();
				int i = -1;
				do
				{
					++i;
					PhoneNumber number = contact.phoneNumbers[i];
					if (null == number)
					{
						number = new PhoneNumber();
						contact.phoneNumbers[i] = number;
					}
					number.number = c.getString(2);
					number.flags = toPhoneFlags(c.getInt(1));
					// Labels are not read here, so custom labels shown after a lazy load are empty
					// strings.
					number.label = "";
				}
				while (c.moveToNext());
			}
		}

		AppContext.engineHost.activity.stopManagingCursor(c);
		c.close();
		return true;
	}

	////////////////////////////////////////////////////////////
	///// Field access
	////////////////////////////////////////////////////////////

	private static String getPhoneNumber(Contact contact, int type)
	{
		// Loads the slots only when they were never loaded; type is a slot index (0 home, 1
		// mobile, 2 work), and an empty slot gives null without an error.
		if (contact.phoneSlots != null || loadLegacyPhones(contact))
		{
			PhoneSlot slot = contact.phoneSlots[type];
			if (null == slot)
				return null;
			return slot.number;
		}
		lastError = true;
		return null;
	}

	/**
	 * Loads the organization on first use and caches it; a null result leaves it null, so the next
	 * call queries again.
	 */
	private static String getOrganization(Contact contact)
	{
		if (contact.organization == null)
		{
			Cursor c;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
			{
				String[] projection = { "data1" };

				Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), "data");

				String selection = "mimetype='vnd.android.cursor.item/organization'";
				c = AppContext.engineHost.activity.managedQuery(uri, projection, selection, null, null);
			}
			else
			{
				String[] projection = { "company" };
				String selection = "person = ?";
				c = AppContext.engineHost.activity.managedQuery(organizationsUri, projection, selection, new String[] { contact.id }, "person ASC");
			}

			if (c != null)
			{
				if (c.moveToFirst()) {
					// Keeps reading rows while the value is null or empty, so the first non-empty
					// organization wins; with only empty rows the last one read is kept.
					do {
						contact.organization = c.getString(0);
					} while ((contact.organization == null || contact.organization.length() <= 0) && c.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
		}
		return contact.organization;
	}

	/**
	 * First pass of the newer-API load: reads one structured-name row per visible contact and adds
	 * it to contacts in sorted order. A second pass adds visible contacts that have no such row.
	 * Returns false when the name query fails, after setting lastError and errorMessage.
	 */
	private static boolean loadContactNames()
	{
		int name_idx;
		// Only order 1 sorts by name part 0, and any other order sorts by name part 1 and is
		// reported back as 0.
		if (nameOrder == 1) {
			name_idx = 0;
		}
		else {
			name_idx = 1;
			nameOrder = 0;
		}

		String[] projection = {
				"contact_id",
				"data2",
				"data3",
				"data5",
				"data1",
				"in_visible_group",
		};
		// Matching data1 to the contact's display name keeps only the name row that supplies that
		// display name, which drops extra name rows of merged raw contacts.
		String selection = "mimetype='vnd.android.cursor.item/name'" +
				" AND display_name=data1";

		Cursor c;
		try
		{
			c = AppContext.engineHost.activity.managedQuery(dataUri, projection, selection, null, null);
		}
		catch (Exception e)
		{
			/*
			 * Can occur when the read access to contacts is denied.
			 */
			lastError = true;
			errorMessage = "AccessDenied";
			c = null;
		}

		if (c == null)
			return false;

		int contactCount = c.getCount ();
		// The map is made again on each load, sized to the number of name rows.
		contactsById = new HashMap<String, Contact>(contactCount);
		contacts.ensureCapacity(contactCount);

		if (c.moveToFirst())
		{
			do
			{
				if (cancelRequested)
					break;

				// Contacts outside any visible group are skipped; a repeated contact id keeps its
				// first row only.
				if (c.getInt(5) != 0) {
					String id = c.getString(0);
					Contact contact = contactsById.get(id);
					if (null == contact)
					{
						contact = new Contact();
						contact.id = id;

						// phone name
						contact.nameParts[0] = c.getString(1);
						contact.nameParts[1] = c.getString(2);
						contact.nameParts[2] = c.getString(3);
						String displayName = c.getString(4);
						if ((displayName == null)) {
							displayName = "";
						}
						// The chosen name part is prepended to the display name as a sort key.
						// Example: nameParts[1] "Lee" and display name "Ann Lee" give "LeeAnn
						// Lee", which sorts by family name first.
						if (contact.nameParts[name_idx] == null) {
							contact.displayName = displayName;
						} else {
							contact.displayName = contact.nameParts[name_idx] + displayName;
						}
						addSorted(contact);
						contactsById.put(contact.id, contact);				
					}
				}

			} while (c.moveToNext());
		}

		AppContext.engineHost.activity.stopManagingCursor(c);
		c.close();
		
		if (cancelRequested)
			return true;
		
		// Add additional contact without any name yet, but visible to the user
		String[] projection2 = {
				"_id",
				"display_name",
				"in_visible_group",
		};

		// Every contact row is read here, but only visible ones absent from contactsById are
		// added, using the plain display name as their sort key.
		Cursor c2 = AppContext.engineHost.activity.managedQuery(contactsUri, projection2, null, null, null);

		if (c2 != null && c2.moveToFirst())
		{
			do
			{
				if (cancelRequested)
					break;
				
				if (c2.getInt(2) != 0) {
					String id = c2.getString(0);
					Contact contact = contactsById.get(id);
					if (null == contact)
					{
						contact = new Contact();
						contact.id = id;
						String displayName = c2.getString(1);
						if ((displayName == null)) {
							contact.displayName = "";
						} else {
							contact.displayName = displayName;
						}
						addSorted(contact);
						contactsById.put(contact.id, contact);				
					}
				}
			} while (c2.moveToNext());
		}
		AppContext.engineHost.activity.stopManagingCursor(c2);
		c2.close();
		return true;
	}

	/**
	 * Error flag of the last call; most entry points clear it on entry, and continueCreateSnapshot
	 * reports and clears it.
	 */
	@ScriptExposed
	public static boolean getLastError()
	{
		return lastError;
	}

	// Starts building the snapshot in a background thread
	@ScriptExposed
	public static boolean startCreateSnapshot(int order, int sortedKey, int idRequest)
	{
		// Starts a worker that clears the snapshot and reloads it, returning at once. The worker
		// loads names first and then phones, emails and organizations in one RawContactsEntity
		// query. Calls overlapping a running worker are not guarded, so callers must end a load
		// with continueCreateSnapshot or stopCreateSnapshot first.
		snapshotGroup = sortedKey;
		snapshotFlags = idRequest;
		nameOrder = order;
		cancelRequested = false;
		snapshotDone = false;
		snapshotThread = new Thread(new Runnable() {
			public void run() {
				// Clearing on the worker also resets lastError, so the error of an earlier load
				// does not leak into this one.
				AndroidContactBook.releaseSnapshot();

				boolean res;
				if (AppContext.sdkVersion < Build.VERSION_CODES.ECLAIR) {
					res = loadContactsLegacy();
				} else {
					res = loadContactNames();
					if (res && !cancelRequested) {
						// Load all the Data
						String[] projection = new String[] {RawContactsEntity._ID,
								RawContactsEntity.CONTACT_ID,
								RawContactsEntity.DATA_ID,
								RawContactsEntity.MIMETYPE,
								RawContactsEntity.DATA1,
								RawContactsEntity.DATA2,
								RawContactsEntity.DATA3,
								RawContactsEntity.DATA4,
								RawContactsEntity.DATA5,
						};
						ContentResolver cr = AppContext.engineHost.activity.getContentResolver();

						String[] args;
						String selection;
						// One query brings every phone, email and organization row of all raw
						// contacts; rows are routed by contact id, and rows of contacts not in
						// contactsById (hidden ones) are dropped.
						selection = RawContactsEntity.MIMETYPE + " = ? OR " + RawContactsEntity.MIMETYPE + " = ? OR " + RawContactsEntity.MIMETYPE + " = ?";
						args = new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
						Uri uri = RawContactsEntity.CONTENT_URI;
						Cursor cx = cr.query(uri, projection, selection, args, null);

						if (cx != null) try {
							// The stop flag is checked per row, so a cancel leaves the data partly
							// attached but ends the cursor loop quickly; the cursor is closed in
							// finally either way.
							while (cx.moveToNext() && !cancelRequested) {
								int contactId = cx.getInt(1);
								String mimetype = cx.getString(3);
								if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
									Contact contact = contactsById.get(String.valueOf(contactId));
									if (contact != null) {
										Email email = new Email();
										email.address = cx.getString(4);
										// Column 5 is the data type; only home and work get their
										// own bit, every other type becomes 8. Primary marks are
										// not read here.
										switch (cx.getInt(5)) {
										case Contacts.ContactMethodsColumns.TYPE_HOME:
											email.flags = 4;
											break;
										case Contacts.ContactMethodsColumns.TYPE_WORK:
											email.flags = 2;
											break;
										default:
											email.flags = 8;
											break;
										}
										// Each email grows the array by one with a copy, so a
										// contact with n emails costs n copies; order follows the
										// cursor.
										if (contact.emails != null) {
											int len = contact.emails.length;
											if (email != null) {
												Email replacement[] = new Email[contact.emails.length + 1];
												System.arraycopy(contact.emails, 0, replacement, 0, len);
												contact.emails = replacement;
												contact.emails[len] = email;
											}
										}
										else {
											contact.emails = new Email[1];
											contact.emails[0] = email;
										}
									}
								}
								else if (mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
									Contact contact = contactsById.get(String.valueOf(contactId));
									if (contact != null) {
										// With several organization rows the last one read wins.
										contact.organization = cx.getString(4);
									}
								}
								else if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
									String phoneNumber = cx.getString(4);
									int phoneType = cx.getInt(5);

									Contact contact = contactsById.get(String.valueOf(contactId));
									if (contact != null) {
										// Only home, mobile and work numbers also fill a slot; a
										// later row of the same type replaces the slot. Slots made
										// here keep id -2.
										int slot = -1;
										switch (phoneType)
										{
										case CommonDataKinds.Phone.TYPE_HOME:
											slot = 0;
											break;
										case CommonDataKinds.Phone.TYPE_MOBILE:
											slot = 1;
											break;
										case CommonDataKinds.Phone.TYPE_WORK:
											slot = 2;
											break;
										}

										if (-1 != slot) {
											if (contact.phoneSlots == null)
												contact.phoneSlots = new PhoneSlot[3];
											contact.phoneSlots[slot] = new PhoneSlot();
											contact.phoneSlots[slot].number = phoneNumber;
										}

										// Every number, whatever its type, is also appended to the
										// full list with its flag bit.
										PhoneNumber number = new PhoneNumber();
										number.number = phoneNumber;
										number.flags = toPhoneFlags(phoneType);
										// custom type: keep its label
										if ((number.flags & 2) != 0)
											number.label = cx.getString (6);

										if (contact.phoneNumbers != null) {
											int len = contact.phoneNumbers.length;
											if (number != null) {
												PhoneNumber replacement[] = new PhoneNumber[contact.phoneNumbers.length + 1];
												System.arraycopy(contact.phoneNumbers, 0, replacement, 0, len);
												contact.phoneNumbers = replacement;
												contact.phoneNumbers[len] = number;
											}
										}
										else {
											contact.phoneNumbers = new PhoneNumber[1];
											contact.phoneNumbers[0] = number;
										}
									}
								}
							}
						} finally {
							cx.close();
						}

						// Empty defaults mark the data as loaded, so getters never query the
						// provider for contacts the snapshot covered.
						for (int i = 0; i < contacts.size(); ++i) {
							Contact contact = contacts.elementAt(i);
							if (contact.phoneNumbers == null)
								contact.phoneNumbers = new PhoneNumber[0];
							if (contact.phoneSlots == null)
								contact.phoneSlots = new PhoneSlot[3];
							if (contact.emails == null)
								contact.emails = new Email[0];
							if (contact.organization == null)
								contact.organization = "";
						}
					}
				}
				// Only a failed name load or legacy load sets the error; a cancel still ends with
				// res true.
				if (!res)
					lastError = true;
				snapshotDone = true;
			}
		});
		// Priority above normal so the load finishes sooner while the engine thread keeps polling.
		snapshotThread.setPriority(Thread.NORM_PRIORITY + 2);
		snapshotThread.start();
		return true;
	}

	@ScriptExposed
	public static void continueCreateSnapshot() {
		// Polled by the engine; does nothing while no load is running or the worker has not
		// finished.
		if (snapshotThread == null)
			return;

		if (!snapshotDone)
			return;
		try
		{
			snapshotThread.join();
		}
		catch (InterruptedException e) { }
		
		// A failed load reports count -1 and discards the partial data; a good one reports the
		// number of loaded contacts.
		int size = -1;
		if (!lastError)
			size = contacts.size();
		else
			releaseSnapshot();
		// Passes back the sortedKey and idRequest saved at start, the count, the name order the
		// load used, and the error message.
		onSnapshotComplete(snapshotGroup, snapshotFlags, size, nameOrder, errorMessage);
			
		// Resetting all state here lets a new startCreateSnapshot begin from a clean state.
		lastError = false;
		errorMessage = "";
		cancelRequested = false;
		snapshotDone = false;
		snapshotThread = null;
	}

	@ScriptExposed
	public static void stopCreateSnapshot()
	{
		// The worker checks this flag inside its loops, so the join returns soon after; the
		// snapshot is then cleared, and no onSnapshotComplete is sent.
		cancelRequested = true;
		if (snapshotThread != null)
		{
			try
			{
				snapshotThread.join();
			}
			catch (InterruptedException e) { }
		}
		cancelRequested = false;
		snapshotDone = false;
		snapshotThread = null;
		releaseSnapshot();
	}

	/**
	 * Drops the cached contacts and the id index; indices given out earlier become invalid, and
	 * the getters report an error for them.
	 */
	@ScriptExposed
	public static void releaseSnapshot()
	{
		lastError = false;
		contactsById = null;
		contacts.clear();
	}

	/**
	 * Creates an empty contact in the provider and appends it at the end of contacts, unsorted,
	 * returning its index, or -1 when creation gave no id.
	 */
	@ScriptExposed
	public static int createContact()
	{
		int res = -1;
		String id = null;

		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
			id = insertRawContact();
		else
			id = createLegacyContact();

		if (id != null)
		{
			Contact contact = new Contact();
			contact.id = id;
			contacts.addElement(contact);
			res = contacts.size() - 1;
		}
		return res;
	}

	// Returns whether or not the operation has been successful
	@ScriptExposed
	public static boolean deleteContact(int contactId)
	{
		// Deletes the contact's email rows, then its phone rows, then the contact itself, and
		// returns true once the index was valid.
		lastError = false;

		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}

		if (null == contact)
		{
			lastError = true;
			return false;
		}
		String id = contact.id;
		ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();
		Cursor c;

		// Delete emails
		{
			String[] projection;
			String selection;
			String[] args;
			String sortOrder;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
			{
				projection = new String[] {
						"_id"
				};
				selection = "contact_id = ?";
				args = new String[] {
						id
				};
				sortOrder = null;
				c = AppContext.engineHost.activity.managedQuery(emailDataUri, projection, selection, args, sortOrder);
			}
			else
			{
				projection = new String[] {
						"_id"
				};
				selection = "person = ? AND kind = '1'";
				args = new String[] {
						id
				};
				sortOrder = "person ASC";
				c = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, selection, args, sortOrder);
			}
			if (c != null)
			{
				if (c.getCount() != 0)
				{
					c.moveToFirst();
					do
					{
						// Each matched email row is deleted by its own id URI in the table that
						// matches the API level.
						resolver.delete(AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR ? Uri.parse("content://com.android.contacts/data/emails/" + c.getInt(0)) : Uri.parse("content://contacts/contact_methods/" + c.getInt(0)), null, null);
					}
					while (c.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
		}

		// Delete phones
		{
			String[] projection;
			Uri uri;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
			{
				uri = phoneDataUri;
				projection = new String[] {
						"_id", "contact_id"
				};
			}
			else
			{
				uri = phonesUri;
				projection = new String[] {
						"_id", "person"
				};
			}
			// All phone rows are read unfiltered and matched on column 1 (contact or person id) as
			// strings, so the cost grows with the whole phone table, not with this contact.
			c = AppContext.engineHost.activity.managedQuery(uri, projection, null, // No where
					null, // No args.
					null);
			if (c != null)
			{

				if (c.getCount() != 0)
				{
					c.moveToFirst();
					do
					{
						if (id.equals(c.getString(1)))
							resolver.delete(AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR ? Uri.parse("content://com.android.contacts/data/phones/" + c.getInt(0)) : Uri.parse("content://contacts/phones/" + c.getInt(0)), null, null);
					}
					while (c.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
		}

		// Delete name
		{
			Uri contact_uri;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
				contact_uri = Uri.withAppendedPath(contactsUri, id);
			else
				contact_uri = Uri.parse("content://contacts/people/" + id);
			// The contact row is deleted only when the query shows it still exists.
			c = resolver.query(contact_uri, null, null, null, null);
			if (c != null)
			{
				if (c.getCount() != 0)
				{
					c.moveToFirst();
					resolver.delete(contact_uri, null, null);
				}
				AppContext.engineHost.activity.stopManagingCursor(c);
				c.close();
			}
		}

		// The entry is set to null instead of removed so the indices of all later contacts stay
		// the same; getters then treat this index as an error and getContacts skips it.
		contacts.setElementAt(null, contactId);
		return true;
	}

	// Send contact events from the snapshot
	@ScriptExposed
	public static boolean getContacts(int idRequest, int requestData, int from, int nb)
	{
		// Sends onContact for indices from to min(from + nb, size) - 1, skipping deleted entries.
		// Example: from 10, nb 5 and 12 contacts send 10 and 11.
		lastError = false;
		int size = contacts.size();
		int to = from + nb;
		if (to > size)
			to = size;
		for (int i = from; i < to; ++i)
		{
			if (contacts.elementAt(i) != null)
				onContact(idRequest, requestData, i);
		}
		return true;
	}

	/**
	 * Copies up to the output arrays' capacity, loading the full phone list first if needed;
	 * returns the number copied, or -1 with lastError for a bad index or failed load. All three
	 * arrays must be at least as long as phoneNumbers.
	 */
	@ScriptExposed
	public static int getContactPhoneNumbers(int contactId, String[] phoneNumbers, int[] phoneNumberFlags, String[] phoneNumberLabels)
	{
		lastError = false;

		// get contact
		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (null == contact)
		{
			lastError = true;
			return -1;
		}

		if (null == contact.phoneNumbers)
		{
			if (!loadPhones(contact))
			{
				lastError = true;
				return -1;
			}

			if (null == contact.phoneNumbers)
				contact.phoneNumbers = new PhoneNumber[0];
		}

		int res = phoneNumbers.length < contact.phoneNumbers.length ? phoneNumbers.length : contact.phoneNumbers.length;
		// Counts down from res - 1 to 0; with res 3 it fills indices 2, 1 and 0.
		for (int i = res; 0 != i--;)
		{
			phoneNumbers[i] = contact.phoneNumbers[i].number;
			phoneNumberFlags[i] = contact.phoneNumbers[i].flags;
			phoneNumberLabels[i] = contact.phoneNumbers[i].label;
		}
		return res;
	}

	/**
	 * Unlike getContactPhoneNumbers, a failed load still returns a count (0) after setting
	 * lastError.
	 */
	@ScriptExposed
	public static int getContactPhoneNumbersCount(int contactId)
	{
		lastError = false;

		// get contact
		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (null == contact)
		{
			lastError = true;
			return -1;
		}

		if (null == contact.phoneNumbers)
		{
			if (!loadPhones(contact))
			{
				lastError = true;
			}

			if (null == contact.phoneNumbers)
				contact.phoneNumbers = new PhoneNumber[0];
		}
		return contact.phoneNumbers.length;
	}

	/**
	 * Replaces all emails of a contact: deletes every existing email row, inserts each given
	 * address with type and primary mark from its flags, then reloads the cache. A null or empty
	 * array just removes all emails. emailFlags must be at least as long as emails.
	 */
	@ScriptExposed
	public static boolean setContactEmails(int contactId, String[] emails, int[] emailFlags)
	{
		lastError = false;

		// get contact
		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (null == contact)
		{
			lastError = true;
			return false;
		}
		String id = contact.id;
		ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();

		Cursor c;
		String[] projection;
		String selection;
		String[] args;
		String sortOrder;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
		{
			projection = new String[] {
					"_id"
			};
			selection = "contact_id = ?";
			args = new String[] {
					id
			};
			sortOrder = null;
			c = AppContext.engineHost.activity.managedQuery(emailDataUri, projection, selection, args, sortOrder);
		}
		else
		{
			projection = new String[] {
					"_id"
			};
			selection = "person = ? AND kind = '1'";
			args = new String[] {
					id
			};
			sortOrder = "person ASC";
			c = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, selection, args, sortOrder);
		}

		if (c != null)
		{
			if (c.getCount() != 0)
			{
				c.moveToFirst();
				do
				{
					resolver.delete(AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR ? Uri.parse("content://com.android.contacts/data/emails/" + c.getInt(0)) : Uri.parse("content://contacts/contact_methods/" + c.getInt(0)), null, null);
				}
				while (c.moveToNext());
			}
			AppContext.engineHost.activity.stopManagingCursor(c);
			c.close();
		}

		if ( null != emails && emails.length != 0)
		{
			try
			{
				// The same values object is reused; each pass overwrites every key it sets, so no
				// data from one address carries into the next.
				ContentValues values = new ContentValues();
				for (int i = 0; i < emails.length; ++i)
				{
					// flags: 1 primary, 2 work, 4 home
					Integer subtype = null;
					// Work is tested before home, so flags 6 give a work email; with neither bit
					// the type is other. Bit 1 only sets the primary mark.
					if ((emailFlags[i] & 2) != 0)
					{
						subtype = new Integer(Contacts.ContactMethodsColumns.TYPE_WORK);
					}
					else if ((emailFlags[i] & 4) != 0)
					{
						subtype = new Integer(Contacts.ContactMethodsColumns.TYPE_HOME);
					}
					else
					{
						subtype = new Integer(Contacts.ContactMethodsColumns.TYPE_OTHER);
					}

					Integer isPrimary = null;
					if ((emailFlags[i] & 1) != 0)
					{
						isPrimary = new Integer(1);
					}
					else
					{
						isPrimary = new Integer(0);
					}
					if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
					{
						values.put("data2", subtype);
						values.put("is_primary", isPrimary);

						values.put("data1", emails[i]);
						values.put("mimetype", "vnd.android.cursor.item/email_v2");

						// On the newer API each address is inserted into every raw contact of the
						// contact, as setField does for names and phones.
						Vector<String> ids = queryRawContactIds(contact.id);
						int nb_ids = ids.size();
						for (int k = 0; k < nb_ids; ++k)
						{
							Uri data_uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, ids.elementAt(k)), "data");

							resolver.insert(data_uri, values);
						}
					}
					else
					{
						values.put(Contacts.ContactMethodsColumns.TYPE, subtype);
						values.put(Contacts.ContactMethodsColumns.ISPRIMARY, isPrimary);

						values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);
						values.put(Contacts.ContactMethodsColumns.DATA, emails[i]);
						values.put("person", contact.id);
						resolver.insert(contactMethodsUri, values);
					}
				}
			}
			catch (Exception e)
			{
				lastError = true;
				return false;
			}
		}

		// Reloading reflects what the provider stored, including rows it may have changed; its
		// return value is ignored.
		loadEmails(contact);
		return true;
	}

	/**
	 * Loads all emails of one contact with their flag bits, reusing an array of the right length;
	 * returns false only when the query gives no cursor. No rows sets emails to null, which
	 * callers replace with an empty array.
	 */
	private static boolean loadEmails(Contact contact)
	{
		Cursor c;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
		{
			String[] projection = { "data1", "data2", "is_primary" };
			String selection = "mimetype='vnd.android.cursor.item/email_v2'";

			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), "data");
			c = AppContext.engineHost.activity.managedQuery(uri, projection, selection, null, null);
		}
		else
		{
			String[] projection = { "data", "type", "isprimary" };
			String selection = "person = ? AND kind = '1'";
			c = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, selection, new String[] { contact.id }, "person ASC");
		}
		if (c == null)
			return false;

		int array_size = c.getCount();
		if (0 != array_size)
		{
			if (null == contact.emails || contact.emails.length != array_size)
			{
				contact.emails = new Email[array_size];
			}

			c.moveToFirst();
			int i = -1;
			do
			{
				++i;
				Email email = contact.emails[i];
				if (null == email)
				{
					email = new Email();
					contact.emails[i] = email;
				}
				email.address = c.getString(0);

				int emailType = c.getInt(1);

				// Type home gives 4, work gives 2 and anything else 8; a primary row adds 1, so a
				// primary home address has flags 5.
				switch (emailType)
				{
				case Contacts.ContactMethodsColumns.TYPE_HOME:
					email.flags = 4;
					break;

				case Contacts.ContactMethodsColumns.TYPE_WORK:
					email.flags = 2;
					break;

				default:
					email.flags = 8;
					break;
				}

				int isPrimary = c.getInt(2);
				if (isPrimary != 0)
				{
					email.flags |= 1;
				}
			}
			while (c.moveToNext());

			// Trim the array if fewer rows were read than counted
			int read = i + 1;
			// With one array slot per counted row the loop usually fills all of them, and this
			// copy then does not run.
			if (contact.emails.length != read)
			{
				Email[] old_contact_emails = contact.emails;
				contact.emails = new Email[read];
				System.arraycopy(old_contact_emails, 0, contact.emails, 0, read);
			}
		}
		else
		{
			contact.emails = null;
		}

		AppContext.engineHost.activity.stopManagingCursor(c);
		c.close();
		return true;
	}

	/**
	 * Like the phone count, a failed load still returns 0 after setting lastError.
	 */
	@ScriptExposed
	public static int getContactEmailsCount(int contactId)
	{
		lastError = false;

		// get contact
		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (null == contact)
		{
			lastError = true;
			return -1;
		}

		if (null == contact.emails)
		{
			if (!loadEmails(contact))
			{
				lastError = true;
			}

			if (null == contact.emails)
				contact.emails = new Email[0];
		}
		return contact.emails.length;
	}

	@ScriptExposed
	public static int getContactEmails(int contactId, String[] emails, int[] emailFlags)
	{
		lastError = false;

		// get contact
		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (null == contact)
		{
			lastError = true;
			return -1;
		}

		if (null == contact.emails)
		{
			if (!loadEmails(contact))
			{
				lastError = true;
				return -1;
			}

			if (null == contact.emails)
				contact.emails = new Email[0];
		}

		// Copies at most emails.length entries, counting down; returns the number copied.
		// emailFlags must be at least that long.
		int res = emails.length < contact.emails.length ? emails.length : contact.emails.length;
		for (int i = res; 0 != i--;)
		{
			emails[i] = contact.emails[i].address;
			emailFlags[i] = contact.emails[i].flags;
		}
		return res;
	}

	/**
	 * Writes one field by its numeric code through the API-level setter; lastError is set when the
	 * index is invalid or the write fails.
	 */
	@ScriptExposed
	public static boolean setStringField(int contactId, int field, String value)
	{
		boolean ok = false;
		lastError = false;

		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}
		if (contact == null)
			lastError = true;
		else
		{
			if (AppContext.sdkVersion < Build.VERSION_CODES.ECLAIR)
				ok = setLegacyField(contact, field, value);
			else
				ok = setField(contact, field, value);
			lastError = ok == false;
		}
		return ok;
	}

	@ScriptExposed
	public static String getStringField(int contactId, int field)
	{
		lastError = false;

		Contact contact = null;
		if (contactId >= 0 && contactId < contacts.size()) {
			contact = contacts.elementAt(contactId);
		}

		String result = null;
		if (contact == null)
			lastError = true;
		else
		{
			// Name parts come only from the cache and are not reloaded; phone fields 5, 3 and 4
			// read slots 0, 1 and 2, and 7 loads the organization. Any other code sets lastError
			// and gives null.
			switch (field)
			{
			case 0:
				result = contact.nameParts[0];
				break;

			case 1:
				result = contact.nameParts[1];
				break;

			case 2:
				result = contact.nameParts[2];
				break;

			case 5:
				result = getPhoneNumber(contact, 0);
				break;

			case 3:
				result = getPhoneNumber(contact, 1);
				break;

			case 4:
				result = getPhoneNumber(contact, 2);
				break;

			case 7:
				result = getOrganization(contact);
				break;

			default:
				lastError = true;
			}
		}
		return result;
	}

	/**
	 * Creates a raw contact with an empty name row, then reads which aggregate contact id the
	 * provider gave it; returns null when no data row is found.
	 */
	private static String insertRawContact()
	{
		String contactId = null;
		long rawContactId;

		ContentValues values = new ContentValues();
		ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();

		// An empty values set creates a bare raw contact; its id comes from the returned URI.
		Uri rawContactUri = resolver.insert(rawContactsUri, values);
		rawContactId = ContentUris.parseId(rawContactUri);

		// add an empty name
		values.clear();
		// Adding a name row gives the new raw contact data that lists its contact_id in the query
		// below.
		values.put("raw_contact_id", rawContactId);
		values.put("mimetype", "vnd.android.cursor.item/name");
		values.put("data1", "");

		resolver.insert(dataUri, values);

		// Get the id from the contacts table
		String[] projection;
		Uri uri;
		String where;

		String raw_id = Long.toString(rawContactId);
		Cursor c2;

		projection = new String[] {
				"contact_id"
		};
		uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, raw_id), "data");
		where = null;

		c2 = AppContext.engineHost.activity.managedQuery(uri, projection, where, null, null);
		if (c2 != null)
		{
			if (c2.moveToFirst())
			{

				do
				{
					// Every row of this raw contact holds the same contact_id, so the last one
					// read is as good as the first.
					contactId = c2.getString(0);
				} while (c2.moveToNext());
			}

			AppContext.engineHost.activity.stopManagingCursor(c2);
			c2.close();
		}
		return contactId;
	}

	/**
	 * Older-API load: the provider sorts by name with localized collation, so contacts are
	 * appended in that order without addSorted; the single name goes in name part 1.
	 */
	private static boolean loadContactsLegacy()
	{
		nameOrder = 3;

		Uri uri = peopleUri;
		String[] projection = { "_id", "name" };

		Cursor c = AppContext.engineHost.activity.managedQuery(uri, projection, null, null, "name COLLATE LOCALIZED ASC");
		if (c == null)
			return false;

		if (c.moveToFirst())
		{
			contacts.ensureCapacity(c.getCount());
			do
			{
				if (cancelRequested)
					break;

				String id = c.getString(0);
				if (null != id)
				{
					Contact contact = new Contact();
					contact.id = id;
					contact.nameParts[1] = c.getString(1);
					contacts.addElement(contact);
				}
			} while (c.moveToNext());
		}

		AppContext.engineHost.activity.stopManagingCursor(c);
		c.close();
		return true;
	}

	/**
	 * Creates an empty person in the group whose system_id is 'Contacts' and gives it an empty
	 * mobile phone row; returns null when that group is missing or the new id cannot be read.
	 */
	private static String createLegacyContact()
	{
		String selection;
		String id = null;
		ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();

		// Get the contacts group
		long personalGroup = 0;
		selection = "system_id='Contacts'";

		Cursor c = resolver.query(groupsUri, new String[] { "_id" }, selection, null, null);
		if (null != c)
		{
			try
			{
				if (c.moveToFirst())
				{
					personalGroup = c.getLong(0);
				}
			}
			finally
			{
				c.close();
			}
		}

		if (0 != personalGroup)
		{
			// Create a contact with no name
			ContentValues values = new ContentValues();
			values.put(Contacts.PeopleColumns.NAME, "");

			// Insert into People + My Contacts
			c = resolver.query(Contacts.People.createPersonInMyContactsGroup(resolver, values), new String[] { "_id" }, null, null, null);
			// The call inserts the person and adds it to the group; the query on its returned URI
			// reads the new _id.
			if (c != null)
			{
				if (c.getCount() != 0)
				{
					c.moveToFirst();
					id = c.getString(0);
				}
				c.close();
			}

			// The empty mobile row is created with the person so a later setLegacyField for mobile
			// finds a slot to update.
			if (id != null)
			{
				values.clear();
				values.put("person", id);
				values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
				resolver.insert(phonesUri, values);
			}
		}

		return id;
	}
}
