package nl.evvilio.android.thuisarts.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nl.evvilio.android.thuisarts.database.DatabaseHelper;

// Cursors returned for the notification table are matched to those in the medicatieherinnering table via the medicatieherinnering_id field
class NotificationDataSource {
	/**
	 * Database obtained from DatabaseHelper; this class never closes it.
	 */
	private SQLiteDatabase mDb;
	
	// Constructor
	NotificationDataSource(Context context) {
		mDb = DatabaseHelper.getDatabase(context);
	}
	
	/**
	 * Includes rows due exactly at currentTime. "shown != ?" leaves out rows where shown is NULL.
	 */
	Cursor getMissedNotifications(Long currentTime) {
		return mDb.query(
				"mh_notification",
				null,
				"datetime <= ? AND shown != ?",
				new String[] {String.valueOf(currentTime), "1"},
				null,
				null,
				"datetime DESC");
	}
	
	
	/**
	 * Only rows strictly before currentTime. "IS NOT 1" treats a NULL shown as not shown.
	 */
	Cursor getNotificationFromAlarm(Long currentTime) {
		return mDb.query(
				"mh_notification",
				null,
				"datetime < ? AND shown IS NOT 1",
				new String[] {String.valueOf(currentTime)},
				null,
				null,
				"datetime DESC"
				);
	}
	
	/**
	 * Strictly later than currentTime, earliest first. A row at exactly currentTime is left to
	 * getMissedNotifications.
	 */
	Cursor getNextReminder(Long currentTime) {
		return mDb.query(
				"mh_notification",
				null,
				"datetime > ?",
				new String[] {String.valueOf(currentTime)},
				null,
				null,
				"datetime ASC"
				);
	}
	
	/**
	 * Every row at that exact millisecond, so reminders sharing a time are shown together.
	 */
	Cursor getRemindersByTime(Long time) {
		return mDb.query(
				"mh_notification",
				null,
				"datetime = ?",
				new String[] {String.valueOf(time)},
				null,
				null,
				"datetime ASC"
				);
	}
	
	void setShown(Cursor records, boolean shown) {
		ContentValues value = new ContentValues();
		value.put("shown", (shown ? 1 : 0));
		
		updateRecords(records, value);
	}
	
	/**
     * Updates all records represented by the provided cursor with the given {@link ContentValues}.
     * 
     * @param records	database records to be updated
     * @param values	collection of values that will be set to the records addressed by the provided cursor
     */
	private void updateRecords(Cursor records, ContentValues values) {
		// Moves the caller's cursor to the end, and each row is updated separately with no
		// transaction.
		long id;
		records.moveToFirst();
		
		int idColIndex = records.getColumnIndex("_id");
		
		while (!records.isAfterLast()) {
			id = records.getLong(idColIndex);
			
			mDb.update(
				"mh_notification",
                values,
                "_id = ?",
                new String[] {String.valueOf(id)});
			
			records.moveToNext();
		}
	}
}
