/*
 * Defines a per-user table of free-text disease entries; onCreate builds the table and then its
 * user index, and onUpgrade drops both and rebuilds them.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Disease {
	public static final String TABLE = "ziekte";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USERID = "gebruiker_id";
	public static final String COLUMN_TEXT = "text";

	private static final String INDEX_USER = "ziekte_gebruiker_idx";
	/**
	 * Indexing the user column speeds fetching one user's entries and the cascade lookup when a
	 * user row is deleted.
	 */
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " + TABLE + "(" + COLUMN_USERID + ")";

	static final String TABLE_CREATE = "create table "+TABLE+" ("
			+ COLUMN_ID+" integer primary key autoincrement, "
			+ COLUMN_USERID + " integer not null, "
			+ COLUMN_TEXT + " TEXT, "
			+ "FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES gebruiker(_id) ON DELETE CASCADE"
			+")";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
		// Must come after the table exists, since the index names its column; IF NOT EXISTS keeps
		// a repeat call from failing here.
		database.execSQL(INDEX_CREATE_1);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Disease.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Dropping the table drops its index too, and onCreate then recreates both.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
