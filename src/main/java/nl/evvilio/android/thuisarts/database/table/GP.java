/*
 * Defines a per-user table of general practitioner contact details with a user index; onCreate
 * builds the table and then the index, and onUpgrade drops both and rebuilds them.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GP {
	public static final String TABLE = "huisarts";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USERID = "gebruiker_id";
	public static final String COLUMN_NAME = "naam";
	public static final String COLUMN_PRACTICE_NAME = "practijknaam";
	public static final String COLUMN_PRACTICE_NURSE = "ondersteuner";
	public static final String COLUMN_ADDRESS = "adres";
	public static final String COLUMN_POSTCODE = "postcode";
	public static final String COLUMN_CITY = "plaats";
	public static final String COLUMN_PHONE_GENERAL = "tel_algemeen";
	public static final String COLUMN_PHONE_EMERGENCY = "tel_spoed";
	public static final String COLUMN_PHONE_PRESCRIPTIONS = "tel_recept";
	public static final String COLUMN_PHONE_FAX = "tel_fax";
	public static final String COLUMN_PHONE_APPOINTMENT_TIME_FRAME = "bereikbaar_op";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_WEBSITE = "website";
	public static final String COLUMN_NOTES = "notities";

	private static final String INDEX_USER = "huisarts_gebruiker_idx";
	/**
	 * Speeds looking up a user's practitioner rows. There is no UNIQUE on the user column, so one
	 * user may have several rows.
	 */
	static final String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER + " ON " + TABLE + "(" + COLUMN_USERID + ")";

	/**
	 * Phone numbers and the postcode are TEXT, so leading zeros, spaces and '+' stay as entered.
	 * Every detail column is nullable, so a row can hold only a name. The foreign key names its
	 * target column through this class's COLUMN_ID, which matches the user table's key only
	 * because both are "_id".
	 */
	static final String TABLE_CREATE = "create table "+TABLE+" ("
				+ COLUMN_ID+" integer primary key autoincrement, "
				+ COLUMN_USERID + " integer not null, "
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_PRACTICE_NAME + " TEXT, "
				+ COLUMN_PRACTICE_NURSE+" TEXT, "
				+ COLUMN_ADDRESS+" TEXT, "
				+ COLUMN_POSTCODE+" TEXT, "
				+ COLUMN_CITY+" TEXT, "
				+ COLUMN_PHONE_GENERAL+" TEXT, "
				+ COLUMN_PHONE_EMERGENCY+" TEXT, "
				+ COLUMN_PHONE_PRESCRIPTIONS+" TEXT, "
				+ COLUMN_PHONE_FAX+" TEXT, "
				+ COLUMN_PHONE_APPOINTMENT_TIME_FRAME+" TEXT, "
				+ COLUMN_EMAIL+" TEXT, "
				+ COLUMN_WEBSITE+" TEXT, "
				+ COLUMN_NOTES+" TEXT, "
				+ "FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES gebruiker(" + COLUMN_ID + ") ON DELETE CASCADE"
				+")";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
		database.execSQL(INDEX_CREATE_1);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(GP.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// All practitioner details are lost; the version arguments appear only in the log line.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
