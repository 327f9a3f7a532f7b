/*
 * Link table that pairs subject rows with rows of Bodypart's table, with SQL for the table and two
 * lookup indexes and hooks that create it or rebuild it on upgrade.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BodypartInSubject {
	public static final String TABLE = "lichaamsdeel_in_onderwerp";

	public static final String COLUMN_SUBJECT_ID = "onderwerp_id";
	public static final String COLUMN_BODYPART_ID = "lichaamsdeel_id";

	private static final String INDEX_SUBJECT = "lichaamsdeel_in_onderwerp_onderwerp_idx";
	private static final String INDEX_BODYPART = "lichaamsdeel_in_onderwerp_lichaamsdeel_idx";

	/**
	 * Each index leads with one side of the link, so fetching all body parts of one subject, or
	 * all subjects of one body part, need not scan the table.
	 */
	public static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_SUBJECT + " ON " + TABLE + "(" + COLUMN_SUBJECT_ID + ")";
	public static final String INDEX_CREATE_2 = "CREATE INDEX IF NOT EXISTS " + INDEX_BODYPART + " ON " + TABLE + "(" + COLUMN_BODYPART_ID + ")";

	/**
	 * There is no _id column, so rows are keyed only by SQLite's rowid. UNIQUE stops the same pair
	 * from being linked twice, though rows with a NULL in either nullable column don't count as
	 * duplicates. Deleting a subject or a body part removes its links through the cascades.
	 */
	static final String TABLE_CREATE = "create table "+TABLE+" ("
				+ COLUMN_SUBJECT_ID+" integer, "
				+ COLUMN_BODYPART_ID+" integer, "

				+ "FOREIGN KEY(" + COLUMN_SUBJECT_ID + ") REFERENCES onderwerp(_id) ON DELETE CASCADE,"
				+ "FOREIGN KEY(" + COLUMN_BODYPART_ID + ") REFERENCES " + Bodypart.TABLE + "(" + Bodypart.COLUMN_ID + ") ON DELETE CASCADE,"

				+ "UNIQUE("+COLUMN_SUBJECT_ID+","+COLUMN_BODYPART_ID+")"
				+") ;";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(BodypartInSubject.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Rebuilding this table alone keeps the body parts but loses all of their subject
		// assignments.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
