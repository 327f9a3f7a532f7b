/*
 * Defines the SQLite table of free-text search terms recorded per visit and the statements that
 * create and rebuild it. onCreate creates the table and then an index on the visit id. onUpgrade
 * drops the table, which takes its index with it, and rebuilds both, so stored terms do not
 * survive a version change.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Searchterm {

    public final static String TABLE = "zoekterm";
    //columns

    public static final String COLUMN_ID = "_id";
    // Required reference to consult(_id). With foreign key enforcement on, deleting the visit
    // deletes its terms.
    public static final String COLUMN_VISITID = "consult_id";
    public static final String COLUMN_TEXT = "text";


    // indices
    private final static String INDEX_VISIT_ID = "zoektermconsult_idx";
    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_VISITID + " INTEGER NOT NULL, "
            + COLUMN_TEXT + " TEXT, "
            + "FOREIGN KEY(" + COLUMN_VISITID + ") REFERENCES consult(" + COLUMN_ID + ") ON DELETE CASCADE"
            + ")";

    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_VISIT_ID + " ON " + TABLE + "(" + COLUMN_VISITID + ")";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Searchterm.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
