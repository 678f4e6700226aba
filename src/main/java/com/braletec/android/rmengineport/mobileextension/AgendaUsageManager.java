package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@ScriptExposed
public class AgendaUsageManager {

	// list of CalendarEntry objects found during a listEntries call. The key is the entry "id"
	// given to the user as a reference to the entry in his code, so that he can update or delete
	// the entry by passing this id as a parameter.
	private static HashMap<Integer, CalendarEntry> entries = new HashMap<Integer, CalendarEntry>();
	
	// allocator for entry "ids"
	private static int nextId = 0;

	private static final Uri legacyEventsUri = Uri.parse("content://calendar/events");
	private static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");

	// Class that stores the information about a calendar entry
	private static class CalendarEntry {
		String eventId;
		String summary;
		long startTime;
		long endTime;
		String duration;
		String description;
		String rrule;
		
		public CalendarEntry(String eventId) {
			this.eventId = eventId;
		}
	}

	// Method responsible to adjust the UNTIL date time in the rrule field (when it is present)
	// so that the displayed start date time and the start date time given to the user are in the
	// same time zone
	private static String convertUntilTimeZone(String rrule, boolean forInsert) {
		if (rrule == null) {
			return rrule;
		}
		
		// 6 is the length of "UNTIL=". The value runs from there to the next ';' or to the end of
		// the rule.
		int untilIndex = rrule.indexOf("UNTIL=");

		if (untilIndex == -1) {
			return rrule;
		}

		int until = untilIndex + 6;
		int eol = rrule.indexOf(";", until);

		if (eol == -1) {
			eol = rrule.length();
		}
		
		int pos = rrule.indexOf('T', until);
    	
    	// Leaves the rule unchanged when UNTIL has no time part, or when the first 'T' lies past
    	// this rule part. On insert, a value already ending in 'Z' is left as is.
    	if (pos == -1 || pos > eol || (forInsert && rrule.charAt(eol-1) == 'Z')) {
    		return rrule;
    	}
		
		// For insert at a default zone of UTC+2, a time part of 120000 is rewritten as 100000.
		// Reading converts it back.
		String untilStr = rrule.substring(until, eol);
		
		try {
			TimeZone from;
			TimeZone to;
			
			if (forInsert) {
				from = TimeZone.getDefault();
				to = TimeZone.getTimeZone("UTC");
			}
			else {
				from = TimeZone.getTimeZone("UTC");
				to = TimeZone.getDefault();
			}
			
			// parse(String) ignores trailing text, so a trailing 'Z' is dropped on read and is
			// never written by format.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			sdf.setTimeZone(from);
			Date untilDate = sdf.parse(untilStr);
			sdf.setTimeZone(to);
			String convertedUntil = sdf.format(untilDate);

			StringBuilder result = new StringBuilder();
			result.append(rrule.substring(0, until));
			result.append(convertedUntil);
			result.append(rrule.substring(eol));
			rrule = result.toString();
		}
		catch (ParseException e) {
			// Malformed UNTIL value: leave the rule unchanged
		}
		
		return rrule;
	}
	
	// Creates a new calendar entry. The duration is one hour.
	//
	// @return 0 if the entry was created successfully.
	// @return 8 if an error occurred without any more information.
	@ScriptExposed
	public static int createEntry(long startTime, String summary, String description, String rrule) {
		int error = 0;
		Uri uri;
	    
	    // SDK level 8 and above use the com.android.calendar authority. Older levels use
	    // "calendar". The same split is used for the update and delete URIs.
	    if (AppContext.sdkVersion >= Build.VERSION_CODES.FROYO) {
	    	uri = eventsUri;
	    }
	    else {
	    	uri = legacyEventsUri;
	    }
	    
	    ContentResolver cr = AppContext.engineHost.activity.getContentResolver();
	    
		// convert the UNTIL date time from the device default timezone to UTC
		rrule = convertUntilTimeZone(rrule, true);
	    
	    ContentValues values = new ContentValues();
	    // New entries always go into calendar 1.
	    values.put("calendar_id", 1);
	    // startTime is in seconds and the provider takes milliseconds. For example, 1000 s becomes
	    // 1000000 ms.
	    values.put("dtstart", startTime*1000);
	    values.put("title", summary);
	    values.put("description", description);
	    values.put("rrule", rrule);
	    values.put("eventTimezone", TimeZone.getDefault().getID());
	    
	    // Exactly one of dtend or duration is set. Without a rule the end is one hour later. With
	    // a rule, the same hour is given as "P3600S".
	    if (rrule == null) {
	    	values.put("dtend", (startTime+3600)*1000);
	    }
	    else {
	    	values.put("duration", "P3600S");
	    }
	    
	    try {
	    	// A created entry gets no reference id here. A later listEntries call is needed to
	    	// reach it through the other methods.
	    	cr.insert(uri, values);
	    } catch (Exception e) {
	    	error = 8;
	    }

	    return error;
	}

	
	// Deletes the calendar entry that has the reference id "id".
	//
	// @param id : the entry reference id.
	// @return 0 if the entry was deleted successfully.
	// @return 4 if there is no entry associated to the given id.
	// @return 8 if an error occurred without any more information.
	@ScriptExposed
	public static int deleteEntry(int id) {
		int error = 0;
		// Reference ids exist only for entries stored by listEntries and not deleted since. Any other id returns 4.
		CalendarEntry entry = entries.get(new Integer(id));
		
		if (entry == null) {
			error = 4;
		}
		else {
			try {
			    Uri deleteUri;
			    
			    if (AppContext.sdkVersion >= Build.VERSION_CODES.FROYO) {
			    	deleteUri = Uri.parse("content://com.android.calendar/events/" + entry.eventId);
			    }
			    else {
			    	deleteUri = Uri.parse("content://calendar/events/" + entry.eventId);
			    }
			    
			    ContentResolver cr = AppContext.engineHost.activity.getContentResolver();
			    cr.delete(deleteUri, null, null);
			    entries.remove(new Integer(id));
			}
			catch (Exception e) {
				error = 8;
			}
		}
		
		return error;
	}

	// Returns the description of the calendar entry that has the reference id "id"
	//
	// @param id: the entry reference id.
	// @return The entry description if it exists.
	// @return null otherwise
	@ScriptExposed
	public static String getDescription(int id) {
		CalendarEntry entry = entries.get(new Integer(id));
		
		if (entry == null) {
			return null;
		}
		else {
			return entry.description;
		}
	}

	// Returns the recurrence rule of the calendar entry that has the reference id "id"
	//
	// @param id: the entry reference id.
	// @return The entry recurrence rule if it exists.
	// @return null otherwise
	@ScriptExposed
	public static String getRRule(int id) {
		CalendarEntry entry = entries.get(new Integer(id));
		
		if (entry == null) {
			return null;
		}
		else {
			return convertUntilTimeZone(entry.rrule, false);
		}
	}

	// Returns the start time of the calendar entry that has the reference id "id"
	//
	// @param id: the entry reference id.
	// @return The start time of the entry in seconds from EPOCH if it exists.
	// @return Integer.MIN_VALUE otherwise
	@ScriptExposed
	public static long getStartTime(int id) {
		CalendarEntry entry = entries.get(new Integer(id));
		
		if (entry == null) {
			// The int sentinel is widened to long. A real start time can never be told apart from
			// it only if it equals that value in seconds.
			return Integer.MIN_VALUE;
		}
		else {
			// The cached startTime is in milliseconds. Dividing by 1000 truncates to whole
			// seconds.
			return entry.startTime / 1000;
		}
	}

	// Returns the summary field of the calendar entry that has the reference id "id"
	//
	// @param id: the entry reference id.
	// @return The entry summary field if it exists.
	// @return null otherwise
	@ScriptExposed
	public static String getSummary(int id) {
		CalendarEntry entry = entries.get(new Integer(id));
		
		if (entry == null) {
			return null;
		}
		else {
			return entry.summary;
		}
	}

	/*
	 *  Calls onEntryFound() for each calendar entry found in the user calendar.
	 *
	 *  The found entries are stored and given a reference id. This reference id can be then given
	 *  as a parameter to the other methods of this class in order to get entry information or
	 *  remove or update the entry.
	 *
	 *  @return 1 if the calendar could not be queried.
	 *  @return 3 if permission has been denied.
	 *  @return 0 otherwise.
	 */
	@ScriptExposed
	public static int listEntries(int handlerId, int userData) {
		Cursor eventCursor;
		int error = 0;
		
		String[] eventFields = {
				"_id",
				"dtstart",
				"title",
				"description",
				"rrule",
				"dtend",
				"duration"
		};
		
		Uri uri;
	    
	    if (AppContext.sdkVersion >= Build.VERSION_CODES.FROYO) {
	    	uri = eventsUri;
	    }
	    else {
	    	uri = legacyEventsUri;
	    }
	    
		try {
			// A SecurityException maps to 3 and any other failure to 1. In both cases no callbacks
			// are made.
			eventCursor = AppContext.engineHost.activity.managedQuery(uri, eventFields, null, null, null);
		}
		catch (Exception e) {
			if (e instanceof SecurityException) {
				error = 3;
			}
			else {
				error = 1;
			}
			
			eventCursor = null;
		}
		
		// An empty result or a failed query makes no onEntryFound calls and stores nothing.
		if (eventCursor != null && eventCursor.getCount() != 0) {
			eventCursor.moveToFirst();

			do {
				// Rows with a null _id are skipped and consume no reference id.
				if (eventCursor.getString(0) != null) {
					CalendarEntry newCalendarEntry = new CalendarEntry(eventCursor.getString(0));
					newCalendarEntry.startTime = eventCursor.getLong(1);
					newCalendarEntry.summary = eventCursor.getString(2);
					newCalendarEntry.description = eventCursor.getString(3);
	
					newCalendarEntry.rrule = eventCursor.getString(4);
					newCalendarEntry.endTime = eventCursor.getLong(5);
					newCalendarEntry.duration = eventCursor.getString(6);
	
					// Ids only grow and the map is never cleared. Listing the same event twice
					// gives it two ids, both usable.
					entries.put(new Integer(nextId++), newCalendarEntry);
	
					// The callback receives the id allocated on the line above.
					onEntryFound(handlerId, userData, nextId-1);
				}
			}
			while(eventCursor.moveToNext());
		}
		
		// Stops managing before closing, so the activity does not later touch a closed cursor.
		if (eventCursor != null) {
			AppContext.engineHost.activity.stopManagingCursor(eventCursor);
			eventCursor.close();
		}
		
		return error;
	}

	/**
	 * Implemented in native code and called once per stored entry from listEntries.
	 */
	public static native void onEntryFound(int handlerId, int userData, int id);

	// Updates some or all fields of the calendar entry that has the reference id "id"
	// Fields that are not to be modified must be given as null values.
	//
	// @param id: the entry reference id.
	// @param startTime: the entry start time. Set to -1 if not to be changed.
	// @param summary: the entry summary.
	// @param description: the entry description.
	// @param rrule: the entry rrule.
	// @return 0 if the entry has been modified successfully.
	// @return 4 if no entry can be found with the given id reference.
	// @return 8 if an error occurred without any more information.
	@ScriptExposed
	public static int updateEntry(int id, long startTime, String summary, String description, String rrule) {
		int error = 0;
		CalendarEntry entry = entries.get(new Integer(id));

		if (entry == null) {
			error = 4;
		}
		else if (startTime != -1 || summary != null || description != null || rrule != null) {
			Uri updateUri;
			
		    if (AppContext.sdkVersion >= Build.VERSION_CODES.FROYO) {
		    	updateUri = Uri.parse("content://com.android.calendar/events/" + entry.eventId);
		    }
		    else {
		    	updateUri = Uri.parse("content://calendar/events/" + entry.eventId);
		    }
		    
		    ContentResolver cr = AppContext.engineHost.activity.getContentResolver();
			ContentValues values = new ContentValues();

			// update whatever was given as a parameter
			if (startTime != -1) {
				values.put("dtstart", startTime * 1000);
				
				// changing the date => adjust dtend for non recurrent entries, or duration for recurrent entries
				if (startTime * 1000 != entry.startTime) {
					if (entry.endTime != 0) {
						// Keeps the event length. New end = new start in ms + (old end − old
						// start). For example, old 1000000–4600000 with a new start of 2000 s
						// gives 5600000.
						values.put("dtend", (startTime * 1000 - entry.startTime) + entry.endTime);
					}
	
					if (entry.rrule != null && entry.duration != null) {
						// The stored rule and duration are sent again together with the new
						// dtstart.
						values.put("rrule", entry.rrule);
						values.put("duration", entry.duration);
					}
				}
			}

			if (summary != null) {
				values.put("title", summary);
			}

			if (description != null) {
				values.put("description", description);
			}

			if (rrule != null) {
				if (rrule.length() != 0) {

					// convert the UNTIL date time from the device default timezone to UTC
					rrule = convertUntilTimeZone(rrule, true);
					
					values.put("rrule", rrule);
				}
				else {
					// An empty string clears the rule. null means leave it unchanged.
					values.put("rrule", (String) null);
				}

				// keep the entry original start date when only the rule changes
				if (startTime == -1) {
					// entry.startTime is already in milliseconds, so it is not multiplied.
					values.put("dtstart", entry.startTime);
				}					
			}

			try {
				cr.update(updateUri, values, null, null);
			} catch (Exception e) {
				// On failure the cached entry is left untouched.
				error = 8;
				return error;
			}
			
			// The cache is updated only after the provider accepted the change. The start is kept
			// in milliseconds, like dtstart, and a cached end takes the dtend sent with it.
			if (startTime != -1) {
				if (values.containsKey("dtend")) {
					entry.endTime = values.getAsLong("dtend");
				}
				entry.startTime = startTime * 1000;
			}
			
			if (summary != null) {
				entry.summary = summary;
			}
			
			if (description != null) {
				entry.description = description;
			}
			
			if (rrule != null) {
				if (rrule.length() != 0) {
					// The cached rule holds the UTC-converted value, as listEntries would read it,
					// so getRRule converts it back.
					entry.rrule = rrule;
				}
				else {
					entry.rrule = null;
				}
			}
		}

		return error;
	}
}
