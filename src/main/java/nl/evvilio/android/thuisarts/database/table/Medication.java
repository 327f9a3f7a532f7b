/*
 * Defines medication text entries attached to a consult row, with a consult index and hooks that
 * create the table or rebuild it on upgrade.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Medication {
	public static final String TABLE = "medicatie";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_VISITID = "consult_id";
	/**
	 * Private, so other classes can't name this column. In the schema it is a nullable INTEGER
	 * with no foreign key, so the database checks no link for it.
	 */
	private static final String COLUMN_REMINDERID = "reminder_id";

	private static final String INDEX_VISIT_ID = "medicatieconsult_idx";
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_VISIT_ID + " ON " + TABLE + "(" + COLUMN_VISITID + ")";

	/**
	 * consult_id is NOT NULL, so every entry needs a consult, and deleting that consult removes
	 * its medications through the cascade.
	 */
	static final String TABLE_CREATE = "CREATE TABLE "+TABLE+" ("
			+ COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_VISITID + " INTEGER NOT NULL, "
			+ COLUMN_REMINDERID + " INTEGER, "
			+ COLUMN_TEXT + " TEXT, "
			+ "FOREIGN KEY(" + COLUMN_VISITID + ") REFERENCES consult(_id) ON DELETE CASCADE"
			+")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
		database.execSQL(INDEX_CREATE_1);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Medication.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
