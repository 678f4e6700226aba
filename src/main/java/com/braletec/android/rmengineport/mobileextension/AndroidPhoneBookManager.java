/*
 * Connects a script engine to the Android contacts provider, reading and writing contacts through
 * the newer provider URIs when AppContext.sdkVersion is at least ECLAIR and through the legacy
 * ones otherwise. Script-facing methods name contacts by integer object IDs that listEntries and
 * createEntry take from nextId and map to cached Contact records in a static map. getField,
 * setField, setContactEmails and deleteEntry then look the record up by that ID. Phones and emails
 * are loaded into the record on demand by loadPhones and loadEmails, and reloaded after writes.
 * getPhoneNumbers and getContactNames work from provider contact IDs instead and fill vectors the
 * caller supplies.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.util.HashMap;
import java.util.Vector;

@ScriptExposed
public class AndroidPhoneBookManager {
	/**
	 * Next object ID to hand out, shared by createEntry and listEntries; it is only ever
	 * incremented, so an ID freed by deleteEntry is not given out again.
	 */
	private static int nextId = 0;

	/**
	 * Object ID to cached contact record; entries are added by createEntry and listEntries and
	 * removed only by deleteEntry, so a second listEntries call adds new IDs for contacts already
	 * present under older IDs.
	 */
	private static HashMap<Integer, Contact> contacts = new HashMap<Integer, Contact>();

	/* One contact may have 3 phones : Home, Office and Mobile */
	private static class Phone {
		String number;
		/**
		 * Provider row id of this phone, filled in by loadPhones; setField builds the update URI
		 * for the phone row from it.
		 */
		long id = -2;
	}

	/* One contact may have several emails */
	private static class Email {
		String address;
		/**
		 * Bit set built by loadEmails: 1 marks the primary address, 4 type 1, 2 type 2, 8 any
		 * other type; setContactEmails maps the same bits back to provider types.
		 */
		int flags = 0;
	}

	/**
	 * Cached snapshot of one provider contact; id is the contact id on the newer provider and the
	 * people id on the legacy one, and the phones array, when loaded, has slots home 0, mobile 1,
	 * work 2.
	 */
	private static class Contact {
		String id;
		String rawId; // raw contact the data rows are written to, from API level 5
		String givenName;
		String familyName;
		String displayName;
		/**
		 * Null means not loaded yet; getPhoneNumber and setField call loadPhones before reading a
		 * slot.
		 */
		Phone[] phones = null;
		Email[] emails = null;
	};

	/**
	 * Legacy provider URIs, used only when sdkVersion is below ECLAIR.
	 */
	private static final Uri peopleUri = Uri.parse("content://contacts/people");
	private static final Uri phonesUri = Uri.parse("content://contacts/phones");
	private static final Uri contactMethodsUri = Uri.parse("content://contacts/contact_methods");

	/**
	 * Newer provider URIs, used from ECLAIR on; the raw contact URI plus a rawId and "data" is
	 * where new data rows are inserted.
	 */
	private static final Uri dataUri = Uri.parse("content://com.android.contacts/data");
	private static final Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
	private static final Uri rawContactsUri = Uri.parse("content://com.android.contacts/raw_contacts");
	private static final Uri dataPhonesUri = Uri.parse("content://com.android.contacts/data/phones");
	private static final Uri dataEmailsUri = Uri.parse("content://com.android.contacts/data/emails");

    /**
     * Native callback; listEntries passes its callbackId, its userData and the object ID just
     * stored, in that order.
     */
    public static native void onEntryFound(int data, int otherData, int hndl);

	/**
	 * Fills types and numbers with parallel entries, one per phone row of the provider contact
	 * phonebookNodeId, and returns their count; -1 if any argument is null, 0 with both vectors
	 * emptied if the contact has no phones.
	 */
	public static int getPhoneNumbers(String phonebookNodeId, Vector<String> types, Vector<String> numbers) {

		int nbItems = -1;
		if (phonebookNodeId == null || types == null || numbers == null)
			return nbItems;

		types.removeAllElements();
		numbers.removeAllElements();

		// The newer provider filters by contact_id in the query itself, whereas the legacy branch
		// below scans every phone row.
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
            // data2 holds the phone type, data1 the number
            String[] projection =  new String [] { "contact_id" , "_id", "data2", "data1", "data3"};

            Cursor	cursor = AppContext.engineHost.activity.managedQuery(dataPhonesUri, projection, "contact_id = ?", new String[]{phonebookNodeId}, null);
            if (cursor != null)
            {
                // The count check keeps the do-while from reading a row of an empty cursor, since
                // the loop body runs once before moveToNext is tested.
                if (cursor.getCount() != 0)
                {
                    cursor.moveToFirst();
                    do
                    {
                        String label = null;
                        int labelIdx = cursor.getColumnIndex("data2");
                        int nType = cursor.getInt(labelIdx);
                        // Type codes map to localized labels from AppContext.strings, for example
                        // 2 gives the mobile label and 17 the work mobile label; code 0 takes the
                        // user's own label from data3.
                        switch (nType)
                        {
                            case 0:
                                // custom type: the label is stored in data3
                                label = cursor.getString(cursor.getColumnIndex("data3"));
                                break;
                            case 1:
                                label = AppContext.strings.home;
                                break;
                            case 2:
                                label = AppContext.strings.mobile;
                                break;
                            case 3:
                                label = AppContext.strings.work;
                                break;
                            case 4:
                                label = AppContext.strings.workFax;
                                break;
                            case 5:
                                label = AppContext.strings.homeFax;
                                break;
                            case 6:
                                label = AppContext.strings.pager;
                                break;
                            case 7:
                                label = AppContext.strings.other;
                                break;
                            case 8:
                                label = AppContext.strings.callback;
                                break;
                            case 9:
                                label = AppContext.strings.car;
                                break;
                            case 10:
                                label = AppContext.strings.companyMain;
                                break;
                            case 11:
                                label = AppContext.strings.isdn;
                                break;
                            case 12:
                                label = AppContext.strings.main;
                                break;
                            case 13:
                                label = AppContext.strings.otherFax;
                                break;
                            case 14:
                                label = AppContext.strings.radio;
                                break;
                            case 15:
                                label = AppContext.strings.telex;
                                break;
                            case 16:
                                label = AppContext.strings.ttyTdd;
                                break;
                            case 17:
                                label = AppContext.strings.workMobile;
                                break;
                            case 18:
                                label = AppContext.strings.workPager;
                                break;
                            case 19:
                                label = AppContext.strings.assistant;
                                break;
                            case 20:
                                label = AppContext.strings.mms;
                                break;
                            default:
                                // A type with no label becomes its decimal text, so type 21 is
                                // reported as "21".
                                label = Integer.toString(nType);
                                break;
                        }
                        types.addElement(label);

                        labelIdx = cursor.getColumnIndex("data1");
                        numbers.addElement(cursor.getString(labelIdx));

                    } while (cursor.moveToNext());
                }
                // The cursor came from managedQuery, so it is released from the activity before
                // closing so the activity does not act on it later.
                AppContext.engineHost.activity.stopManagingCursor(cursor);
                cursor.close();
            }

		} else {
			// No selection is given, so every phone in the legacy provider is read and the loop
			// keeps only rows whose person column matches.
			String[] projection = new String[] { "person", "type", "number", "label" };
			Cursor cursor = AppContext.engineHost.activity
					.managedQuery(phonesUri, projection, null, null, "person ASC");
			
			if (cursor != null) {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
				
					do {
						// The match is a string comparison of the id text, so "7" matches person 7
						// but "07" would not.
						if (phonebookNodeId.equals(cursor.getString(0))) {
							String label = null;
							int nType = cursor.getInt(1);
							switch (nType) {
							// Only eight legacy type constants get a label here; any other value
							// falls to the default branch and is reported as its number.
							case Contacts.People.TYPE_CUSTOM:
								label = cursor.getString(3);
								break;
								
							case Contacts.People.TYPE_HOME:
								label = AppContext.strings.home;
								break;
							case Contacts.People.TYPE_MOBILE:
								label = AppContext.strings.mobile;
								break;
							case Contacts.People.TYPE_WORK:
								label = AppContext.strings.work;
								break;
								
							case Contacts.People.TYPE_FAX_WORK:
								label = AppContext.strings.workFax;
								break;
							case Contacts.People.TYPE_FAX_HOME:
								label = AppContext.strings.homeFax;
								break;
							case Contacts.People.TYPE_PAGER:
								label = AppContext.strings.pager;
								break;
							case Contacts.People.TYPE_OTHER:
								label = AppContext.strings.other;
								break;
								
							default:
								label = Integer.toString(nType);
								break;
							}
							
							types.addElement(label);
							numbers.addElement(cursor.getString(2));
						}
					} while (cursor.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(cursor);
				cursor.close();
			}
		}
		nbItems = types.size();
		return nbItems;
	}

	/**
	 * Fills name and ids with one entry per contact, sorted by display name, and returns the
	 * count, or -1 if either vector is null; on the newer provider only contacts with at least one
	 * phone row are listed.
	 */
	public static int getContactNames(Vector<String> name, Vector<String> ids) {
		int nbItems = -1;
		if (name == null || ids == null)
			return nbItems;

		name.removeAllElements();
		ids.removeAllElements();
        Cursor cursor;
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			// Rows are phone data rows, so a contact with two phones appears twice; the contains
			// check below keeps only its first row.
			String[] projection = new String[] { "contact_id" ,  "display_name", "mimetype" };
            cursor = AppContext.engineHost.activity.managedQuery(
                    dataUri, projection, "mimetype='vnd.android.cursor.item/phone_v2'",
                    null, "display_name ASC");
		} else {
			String[] projection = new String[] { Contacts.People._ID , Contacts.People.NAME };
            cursor = AppContext.engineHost.activity.managedQuery(peopleUri, projection,null, null, Contacts.People.NAME + " ASC");
		}

        if (cursor != null)
        {
            if (cursor.getCount() != 0)
            {
                cursor.moveToFirst();

                do
                {
                    String id = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    // Rows with a null id or name are skipped; for rows (5,"Ann"), (5,"Ann"),
                    // (9,"Bob") the result is ids [5, 9] and names ["Ann", "Bob"].
                    if (null != id && null != displayName && !ids.contains(id))
                    {
                        ids.addElement(id);
                        name.addElement(displayName);
                    }
                } while (cursor.moveToNext());
            }
            AppContext.engineHost.activity.stopManagingCursor(cursor);
            cursor.close();
        }
		nbItems = name.size();

		return nbItems;
	}

    /**
     * Builds a Contact for a provider id, reads its display name, then loads phones and emails; it
     * returns null only for a null id, and a missing contact row leaves displayName null rather
     * than failing.
     */
    private static Contact loadContact(String contactId) {
            Contact contact = null;
            if (contactId != null) {
                    contact = new Contact();
                    contact.id = contactId;
                    Uri uri;
                    String projection[];
                    if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                            uri = Uri.withAppendedPath(contactsUri, contactId);
                            projection = new String[] {"display_name", "_id"};
                    } else {
                            uri = Uri.parse("content://contacts/people/" + contactId);
                            projection = new String[] {Contacts.People.NAME, Contacts.People.PRIMARY_PHONE_ID};
                    }
					// A plain query rather than managedQuery, so only close is needed here.
					Cursor cursor = AppContext.engineHost.activity.getContentResolver().query(uri, projection, null, null, null);

                    if (cursor != null) {
                            if (cursor.getCount() != 0) {
                                    cursor.moveToFirst();
                                    contact.displayName = cursor.getString(0);
                            }
                            cursor.close();
                    }

                    loadPhones(contact, contactId);
                    loadEmails(contact, contactId);
            }

            return contact;

    }

    /**
     * Returns the number in slot idx (0 home, 1 mobile, 2 work, as loadPhones assigns them),
     * loading the phones on first use; the (idx+1) <= 3 test rejects slots above 2.
     */
    private static String getPhoneNumber (Contact contact, int idx) {
            String number = null;
            if (contact != null && ((idx+1) <= 3)) {

                    if (contact.phones == null) {
                            loadPhones(contact, contact.id);
                    }
                    // A slot is null when the contact has no phone of that type.
                    if (contact.phones[idx] != null) {
                            number = contact.phones[idx].number;
                    }

            }
            return number;
    }

    /**
     * Replaces the phones array with three empty slots on every call, so numbers removed from the
     * provider disappear from the cache; when several rows share a type, the last row read wins
     * its slot.
     */
    private static void loadPhones(Contact contact, String contactId) {
		contact.phones = new Phone[3]; // Init the PhoneTable
		Cursor cursor;
		int phoneIdx;
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			String[] projection = new String[] { "contact_id" , "_id", "data2", "data1"};

            cursor = AppContext.engineHost.activity.managedQuery(dataPhonesUri, projection, "contact_id = ?", new String[]{contactId}, null);
		} else {
			// Columns are listed in the same order as the newer projection, so indexes 1, 2 and 3
			// read id, type and number in both branches.
			String[] projection = new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones._ID, Contacts.Phones.TYPE, Contacts.Phones.NUMBER };
			cursor = AppContext.engineHost.activity.managedQuery(phonesUri, projection, Contacts.Phones.PERSON_ID + " = ?", new String[]{contactId}, Contacts.Phones.PERSON_ID + " ASC");

		}

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
			
				do {
					// only 3 phone types are kept
					phoneIdx = cursor.getInt(2);
					// Both branches use these constants, matching the codes getPhoneNumbers and
					// setField use: home 1, mobile 2, work 3.
					switch (phoneIdx) {
					case Contacts.Phones.TYPE_HOME:
						phoneIdx = 0;
						break;
					case Contacts.Phones.TYPE_MOBILE:
						phoneIdx = 1;
						break;
					case Contacts.Phones.TYPE_WORK:
						phoneIdx = 2;
						break;
					default :
						phoneIdx = -1;
						break;
					}

					// Rows of any other type, such as fax or pager, are dropped here.
					if (-1 != phoneIdx) {
						Phone phone;
						if ((phone = contact.phones[phoneIdx]) == null) {
							phone = contact.phones[phoneIdx] = new Phone();
						}
						phone.id = cursor.getInt(1);
						phone.number = cursor.getString(3);
					}

				} while (cursor.moveToNext());
			}
			AppContext.engineHost.activity.stopManagingCursor(cursor);
			cursor.close();
		} 
	}

	/**
	 * Rebuilds the emails array from the contact's email rows, reusing the array and its Email
	 * objects when the row count is unchanged; zero rows set it to null, and a null cursor leaves
	 * it as it was.
	 */
	private static void loadEmails(Contact contact, String contactId) {
		Cursor cursor;
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
        {
            String[] projection = new String[] { "data1", "data2" , "is_primary"};
            cursor = AppContext.engineHost.activity.managedQuery(dataEmailsUri, projection, "contact_id = ?", new String[]{contactId}, null);
		} else {
			String[] projection = new String[] { "data", "type" , "isprimary"};
			// kind '1' limits contact methods to email rows, the same kind setContactEmails writes
			// with Contacts.KIND_EMAIL.
			cursor = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, "person = ? AND kind = '1'",
					new String[]{contactId}, "person ASC");
		}

		if (cursor != null) {
			int nbItems = cursor.getCount();
			if (nbItems != 0) {
				// A new array is made only when the size differs; reused objects have every field
				// overwritten below, so no stale address survives.
				if (contact.emails == null || contact.emails.length != nbItems) {
					contact.emails = new Email[nbItems];
				}
				
				cursor.moveToFirst();
				// Starts at -1 and is pre-incremented, so the first row lands in slot 0; the array
				// length equals the row count, so the index stays in range.
				int nIdx = -1;
				do {
					Email email;
					if ((email = contact.emails[++nIdx]) == null) {
						email = contact.emails[nIdx] = new Email();
					}
					email.address = cursor.getString(0);
					// Type 1 gives flag 4, type 2 flag 2, any other 8; a primary type 2 address
					// ends with 2 | 1 = 3.
					switch (cursor.getInt(1)) {
					case 1:
						email.flags = 4;
						break;
					case 2:
						email.flags = 2;
						break;
					default:
						email.flags = 8;
						break;
					}
					// flag 1 marks the primary address
					if (cursor.getInt(2) != 0)
						email.flags |= 1;
				} while (cursor.moveToNext());
			} else {
				// Null rather than an empty array; getContactEmailNb and getContactEmails turn it
				// into an empty array after their own load attempt.
				contact.emails = null;
			}

			AppContext.engineHost.activity.stopManagingCursor(cursor);
			cursor.close();
		} 
	}

    /**
     * createEntry ()
     *
     * Appli calls this method on mobile extension to create a new contact
     *
     * A card with no informations is added to the phone book. If succeeded, a
     * non negative number is returned identifying the card. If not possible,
     * -1 is returned.
     */
	@ScriptExposed
	public static int createEntry() {
        // On the newer provider a raw contact is created first and the aggregate contact is found
        // from it; on the legacy one a person is created in the My Contacts group.
        ContentResolver resolver = AppContext.engineHost.activity.getContentResolver();
        ContentValues values = new ContentValues();

        Contact newContact = null;
        if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			// The raw contact is inserted with no values; its new id is then used for the empty
			// name row, and the contact it is aggregated into is passed to loadContact.
			long rawContactId = ContentUris.parseId(resolver.insert(rawContactsUri, values));

			// Create empty contact
			values.clear();
			// The name row is tied to the raw contact just created, giving the contact an empty
			// display name.
			values.put("raw_contact_id", Long.valueOf(rawContactId));
            values.put("mimetype", "vnd.android.cursor.item/name");
            values.put("data1", "");

			resolver.insert(dataUri, values);

			String contactId = null;
			// If the raw contact row cannot be read back, contactId stays null, loadContact
			// returns null and -1 is returned.
			Cursor rawCursor = resolver.query(ContentUris.withAppendedId(rawContactsUri, rawContactId), new String[] { "contact_id" }, null, null, null);
			if (rawCursor != null) {
				if (rawCursor.moveToFirst())
					contactId = rawCursor.getString(0);
				rawCursor.close();
			}

            newContact = loadContact(contactId);
            // rawId is kept because setField and setContactEmails insert data rows under this raw
            // contact.
            if (newContact != null)
                newContact.rawId = Long.toString(rawContactId);
        } else{
            // Get the "My contact" group
            Uri uri = Contacts.Groups.CONTENT_URI;
            // Selects the group whose system id is My Contacts.
            String where = Contacts.Groups.SYSTEM_ID + "='" + Contacts.Groups.GROUP_MY_CONTACTS + "'";

            long defaultGroupId = 0L;
            Cursor cursor = resolver.query(uri, new String[]{ Contacts.Groups._ID }, where, null, null);
            if (cursor != null)
            {
                try {
					defaultGroupId = cursor
							.moveToFirst() ? cursor.getLong(0) : 0L;
				} finally {
					cursor.close();
				}
            }
            // Without that group nothing is inserted and -1 is returned.
            if (0L == defaultGroupId) {
                // Cancel
                return -1;
            }

            values.put(Contacts.People.NAME, "");

            // Add the contact to the default "My Contact" group
            Cursor personCursor = resolver.query(Contacts.People.createPersonInMyContactsGroup(resolver, values), new String[]{Contacts.People._ID}, null, null, null);

            // Stays empty if the new person row cannot be read back.
            String contactId = "";

			if (personCursor != null) {
				if (personCursor.getCount() != 0) {
					personCursor.moveToFirst();
					contactId = personCursor.getString(0);
				}
				personCursor.close();
			}

            // Add an empty mobile phone number by default
            values.clear();
            values.put(Contacts.Phones.PERSON_ID,contactId);
            // Type 2 is mobile, so the new contact starts with a mobile phone row with no number,
            // which loadPhones places in slot 1.
            values.put(Contacts.Phones.TYPE, new Integer(2));
            resolver.insert(phonesUri, values);

            newContact = loadContact(contactId);
        }

        // The ID is assigned only after a record was built; with nextId 4 the record is stored
        // under 4, 4 is returned and nextId becomes 5.
        if (newContact != null) {
            contacts.put(new Integer(nextId), newContact);
            return nextId++;
        }

        return -1;
	}

	/**
	 * deleteEntry (objectId)
	 * 
	 * Appli calls this method on extension to delete the contact with the given ID.
	 * 
	 * Returns 'true' if the contact has been deleted and 'false' otherwise.
	 */
	@ScriptExposed
	public static boolean deleteEntry(int objectId) {
    	Contact contact;
		// The map entry is removed first, so the object ID is invalid afterwards whatever the
		// provider deletes do.
		if ((contact = contacts.remove(new Integer(objectId))) == null) {
			return false;
		} else {
			String contactId = contact.id;
			ContentResolver cr = AppContext.engineHost.activity.getContentResolver();

			Uri uri;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				uri = Uri.withAppendedPath(contactsUri, contactId);
			} else {
				uri = Uri.parse("content://contacts/people/" + contactId);
			}

			// The contact is deleted only if its URI still returns a row.
			Cursor contactCursor = cr.query(uri, null, null, null, null);
			if (contactCursor != null) {
				if (contactCursor.getCount() != 0) {
					contactCursor.moveToFirst();
					cr.delete(uri, null, null);
				}
				contactCursor.close();
			}

			Cursor phoneCursor;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				String[] projection = new String[] { "_id", "contact_id" };
				// No selection is given, so every phone row is read and the loop deletes those
				// whose contact id matches the removed contact.
				phoneCursor = AppContext.engineHost.activity.managedQuery(dataPhonesUri, projection, null, null, null);
			} else {
				String[] projection = new String[] { Contacts.Phones._ID, Contacts.Phones.PERSON_ID };
				phoneCursor = AppContext.engineHost.activity.managedQuery(phonesUri, projection, null, null, null);
			}
			
			if (phoneCursor != null) {
				if (phoneCursor.getCount() != 0) {

					phoneCursor.moveToFirst();
					do {
						if (contactId.equals(phoneCursor.getString(1))) {
							Uri uriDelete;
							if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
								// Each phone row is deleted through its own row URI built from its
								// _id.
								uriDelete = Uri.parse("content://com.android.contacts/data/phones/" + phoneCursor.getInt(0));
							} else {
								uriDelete = Uri.parse("content://contacts/phones/" + phoneCursor.getInt(0));
							}
							cr.delete(uriDelete, null, null);
						}
					} while (phoneCursor.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(phoneCursor);
				phoneCursor.close();
			} 

			Cursor emailCursor;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				String[] projection = new String[] { "_id" };
				// Email rows are selected by contact id here, and each is deleted through its own
				// row URI.
				emailCursor = AppContext.engineHost.activity.managedQuery(dataEmailsUri, projection, "contact_id = ?", new String[]{contactId}, null);
			} else {
				String[] projection = new String[] { "_id" };
				emailCursor = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, "person = ? AND kind = '1'",
						new String[]{contactId}, "person ASC");
			}
			
			if (emailCursor != null) {
				if (emailCursor.getCount() != 0) {

					emailCursor.moveToFirst();
					do {
						Uri uriDelete;
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							uriDelete = Uri.parse("content://com.android.contacts/data/emails/" + emailCursor.getInt(0));
						} else {
							uriDelete = Uri.parse("content://contacts/contact_methods/" + emailCursor.getInt(0));
						}
						cr.delete(uriDelete, null, null);
					} while (emailCursor.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(emailCursor);
				emailCursor.close();
			} 
			// True whenever the object ID was in the map, regardless of what the provider deletes
			// did.
			return true;
		}
	}

	/**
	 * getContactEmailNb
	 * 
	 * Return number of emails of the given contact. The method returns 0 if the
	 * object ID is not valid.
	 */
	@ScriptExposed
	public static int getContactEmailNb(int objectId) {
		Contact contact = contacts.get(new Integer(objectId));
		if (contact == null)
			return 0;

		// The empty array records that emails were looked up and none found, so later calls skip
		// the query until something such as setContactEmails reloads them.
		if (contact.emails == null) {
			loadEmails(contact, contact.id);
			// Still null ?
			if (contact.emails == null) {
				contact.emails = new Email[0];
			}
		}
		return contact.emails.length;
	}

	/**
	 * getContactEmails
	 * 
	 * Get the different Emailess contained in the address book whith their
	 * caracteristics.
	 * 
	 * @return The Emails are filled at the begin of arrays. The number
	 *         of Emails is returned.
	 */
	@ScriptExposed
	public static int getContactEmails(int objectId, String[] addresses, int[] flags) {
		int email_nb = 0;

		Contact contact = contacts.get(new Integer(objectId));
		if (contact != null) {
			if (contact.emails == null) {
				loadEmails(contact, contact.id);
				// Still null ?
				if (contact.emails == null) {
					contact.emails = new Email[0];
				}
			}

			// Copies at most as many emails as the addresses array holds; with 2 slots and 3
			// emails, slots 0 and 1 are filled and 2 is returned, and flags must be at least that
			// long too.
			email_nb = (addresses.length < contact.emails.length ? addresses.length
					: contact.emails.length);
			// Counts down from email_nb - 1 to 0.
			for (int nIdx = email_nb; nIdx-- != 0;) {
				addresses[nIdx] = contact.emails[nIdx].address;
				flags[nIdx] = contact.emails[nIdx].flags;
			}

		}

		return email_nb;
	}

	/**
	 * getField (objectId, field_capability_id)
	 * 
	 * One of the informations of the given contact ie. first name, last name to
	 * create the basic complete name is returned.
	 */
	@ScriptExposed
	public static String getField(int objectId, int field_capability_id) {
		String result = null;

		Contact contact = contacts.get(new Integer(objectId));
		if (contact == null)
			return result;

		// Field ids: 0 given name, 1 display name, 2 family name, 3 mobile, 4 work, 5 home; given
		// and family names are read only on the newer provider and are set only by listEntries or
		// setField, and any other id yields null.
		switch (field_capability_id) {
		case 0:
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
				result = contact.givenName;
			break;

		case 1:
			result = contact.displayName;
			break;

		case 2:
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR)
				result = contact.familyName;
			break;

		case 3:
			result = getPhoneNumber(contact, 1); // mobile number
			break;

		case 4:
			result = getPhoneNumber(contact, 2); // work number
			break;

		case 5:
			result = getPhoneNumber(contact, 0); // home number
			break;

		default:
			break;
		}
		return result;
	}

    /**
     * getNbrOfContacts ()
     *
     * Returns the current number of Contacts in the phone book. Returns -1 if
     * access to phone book is not allowed or failed.
     */
	@ScriptExposed
	public static int getNbrOfContacts() {
		int nbContacts = -1;
		ContentResolver cr = AppContext.engineHost.activity.getContentResolver();

		Cursor cursor;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			// Counts every row of the contacts table; a null cursor leaves the result at -1.
			cursor = cr.query(contactsUri, null, null, null, null);
		} else {
			String[] projection = new String[] { Contacts.People._ID };
			cursor = cr.query(peopleUri, projection, null, null, null);
		}

		if (cursor != null) {
			nbContacts = cursor.getCount();
			cursor.close();
		} 
		return nbContacts;
	}

    /**
     * isValidObjectId (objectId)
     *
     * Appli calls this method on mobile extension to check if the object ID is still valid.
     *
     * Returns true if a contact with the given ID does exist and false otherwise
     */
	@ScriptExposed
	public static boolean isValidObjectId(int objectId) {
		// Checks only the map, not whether the provider still holds the contact.
		return (contacts.containsKey(new Integer(objectId)));
	}

	/**
	 * listEntries (callbackId, dataHandle)
	 * 
	 * Appli calls this method on extension to request its list of contacts.
	 * 
	 * To each contact in the list corresponds an object ID that is passed to
	 * the extension as last parameter of the method onEntryFound.
	 */
	@ScriptExposed
	public static boolean listEntries(int callbackId, int userData) {
		Uri listUri;
		String[] projection;
		String where = null;
		String sortOrder;

		Cursor cursor;
		if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			// Lists structured name rows, one per raw contact that has one, so a contact joined
			// from several raw contacts can be reported more than once, each time under its own
			// object ID.
			listUri = dataUri;
			// The column read into familyName is data3 and into displayName data1, the same
			// columns setField writes for fields 2 and 1, so values round-trip between the two
			// methods.
			projection = new String[] { "contact_id", "mimetype", "data2", "data3", "data1", "raw_contact_id" };
			// Sorted by data1, the display name column.
			sortOrder = "data1 ASC";
			where = "mimetype='vnd.android.cursor.item/name'";
		} else {
			listUri = peopleUri;
			projection = new String[] { Contacts.People._ID, Contacts.People.NAME };
			sortOrder = Contacts.People.NAME + " ASC";
		}

		cursor = AppContext.engineHost.activity.managedQuery(listUri, projection, where, null, sortOrder);

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
			
				do {
					String contactId = cursor.getString(0);
					if (contactId != null) {
						Contact contact = new Contact();
						contact.id = contactId;
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							// data2 holds the given name; rawId is kept so later writes go to the
							// raw contact this name row belongs to.
							contact.givenName = cursor.getString(2);
							contact.familyName = cursor.getString(3);
							contact.displayName = cursor.getString(4);
							contact.rawId = cursor.getString(5);
						} else {
							contact.displayName = cursor.getString(1);
						}
						// Each row gets a fresh ID and the callback receives nextId - 1, the ID
						// just stored; with nextId 10 the record goes under 10, the callback gets
						// 10 and nextId becomes 11.
						contacts.put(new Integer(nextId++), contact);
						onEntryFound(callbackId, userData, nextId - 1);
					}
				} while (cursor.moveToNext());
			}
			AppContext.engineHost.activity.stopManagingCursor(cursor);
			cursor.close();
		}

		// Returns true even when the query yields no cursor.
		return true;
	}
	
	/**
	 * setContactEmails
	 * 
	 * Set the different emails of a contact
	 *
	 */
	@ScriptExposed
	public static boolean setContactEmails(int objectId, String[] addresses, int[] flags) {
		// Replaces the contact's whole email list: existing email rows are deleted first, then one
		// row is inserted per address, so null or empty addresses leave the contact with no
		// emails.
		boolean result = true;
		
    	Contact contact;
		if ((contact = contacts.get(new Integer(objectId))) == null) {
			result = false;
		} else {
			String contactId = contact.id;
			ContentResolver cr = AppContext.engineHost.activity.getContentResolver();

			Cursor cursor;
			if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				String[] projection = new String[] { "_id" };
				cursor = AppContext.engineHost.activity.managedQuery(dataEmailsUri, projection, "contact_id = ?", new String[]{contactId}, null);
			} else {
				String[] projection = new String[] { "_id" };
				cursor = AppContext.engineHost.activity.managedQuery(contactMethodsUri, projection, "person = ? AND kind = '1'",
						new String[]{contactId}, "person ASC");
			}
			
			if (cursor != null) {
				if (cursor.getCount() != 0) {

					cursor.moveToFirst();
					do {
						Uri uriDelete;
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							uriDelete = Uri.parse("content://com.android.contacts/data/emails/" + cursor.getInt(0));
						} else {
							uriDelete = Uri.parse("content://contacts/contact_methods/" + cursor.getInt(0));
						}
						cr.delete(uriDelete, null, null);
					} while (cursor.moveToNext());
				}
				AppContext.engineHost.activity.stopManagingCursor(cursor);
				cursor.close();
			} 

			if (addresses != null && addresses.length != 0) {
				// One ContentValues is reused; each pass puts the same keys again, so no value
				// from the previous address carries over.
				ContentValues values = new ContentValues();
	
				try {
					for (int i=0; i<addresses.length; i++) {
						Integer emailType;
						// Bit 2 is tested before bit 4, so flags 6 give type 2; flags 5 give type
						// 1 with is_primary 1, the reverse of the mapping in loadEmails.
						if ((flags[i] & 2) != 0) {
							emailType = new Integer(2);
						} else if ((flags[i] & 4) != 0) {
							emailType = new Integer(1);
						} else {
							emailType = new Integer(3);
						}
						Integer isPrimary;
						if ((flags[i] & 1) != 0) {
							isPrimary = new Integer(1);
						} else {
							isPrimary = new Integer(0);
						}
	
						// Add new emails
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							values.put("data2", emailType);
							values.put("is_primary", isPrimary);
							values.put("data1", addresses[i]);
							values.put("mimetype", "vnd.android.cursor.item/email_v2");
							// Rows are inserted under the raw contact's data URI, so the contact
							// must have a rawId from createEntry or listEntries.
							cr.insert(Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, contact.rawId), "data"), values);
						} else {
							values.put(Contacts.ContactMethods.TYPE, emailType);
							values.put(Contacts.ContactMethods.ISPRIMARY, isPrimary);
							values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
							values.put(Contacts.ContactMethods.DATA, addresses[i]);
							values.put(Contacts.ContactMethods.PERSON_ID, contactId);
							cr.insert(contactMethodsUri, values);
						}
					}
				} catch (Exception e) {
					// Any failure returns false at once, after the old rows were already deleted
					// and without reloading the cache.
					return false;
				}
	
			}
			// Reloads so the cached emails match the provider after the replace.
			loadEmails(contact, contactId);
		}
		
		return result;
	}
	
	/**
	 * setField
	 * 
	 * Set a field of the given contact.
	 * 
	 * Returns 'true' if the field has been set and 'false' otherwise.
	 * 
	 */
	@ScriptExposed
	public static boolean setField(int objectId, int fieldId, String value) {
		// Field ids match getField; the switch sets the target values and either fills uri
		// directly (names) or marks the phone write as an insert or update, and the steps after it
		// perform the write.
		boolean result = false;

    	Contact contact;
		if ((contact = contacts.get(new Integer(objectId))) == null) {
			result = false;
		} else {
			String contactId = contact.id;
			ContentResolver cr = AppContext.engineHost.activity.getContentResolver();
			
			Uri uri = null;
			ContentValues values = new ContentValues();
			String selection = null;
			boolean isInsert = false;
			boolean isUpdate = false;
			long updateId = -1;
			
			try {
				switch (fieldId){
					case 0: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							// Given and family names are written only on the newer provider; on
							// the legacy one these cases leave result false and nothing is
							// written.
							uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, contact.rawId), "data");
							values.put("mimetype", "vnd.android.cursor.item/name");
							values.put("data2", value);
							// The name fields update the name row of the raw contact, chosen by
							// its mimetype.
							selection = "mimetype='vnd.android.cursor.item/name'";
							contact.givenName = value;
							result = true;
						}
						break ;
					}
					case 2: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, contact.rawId), "data");
							values.put("mimetype", "vnd.android.cursor.item/name");
							values.put("data3", value);
							selection = "mimetype='vnd.android.cursor.item/name'";
							contact.familyName = value;
							result = true;
						}
						break ;
					}
					case 1: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							uri = Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, contact.rawId), "data");
							values.put("mimetype", "vnd.android.cursor.item/name");
							values.put("data1", value);
							selection = "mimetype='vnd.android.cursor.item/name'";
						} else {
							// The legacy display name is written to the people row itself.
							uri = Uri.parse("content://contacts/people/" + contactId);
							values.put(Contacts.People.NAME, value);
						}
						contact.displayName = value;
						result = true;
						break ;
					}
					case 3: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							// Mobile is phone type 2 and lives in slot 1; an existing slot is
							// updated through its row id, an empty slot triggers an insert.
							values.put("data2", new Integer(2));
						} else {
							values.put(Contacts.Phones.TYPE, new Integer(2));
						}
						
						if (contact.phones == null) {
							loadPhones(contact, contact.id);
						}
						Phone phone = contact.phones[1];
						if (phone != null) {
							isUpdate = true;
							phone.number = value;
							updateId = phone.id;
						} else {
							isInsert = true;
						}
						break ;
					}
					case 5: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							// Home is phone type 1 and lives in slot 0.
							values.put("data2", new Integer(1));
						} else {
							values.put(Contacts.Phones.TYPE, new Integer(1));
						}
						
						if (contact.phones == null) {
							loadPhones(contact, contact.id);
						}
						Phone phone = contact.phones[0];
						if (phone != null) {
							isUpdate = true;
							phone.number = value;
							updateId = phone.id;
						} else {
							isInsert = true;
						}
						break ;
					}
					case 4: {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							// Work is phone type 3 and lives in slot 2.
							values.put("data2", new Integer(3));
						} else {
							values.put(Contacts.Phones.TYPE, new Integer(3));
						}
						
						if (contact.phones == null) {
							loadPhones(contact, contact.id);
						}
						Phone phone = contact.phones[2];
						if (phone != null) {
							isUpdate = true;
							phone.number = value;
							updateId = phone.id;
						} else {
							isInsert = true;
						}
						break ;
					}
				}
				
				// An insert adds a new phone row carrying the type from the switch, then reloads
				// phones so the slot gets its new row id.
				if (isInsert) {
					if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
						values.put("data1", value);
						values.put("mimetype", "vnd.android.cursor.item/phone_v2");
						cr.insert(Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, contact.rawId), "data"), values);
					} else {
						values.put(Contacts.Phones.NUMBER, value);
						values.put(Contacts.Phones.PERSON_ID, contactId);
						cr.insert(phonesUri, values);
					}
					loadPhones(contact, contactId);
					result = true;
				} else {
					// An update targets the stored phone row through its own URI.
					if (isUpdate && updateId != -1) {
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
							values.put("data1", value);
							values.put("mimetype", "vnd.android.cursor.item/phone_v2");
							uri = Uri.withAppendedPath(dataPhonesUri, Long.toString(updateId));
						} else {
							values.put(Contacts.Phones.NUMBER, value);
							uri = Uri.parse("content://contacts/phones/" + updateId);
						}
						result = true;
					}
					// Name fields arrive here with uri and result already set; an unknown fieldId
					// leaves result false and nothing is written.
					if (result) {
						cr.update(uri, values, selection, null);
					}
				}
			} catch (Exception e) {
				// A provider failure turns into false, though cached values changed in the switch
				// stay changed.
				result = false;
			}
		}
		
		return result;
	}
}
