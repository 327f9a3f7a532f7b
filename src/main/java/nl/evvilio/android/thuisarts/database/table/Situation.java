/*
 * Defines the SQLite table of situations, keyed locally by an autoincrement _id and also by a
 * unique nid, together with a delete trigger. onCreate creates the table before the trigger, since
 * a trigger can only be attached to a table that exists. The trigger keeps the search link table
 * consistent: deleting situation row 7 removes every link whose other_table_id is 7 and whose type
 * is SITUATIE, and leaves links of subjects or textboxes with id 7 in place. onUpgrade drops the
 * table, which removes the trigger too, and then recreates both.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Situation extends ServerObject {

    // information table
    public final static String TABLE = "situatie";

    //index
    private final static String INDEX_NID = TABLE + "_nid_idx";
    public final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_NID
            + " ON " + TABLE + "(" + COLUMN_NID + ")";

    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_INDEXED + " INTEGER DEFAULT 0, "
            + COLUMN_NID + " INTEGER, "
            + COLUMN_SLUG + " TEXT, "
            + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, "

            + "UNIQUE (" + COLUMN_NID + ")"
            + ")";

    // trigger to ensure automatic removal of search terms when removing a situation
    private static final String TRIGGER_CREATE = "CREATE TRIGGER " + TABLE + "_delete" + " AFTER DELETE ON " + TABLE + " BEGIN " +
            "DELETE FROM " + SearchIndexItemLink.TABLE + " WHERE " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_ID + " = OLD." + COLUMN_ID + " AND " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_TYPE + " = '" + SearchIndexItemLink.ENUM_VALUE_SITUATION + "'; " +
            "END;";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // no separate nid index is created; nid is unique

        database.execSQL(TRIGGER_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Situation.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
