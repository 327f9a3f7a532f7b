/*
 * Holds the schema of a per-user table of free-text allergy entries as SQL strings, with static
 * hooks that build it on a SQLiteDatabase and, on upgrade, drop it and rebuild it through
 * onCreate.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Allergy {
	public static final String TABLE = "allergie";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USERID = "gebruiker_id";
	public static final String COLUMN_TEXT = "text";

	private static final String INDEX_USER = "allergie_gebruiker_idx";
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " + TABLE + "(" + COLUMN_USERID + ")";

	/**
	 * Deleting a user row also removes that user's allergies through the cascade, when the
	 * connection has foreign key enforcement on.
	 */
	static final String TABLE_CREATE = "create table " + TABLE + " ("
			+ COLUMN_ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_USERID + " INTEGER NOT NULL, "
			+ COLUMN_TEXT + " TEXT, "
			+ "FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES gebruiker(_id) ON DELETE CASCADE"
			+ ")";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Allergy.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS lets this run even if the table was never created; every allergy is lost
		// whatever the version numbers are.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
