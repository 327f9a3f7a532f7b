/*
 * Defines a table that pairs a nid with a gender category, with hooks that create it and drop and
 * recreate it on upgrade.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Bodypart {
	public static final String TABLE = "lichaamsdeel";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NID = "nid";
	public static final String COLUMN_GENDER = "geslacht";
	
	/**
	 * CHECK rejects any gender but the four lowercase literals, case-sensitively. UNIQUE allows
	 * each nid once per category: (5,'male') and (5,'female') can coexist, but a second (5,'male')
	 * insert fails with a constraint error.
	 */
	private static final String DATABASE_CREATE = "create table "+TABLE+" ("
				+ COLUMN_ID+" integer primary key autoincrement, "
				+ COLUMN_NID+" integer not null, "
				+ COLUMN_GENDER+" TEXT not null CHECK( " + COLUMN_GENDER + " IN ('all','male','female','child') ),"
				+ "UNIQUE("+COLUMN_NID+","+COLUMN_GENDER+")"
				+") ;";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Bodypart.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
