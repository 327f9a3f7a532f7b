/*
 * Keeps one row per user and situation, flagged as favorite and/or recent with a timestamp, and
 * installs an AFTER UPDATE trigger that prunes the table. Inserts default to recent, non-favorite
 * and the current time, and pruning happens only on updates. onUpgrade drops the table, which
 * takes its indexes and trigger with it, and onCreate rebuilds all three.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FavoriteAndRecentSituations {

	public static final String TABLE = "favorite_recent_situation";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "gebruiker_id";
	public static final String COLUMN_SITUATION_ID = "situatie_id";
	public static final String COLUMN_SITUATION_TITLE = "situation_title";
	public static final String COLUMN_IS_FAVORITE = "is_favorite";
	public static final String COLUMN_IS_RECENT = "is_recent";
	public static final String COLUMN_TIMESTAMP="timestamp";

	private static final String INDEX_USER = "favorite_recent_situation_gebruiker_idx";
	private static final String INDEX_SITUATION = "favorite_recent_situation_situatie_idx";

	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " + TABLE + "(" + COLUMN_USER_ID + ")";
	private static final String INDEX_CREATE_2 = "CREATE INDEX IF NOT EXISTS " + INDEX_SITUATION + " ON " + TABLE + "(" + COLUMN_SITUATION_ID + ")";

	/**
	 * UNIQUE on (user, situation) means reopening a situation must update its row rather than
	 * insert a new one, and that update is what fires the pruning; timestamp defaults to Unix
	 * seconds at insert time.
	 */
	static final String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_USER_ID + " INTEGER, "
			+ COLUMN_SITUATION_ID + " INTEGER, "
			+ COLUMN_SITUATION_TITLE + " TEXT, "
			+ COLUMN_IS_FAVORITE + " INTEGER DEFAULT 0, "
			+ COLUMN_IS_RECENT   + " INTEGER DEFAULT 1, "
			+ COLUMN_TIMESTAMP+" INTEGER DEFAULT (strftime('%s','now')), "
			+ "FOREIGN KEY(" + COLUMN_USER_ID + ") REFERENCES gebruiker(_id) ON DELETE CASCADE, "
			+ "FOREIGN KEY(" + COLUMN_SITUATION_ID + ") REFERENCES situatie(_id) ON DELETE CASCADE, "
			+ "UNIQUE(" + COLUMN_USER_ID + "," + COLUMN_SITUATION_ID + ")"
			+")";

	// Drops rows that are neither favorite nor recent, keeps only the 15 newest recent
	// non-favorites per user, and removes text blocks of situations no longer referenced.
	private static final String TRIGGER_CREATE = "CREATE TRIGGER favrecent_update "
			+ "AFTER UPDATE ON " + TABLE + " "
			+ "BEGIN "
			+ "DELETE FROM " + TABLE + " "
			+ "WHERE " + COLUMN_ID + " = OLD." + COLUMN_ID + " "
			+ "AND " + COLUMN_IS_FAVORITE + " = 0 "
			+ " AND " + COLUMN_IS_RECENT + " = 0 ;"
			+ "DELETE FROM " + TABLE + " "
			+ "WHERE " + COLUMN_USER_ID + " = OLD." + COLUMN_USER_ID + " "
			+ "AND " + COLUMN_IS_FAVORITE + " = 0 "
			+ "AND " + COLUMN_ID + " NOT IN ("
			+ "SELECT " + COLUMN_ID + " "
			+ "FROM " + TABLE + " "
			+ "WHERE " + COLUMN_USER_ID + " = OLD." + COLUMN_USER_ID + " "
			+ " AND " + COLUMN_IS_RECENT + " = 1  "
			+ "ORDER BY " + COLUMN_TIMESTAMP + " DESC "
			+ "LIMIT 15); "
			+ "DELETE FROM tekstblok_in_situatie "
			+ "WHERE situatie_id NOT IN ("
			+ "SELECT " + COLUMN_SITUATION_ID + " "
			+ "FROM " + TABLE + "); "
			+ "END;";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		db.execSQL(INDEX_CREATE_1);
		db.execSQL(INDEX_CREATE_2);
		// The trigger's 15-row window counts recent favorites too. With 20 recent rows whose 3
		// newest are favorites, 12 recent non-favorites survive and 5 are deleted, and non-recent
		// non-favorites are deleted as well. Its last delete clears text blocks of situations no
		// longer listed for any user. The statement has no IF NOT EXISTS, so onCreate must not run
		// while the trigger still exists.
		db.execSQL(TRIGGER_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(FavoriteAndRecentSituations.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
