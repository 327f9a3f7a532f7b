/*
 * Defines the SQLite schema for users: column-name constants used elsewhere to read and write
 * rows, and one create statement that onCreate executes. onUpgrade logs a warning, drops the table
 * and recreates it empty, so all user rows are lost on any version change.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Bevat alle constanten die nodig zijn voor de DatabaseHelper om gebruikers te beheren 
 * 
 */
public class User {
	public static final String TABLE = "gebruiker";

	// Veldnamen
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "naam";
	/**
	 * Gender is kept in two separate integer columns rather than one value.
	 */
	public static final String COLUMN_GENDER_MALE = "man";
	public static final String COLUMN_GENDER_FEMALE = "vrouw";
	/**
	 * Birth year, weight and length are stored as TEXT, so callers parse them themselves.
	 */
	public static final String COLUMN_BIRTHYEAR = "geboortejaar";
	public static final String COLUMN_WEIGHT = "gewicht";
	public static final String COLUMN_LENGTH= "lengte";
	public static final String COLUMN_BLOODTYPE = "bloedgroep";
	/**
	 * Declared NOT NULL with default 0, so rows inserted without this column count as not the main
	 * user.
	 */
	public static final String COLUMN_MAIN_USER = "is_eerstegebruiker";
	public static final String COLUMN_PASSWORD = "wachtwoord";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE 
			+ " (" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_NAME + " TEXT not null, " 
			+ COLUMN_GENDER_MALE + " integer, " 
			+ COLUMN_GENDER_FEMALE + " integer, " 
			+ COLUMN_BIRTHYEAR + " TEXT, " 
			+ COLUMN_WEIGHT + " TEXT, " 
			+ COLUMN_LENGTH + " TEXT, " 
			+ COLUMN_BLOODTYPE + " TEXT," 
			+ COLUMN_PASSWORD + " TEXT, " 
			+ COLUMN_MAIN_USER + " integer default 0 not null" 
			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		// The statement has no IF NOT EXISTS, so execSQL throws if the table already exists; call
		// this only on a database without the table.
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(User.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
