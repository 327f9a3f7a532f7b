/*
 * Defines scheduled notification rows for a medication reminder, each with a time and a shown flag
 * and indexed by reminder, plus create and rebuild hooks.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MedicationReminderNotification {
	public static final String TABLE = "mh_notification";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MEDICATION_REMINDER_ID = "medicatieherinnering_id";
	public static final String COLUMN_DATETIME = "datetime";
	public static final String COLUMN_SHOWN = "shown";

	private static final String INDEX_MEDICATION_REMINDER_ID = "mh_notification_reminder_idx";
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_MEDICATION_REMINDER_ID + " ON " + TABLE + "(" + COLUMN_MEDICATION_REMINDER_ID + ")";

	/**
	 * The reminder id, datetime and shown columns are NOT NULL with no default, so every insert
	 * must supply all three. The foreign key builds its target from MedicationReminder's
	 * constants, so renaming that table or its key carries over here.
	 */
	static final String TABLE_CREATE = "CREATE TABLE "+TABLE+" ("
			+ COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_MEDICATION_REMINDER_ID + " INTEGER NOT NULL, "
			+ COLUMN_DATETIME + " INTEGER NOT NULL, "
			+ COLUMN_SHOWN + " INTEGER NOT NULL,"
			+ "FOREIGN KEY(" + COLUMN_MEDICATION_REMINDER_ID + ") REFERENCES " + MedicationReminder.TABLE + "(" + MedicationReminder.COLUMN_ID + ") ON DELETE CASCADE"
			+")";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
		database.execSQL(INDEX_CREATE_1);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MedicationReminderNotification.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Drops only the notifications and leaves the reminders intact; the index goes with the
		// table, and onCreate recreates it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
