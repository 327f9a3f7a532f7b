/*
 * Wraps the Android calendar provider for a caller's event workflow. getAvailableCalendars lists
 * calendars to choose from. putEventInCalendar creates an event in the chosen calendar and returns
 * its new id. putReminderInCalendar, updateEventFromCalendar and deleteEventFromCalendar then act
 * on that event id. Every call goes through the context's ContentResolver, so the app must hold
 * calendar read/write permissions at run time; the lint warnings for this are suppressed.
 */
package nl.evvilio.android.thuisarts.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper {
    /**
     * Column position of the calendar id in cursors from getAvailableCalendars; it is 0 because
     * createProjectionArray lists "_id" first.
     */
    public static final int PROJECTION_ID_INDEX = 0;

    @SuppressWarnings("MissingPermission")
    public static Cursor getAvailableCalendars(Context context){
        ContentResolver cr = context.getContentResolver();
        // Passes no selection, so the cursor holds every calendar the provider exposes, with only
        // the three projected columns; the caller must close it.
        return cr.query(getCalendarUri(), createProjectionArray(), null, null, null);
    }

    @SuppressWarnings("MissingPermission")
    public static Long putEventInCalendar(Context context, Long calendarId, Long startMillis, Long endMillis, String title, String description) {
        ContentValues event = newEventData(calendarId, startMillis, endMillis, title, description);
        ContentResolver cr = context.getContentResolver();
        // The provider answers with the URI of the new row, whose last path segment is the new
        // event id.
        Uri uri = cr.insert(getEventUri(), event);
        return Long.parseLong(uri != null ? uri.getLastPathSegment() : null);
    }

    @SuppressWarnings("MissingPermission")
    public static Long putReminderInCalendar(Context context, Long eventId, int minutes) {
        ContentResolver cr = context.getContentResolver();
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        reminder.put(CalendarContract.Reminders.MINUTES, minutes);

        Uri uri = cr.insert(getReminderUri(), reminder);
        assert uri != null;
        // The new reminder's id is read from the last path segment of the returned URI, as for
        // events.
        return Long.parseLong(uri.getLastPathSegment());
    }

    @SuppressWarnings("MissingPermission")
    public static int deleteEventFromCalendar(Context context, Long eventId) {
        // Appends the id to the events URI, so only that one row is targeted; the returned count
        // is 0 if no such event exists.
        Uri deleteUri = ContentUris.withAppendedId(getEventUri(), eventId);
        return context.getContentResolver().delete(deleteUri, null, null);
    }

    @SuppressWarnings("MissingPermission")
    public static int updateEventFromCalendar(Context context, Long eventId, Long startMillis, Long endMillis) {
        ContentValues event = updateEventData(startMillis, endMillis);
        Uri updateUri = ContentUris.withAppendedId(getEventUri(), eventId);
        return context.getContentResolver().update(updateUri, event, null, null);
    }

    private static Uri getCalendarUri() {
        return CalendarContract.Calendars.CONTENT_URI;
    }

    private static Uri getEventUri() {
        return CalendarContract.Events.CONTENT_URI;
    }

    private static Uri getReminderUri() {
        return CalendarContract.Reminders.CONTENT_URI;
    }

    private static String getCalendarIdColName() {
        return "_id";
    }

    public static String getCalendarDisplayNameColName() {
        return "calendar_displayName";
    }

    public static String getCalendarAccountNameColName() {
        return "account_name";
    }

    /**
     * Column order here sets the cursor positions: 0 is the id, 1 the account name and 2 the
     * display name. Reordering it would break PROJECTION_ID_INDEX and any caller reading by
     * position.
     */
    private static String[] createProjectionArray() {
        return new String[]{getCalendarIdColName(), getCalendarAccountNameColName(), getCalendarDisplayNameColName()};
    }

    private static ContentValues newEventData(Long calendarId, Long startMillis, Long endMillis, String title, String description) {
        // The event is stamped with the device's current default time zone id, which the provider
        // needs alongside DTSTART for a non-all-day event.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        return values;
    }

    private static ContentValues updateEventData(Long startMillis, Long endMillis) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        return values;
    }
}
