/*
 * Describes the consult table, which holds one row per visit of a user, and a trigger that removes
 * appointment rows no consult still uses. onCreate must create the table before the trigger,
 * because the trigger is attached to it. onUpgrade drops the table, which in SQLite also drops its
 * triggers, and then recreates both.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Bevat de beschrijving van een tabel met contactmomenten 
 *
 */

public class Visit {

	public static final String TABLE = "consult";
	
	// Veldnamen
	public static final String COLUMN_ID = "_id";
	/**
	 * Required foreign key to gebruiker._id; with cascade, deleting a user removes their consults
	 * when foreign keys are enforced.
	 */
	public static final String COLUMN_USERID = "gebruiker_id";
	public static final String COLUMN_APPOINTMENT_ID = "afspraak_id";
	public static final String COLUMN_DATE_SAVED = "datum_opgeslagen";
	public static final String COLUMN_NEXT_APPOINTMENT_ID = "vervolgafspraak_id";
	public static final String COLUMN_NOTES = "notities";

	

	
	private static final String INDEX_USER = "consult_gebruiker_idx";

	// Database creation sql statement
	static final String TABLE_CREATE ="CREATE TABLE "+ TABLE + " (" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_USERID + " integer not null, " 
			+ COLUMN_APPOINTMENT_ID + " integer, " 
			+ COLUMN_DATE_SAVED + " integer, "
			+ COLUMN_NEXT_APPOINTMENT_ID + " integer, " 
			+ COLUMN_NOTES + " TEXT, " 
			+ "FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES "
			+ User.TABLE + "(" + User.COLUMN_ID + ") ON DELETE CASCADE" + ")";

	/**
	 * Indexes gebruiker_id for per-user lookups; onCreate here does not run it.
	 */
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " 
			+ TABLE + "(" + COLUMN_USERID + ")";
	
	/**
	 * After any consult delete, this removes every afspraak row that is no longer referenced by
	 * any consult in either appointment column. Example: if consult 5 alone points to appointment
	 * 9 as its next appointment, deleting consult 5 deletes appointment 9. The IS NOT NULL filters
	 * are needed because NOT IN over a set containing NULL is never true, which would stop all
	 * deletions.
	 */
	private static final String TRIGGER_CREATE=  "CREATE TRIGGER consult_delete AFTER DELETE ON consult"
			+ " BEGIN"
			+ " DELETE FROM afspraak WHERE _id NOT IN"
			+ " (SELECT "+ COLUMN_APPOINTMENT_ID +" FROM "+TABLE+" WHERE "+ COLUMN_APPOINTMENT_ID +" IS NOT NULL)"
			+ " AND _id NOT IN"
			+ " (SELECT "+ COLUMN_NEXT_APPOINTMENT_ID +" FROM "+TABLE+" WHERE "+ COLUMN_NEXT_APPOINTMENT_ID +" IS NOT NULL);"
			+ " END;" ;


	public static void onCreate(SQLiteDatabase database) {

		database.execSQL(TABLE_CREATE);
		
		database.execSQL(TRIGGER_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Visit.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

}
