/*
 * Defines the SQLite table of textboxes, which adds category, menu and text columns to the shared
 * server columns, along with a nid index and a delete trigger. onCreate creates the table first,
 * then the index and the trigger that both rely on it. Whenever a textbox row is deleted, whether
 * directly or by the orphan cleanup trigger of the textbox-in-situation table, this trigger
 * removes its search link rows tagged TEKSTBLOK. onUpgrade drops and recreates the table, losing
 * all textboxes.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Textbox extends ServerObject {
    public static final String COLUMN_CATEGORIES = "categorie";
    public static final String COLUMN_MENU = "menu";
    public static final String COLUMN_TEXT = "tekst";
    /**
     * The textbox-in-situation table uses this name in its foreign key and in its cleanup trigger,
     * so renaming it changes those statements too.
     */
    public final static String TABLE = "tekstblok";
    private final static String INDEX_NID = TABLE + "_nid_idx";
    private final static String INDEX_TIMESTAMP = TABLE + "_timestamp_idx";
    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_INDEXED + " INTEGER DEFAULT 0, "
            + COLUMN_NID + " INTEGER, "
            + COLUMN_SLUG + " TEXT, "
            + COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, "
            + COLUMN_CATEGORIES + " TEXT, "
            + COLUMN_MENU + " TEXT, "
            + COLUMN_TEXT + " TEXT, "
            + "UNIQUE (" + COLUMN_NID + ")"
            + ") ;";

    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_NID
            + " ON " + TABLE + "(" + COLUMN_NID + ")";

    // trigger to ensure automatic removal of search terms when removing a textbox
    private static final String TRIGGER_CREATE = "CREATE TRIGGER " + TABLE + "_delete" + " AFTER DELETE ON " + TABLE + " BEGIN " +
            "DELETE FROM " + SearchIndexItemLink.TABLE + " WHERE " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_ID + " = OLD." + COLUMN_ID + " AND " +
            SearchIndexItemLink.COLUMN_OTHER_TABLE_TYPE + " = '" + SearchIndexItemLink.ENUM_VALUE_TEXTBOX + "'; " +
            "END;";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
        database.execSQL(TRIGGER_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Textbox.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }
}
