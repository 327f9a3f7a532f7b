/*
 * Defines per-user medication reminder rows with a name and start and stop dates, plus a user
 * index, and hooks that create them or drop and rebuild them.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MedicationReminder {
	public static final String TABLE = "medicatieherinnering";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USERID = "gebruiker_id";
	public static final String COLUMN_MEDICATIONID = "medicatie_id";
	public static final String COLUMN_NAME = "naam";
	public static final String COLUMN_DATE_START = "date_start";
	public static final String COLUMN_DATE_STOP = "date_stop";

	private static final String INDEX_USER = "medicatieherinnering_gebruiker_idx";
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " + TABLE + "(" + COLUMN_USERID + ")";

	/**
	 * Both dates are NOT NULL INTEGERs, so a reminder can't be stored without a range.
	 * medicatie_id has no foreign key, so it isn't checked against any table. Deleting a user
	 * removes its reminders, and MedicationReminderNotification's cascade then removes their
	 * notifications.
	 */
	static final String TABLE_CREATE = "CREATE TABLE "+TABLE+" ("
			+ COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_USERID + " INTEGER NOT NULL, "
			+ COLUMN_MEDICATIONID+" INTEGER, "
			+ COLUMN_NAME+" TEXT, "
			+ COLUMN_DATE_START+" INTEGER NOT NULL, "
			+ COLUMN_DATE_STOP+" INTEGER NOT NULL, "
			+ "FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES gebruiker(_id) ON DELETE CASCADE"
			+")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
		database.execSQL(INDEX_CREATE_1);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MedicationReminder.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
