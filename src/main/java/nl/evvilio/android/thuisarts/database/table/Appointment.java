/*
 * Defines the appointment table, a list of date-times with a calendar flag and event id that isn't
 * tied to any user row, with hooks that create it and rebuild it empty on upgrade.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Appointment {
	public static final String TABLE = "afspraak";
	
	public static final String COLUMN_ID="_id";
	public static final String COLUMN_DATETIME="datetime";
	public static final String COLUMN_IN_CALENDAR="in_agenda"; // stored as TEXT rather than a boolean INTEGER
	public static final String COLUMN_CALENDAR_EVENT_ID = "agenda_event_id";
	
	/**
	 * Private, so other code can build this table only through onCreate.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE "+TABLE+" ("
			+ COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_DATETIME+" INTEGER, "
			+ COLUMN_IN_CALENDAR+" TEXT, "
			+ COLUMN_CALENDAR_EVENT_ID+" TEXT "// calendar event id is kept as an opaque string
			+") ;";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Appointment.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Discards every appointment, stored calendar event ids included, before onCreate
		// recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
