/*
 * Defines the SQLite table of subjects, which adds intro, links, synonyms and search word text to
 * the shared server columns, plus a nid index and a delete trigger. onCreate runs the table
 * statement first, then the index and the trigger that depend on it. The trigger removes search
 * link rows tagged ONDERWERP whose other_table_id equals the deleted subject's _id, so the search
 * index never points at a missing subject. onUpgrade drops the table, which also drops its index
 * and trigger in SQLite, then recreates all three and loses all rows.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Subject extends ServerObject {

    public final static String TABLE = "onderwerp";
    //columns
    public static final String COLUMN_INTRO = "intro";
    public static final String COLUMN_LINKS = "links";
    public static final String COLUMN_SYNONYMS = "synoniemen";
    public static final String COLUMN_SEARCHTERMS = "zoekwoorden";

    //indices
    private final static String INDEX_NID = TABLE + "_nid_idx";
    /**
     * Built in addition to the automatic index SQLite creates for UNIQUE(nid). IF NOT EXISTS lets
     * this statement run again without error.
     */
    public final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_NID
            + " ON " + TABLE + "(" + COLUMN_NID + ")";


    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_INTRO + " TEXT, "
            + COLUMN_LINKS + " TEXT, "
            + COLUMN_SYNONYMS + " TEXT, "
            + COLUMN_SEARCHTERMS + " TEXT, "

            + COLUMN_INDEXED + " INTEGER DEFAULT 0, "
            + COLUMN_NID + " INTEGER, "
            + COLUMN_SLUG + " TEXT, "
            + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, "
            + "UNIQUE (" + COLUMN_NID + ")"
            + ") ;";


    // trigger to ensure automatic removal of search terms when removing a subject
    private static final String TRIGGER_CREATE = "CREATE TRIGGER " + TABLE + "_delete" + " AFTER DELETE ON " + TABLE + " BEGIN " +
            "DELETE FROM " + SearchIndexItemLink.TABLE + " WHERE " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_ID + " = OLD." + COLUMN_ID + " AND " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_TYPE + " = '" + SearchIndexItemLink.ENUM_VALUE_SUBJECT + "'; " +
            "END;";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);

        database.execSQL(TRIGGER_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Subject.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }
}
