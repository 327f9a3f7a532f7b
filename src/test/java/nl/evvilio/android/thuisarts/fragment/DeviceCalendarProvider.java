/*
 * Stands in for the device calendar in tests. install registers the provider with Robolectric
 * under the calendar authority and seeds the calendar rows. query answers with those rows, while
 * insert, update and delete work on in-memory collections. One counter hands out ids for both
 * events and reminders, so no id is returned twice; update and delete only look at events.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device calendar lies outside the app: this small provider takes its place under
 * CalendarContract.AUTHORITY. It lists the calendars it is given and keeps events and reminders in
 * memory.
 */
public class DeviceCalendarProvider extends ContentProvider {
	final List<String[]> calendars = new ArrayList<>();
	final Map<Long, ContentValues> events = new LinkedHashMap<>();
	final List<ContentValues> reminders = new ArrayList<>();
	private long mNextId = 1;

	/** Installs the provider with calendars given as {id, account name, display name}. */
	static DeviceCalendarProvider install(String[]... calendars) {
		DeviceCalendarProvider p = Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		for (String[] c : calendars) {
			p.calendars.add(c);
		}
		return p;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Selection, args and sortOrder are ignored, so every seeded calendar comes back on every
		// query.
		MatrixCursor c = new MatrixCursor(projection);
		for (String[] cal : calendars) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// A projected column other than _ID or ACCOUNT_NAME gets the display name, so an
				// unexpected column still gets a value and is never null.
				row[i] = projection[i].equals(CalendarContract.Calendars._ID) ? cal[0]
						: projection[i].equals(CalendarContract.Calendars.ACCOUNT_NAME) ? cal[1] : cal[2];
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The counter also advances for reminders: after an event gets 1 and a reminder gets 2,
		// the next event gets 3.
		long id = mNextId++;
		// Only the exact events URI counts as an event; any other URI, with or without an id, is
		// stored as a reminder.
		if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
			events.put(id, values);
		} else {
			reminders.add(values);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// The id comes from the URI's last segment; ContentUris.parseId throws when that segment
		// is not a number.
		ContentValues event = events.get(ContentUris.parseId(uri));
		if (event == null) {
			return 0;
		}
		// Merges into the stored values, so keys missing from the update keep their old values.
		event.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
