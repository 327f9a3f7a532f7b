/*
 * Defines a link table that maps a search word to a row in one of three content tables,
 * identifying that row by its id plus a type tag, and the statements that create and rebuild it.
 * The subject, situation and textbox tables use these same type tags in their delete triggers,
 * which remove a deleted row's links. onUpgrade drops the table and recreates it, so all links are
 * lost until they are rebuilt.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SearchIndexItemLink {

    // information table
    public final static String TABLE = "zoekindexterm";
    // column names
    public static final String COLUMN_SEARCHTERM = "zoekwoord";
    public static final String COLUMN_OTHER_TABLE_ID = "other_table_id";
    // Together with the id, this column says which table the id belongs to, because the same id
    // value can occur in several tables. For example, id 5 tagged ONDERWERP and id 5 tagged
    // SITUATIE are separate links. Changing one of the enum strings changes the CHECK list built
    // into the table, and SQLite refuses any row whose type is not in that list.
    public static final String COLUMN_OTHER_TABLE_TYPE = "other_table_type";
    //enum values of column_other_table_type
    public static final String ENUM_VALUE_SUBJECT = "ONDERWERP";
    public static final String ENUM_VALUE_SITUATION = "SITUATIE";
    public static final String ENUM_VALUE_TEXTBOX = "TEKSTBLOK";

    //indices
    private final static String INDEX_SEARCHTERM = TABLE + "_nid_idx";
    //create table statement
    final static String TABLE_CREATE = "create table " + TABLE +
            " (" + COLUMN_SEARCHTERM + " TEXT not null, " +
            COLUMN_OTHER_TABLE_ID + " integer not null, " +
            COLUMN_OTHER_TABLE_TYPE + " TEXT not null CHECK( " +
            COLUMN_OTHER_TABLE_TYPE + " IN (" +
            "'" + ENUM_VALUE_SUBJECT + "'," +
            "'" + ENUM_VALUE_SITUATION + "'," +
            "'" + ENUM_VALUE_TEXTBOX + "'" +
            ") ), " +

            "UNIQUE (" + COLUMN_SEARCHTERM + "," + COLUMN_OTHER_TABLE_ID + "," + COLUMN_OTHER_TABLE_TYPE + ")" + ")";

    public final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_SEARCHTERM + " ON " + TABLE + "(" + COLUMN_SEARCHTERM + ")";

    public static void onCreate(SQLiteDatabase database) {
        // no separate search term index: the UNIQUE constraint starts with the search term column
        database.execSQL(TABLE_CREATE);
    }


    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(SearchIndexItemLink.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
