package nl.evvilio.android.thuisarts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

/**
 * Reads and writes medication reminders, their daily times and the notifications scheduled from
 * them.
 */
public class ReminderTimeDatabaseHelper {
	private SQLiteDatabase mDb;

	public ReminderTimeDatabaseHelper(Context context) {
		mDb = DatabaseHelper.getDatabase(context);
	}

	public Cursor getRemindersTimes(Long reminderId) {
		// The left join still returns the reminder's name and dates when it has no times; that
		// single row has a null datetime.
		String sql =
				"SELECT naam, date_start, date_stop, datetime" +
						" FROM medicatieherinnering AS a" +
						" LEFT OUTER JOIN medicatieherinnering_tijd AS b" +
						" ON a._id = b.medicatieherinnering_id" +
						" WHERE a._id = " + reminderId +
						" ORDER BY datetime ASC ";
		return mDb.rawQuery(sql, null);
	}

	public Long newReminder(Long userId, Long medId, String name, Long dateStart, Long dateStop) {
		ContentValues values = new ContentValues();
		values.put("gebruiker_id", userId);
		values.put("medicatie_id", medId);
		values.put("naam", name);
		values.put("date_start", dateStart);
		values.put("date_stop", dateStop);
		// Returns the new row id, or -1 if the insert failed.
		return mDb.insert("medicatieherinnering", null, values);
	}

	public void updateReminder(Long reminderId, String name, Long dateStart, Long dateStop) {
		ContentValues values = new ContentValues();
		values.put("naam", name);
		values.put("date_start", dateStart);
		values.put("date_stop", dateStop);
		mDb.update("medicatieherinnering", values, "_id = " + reminderId, null);
	}

	/**
	 * Returns null when no reminder exists for the medication; if several exist, only the first
	 * row's id is used.
	 */
	public Long getReminderIdByMedicationId(Long medicationId) {
		String[] columns = new String[]{"_id"};
		String select = "medicatie_id = ?";
		String[] selectArgs = new String[]{String.valueOf(medicationId)};
		Cursor c = mDb.query("medicatieherinnering", columns, select, selectArgs, null, null, null);
		Long id = null;
		if (c.moveToFirst()) {
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();

		return id;
	}

	/**
	 * Removes the times and scheduled notifications but keeps the reminder row itself.
	 */
	public void deleteAllReminderTimes(Long reminderId) {
		mDb.delete("medicatieherinnering_tijd", "medicatieherinnering_id = " + reminderId, null);
		mDb.delete("mh_notification", "medicatieherinnering_id = " + reminderId, null);
	}

	private void insertReminderTime(Long reminderId, Long time) {
		ContentValues values = new ContentValues();
		values.put("medicatieherinnering_id", reminderId);
		values.put("datetime", time);
		mDb.insert("medicatieherinnering_tijd", null, values);
	}

	public void insertReminderTimes(Long reminderId, Long[] times) {
		// All times are committed together in one transaction. A null element in times throws
		// NullPointerException when it is unboxed to long.
		mDb.beginTransaction();
		for (long time : times) {
			insertReminderTime(reminderId, time);
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	public void deleteReminder(Long reminderId) {
		mDb.delete("medicatieherinnering", "_id = " + reminderId, null);
	}

	/**
	 * Times are clock times of day, in milliseconds from midnight. Start and stop are snapped to
	 * midnight, and stop is extended by one day so the stop day is included. For example, start Mon
	 * 15:00, stop Wed and times {8h} give Mon, Tue and Wed at 08:00.
	 */
	public void scheduleNotifications(Long reminderId, Long[] times, Long startDate, Long stopDate) {
		long start = getPolishedTime(startDate);
		long stop = getPolishedTime(stopDate);
		// Days are counted on the calendar, as a day with a daylight-saving change is an hour
		// shorter or longer than 86,400,000 ms.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(stop);
		day.add(Calendar.DAY_OF_MONTH, 1);
		stop = day.getTimeInMillis();
		day.setTimeInMillis(start);
		long currentTime = Calendar.getInstance().getTimeInMillis();

		mDb.beginTransaction();
		while (start < stop) {
			for (long time : times) {
				// The offset is set as the time of day, so it keeps its clock time on a change day.
				Calendar at = (Calendar) day.clone();
				at.set(Calendar.MILLISECOND, (int) time);
				long notify = at.getTimeInMillis();
				// Moments already past are skipped, so scheduling mid-day creates nothing that is
				// already due.
				if (notify > currentTime) {
					ContentValues values = new ContentValues();
					values.put("datetime", notify);
					values.put("medicatieherinnering_id", reminderId);
					// Always stores 0, so every new notification starts as not shown.
					values.put("shown", 0);
					mDb.insert("mh_notification", null, values);
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
			start = day.getTimeInMillis();
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	/**
	 * Returns local midnight at the start of the same day in the default time zone.
	 */
	private static long getPolishedTime(long unpolished) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(unpolished);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
