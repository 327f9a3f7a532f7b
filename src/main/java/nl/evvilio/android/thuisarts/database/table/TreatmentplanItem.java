/*
 * Defines the SQLite schema for treatment-plan items as string constants and two static helpers. A
 * database helper calls onCreate to build the table. onUpgrade drops the table and rebuilds it
 * through onCreate, so every stored item is lost when the version changes. Each row belongs to one
 * consult row through consult_id.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Bevat de databasebeschrijving van een tabel met behanddelplan-items 
 */
public class TreatmentplanItem {

	public static final String TABLE = "behandelplanitem";
	
	// Tabelvelden
	public static final String COLUMN_ID = "_id";
	/**
	 * Foreign key to the consult table's _id; with ON DELETE CASCADE, deleting a consult also
	 * deletes its items, provided SQLite foreign key enforcement is on.
	 */
	public static final String COLUMN_VISITID = "consult_id";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_CHECKED = "checked";
	

	private static final String INDEX_VISIT_ID = "behandelplanitemconsult_idx";

	// Database creation sql statement
	static final String TABLE_CREATE = "CREATE TABLE "+TABLE+" ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ COLUMN_VISITID + " INTEGER NOT NULL, "	
			+ COLUMN_TEXT + " TEXT, "
			+ COLUMN_CHECKED + " STRING, "
			+ "FOREIGN KEY("+TreatmentplanItem.COLUMN_VISITID+") REFERENCES "+Visit.TABLE+"("+COLUMN_ID+") ON DELETE CASCADE"
			+ ")";

	/**
	 * Indexes consult_id so that all items of one visit can be looked up quickly; onCreate here
	 * does not execute it.
	 */
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS "+ INDEX_VISIT_ID +" ON "+ TABLE + "(" + COLUMN_VISITID + ")";

	@SuppressLint("SQLiteString")
	public static void onCreate(SQLiteDatabase database) {

		// Bouw de tabel
		database.execSQL(TABLE_CREATE);		
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TreatmentplanItem.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets the drop succeed even when the table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

}
