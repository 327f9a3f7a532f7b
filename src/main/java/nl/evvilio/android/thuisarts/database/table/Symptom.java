/*
 * Defines the SQLite table of symptom texts per visit, each with a checked value, and the
 * statements that create and rebuild it. Its layout matches the question table, and only the index
 * name differs, by the table prefix. onCreate creates the table and then the visit id index.
 * onUpgrade drops the table and runs onCreate, discarding all symptoms.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Symptom {

    // information table
    public final static String TABLE = "klacht";
    //columns

    public static final String COLUMN_ID = "_id";
    // Required reference to consult(_id). Deletes cascade from the visit when foreign keys are
    // enforced, and the visit index serves both that cascade and per-visit lookups.
    public static final String COLUMN_VISITID = "consult_id";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_CHECKED = "checked";

    // indices
    private final static String INDEX_VISIT_ID = TABLE + "consult_idx";
    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_VISITID + " INTEGER NOT NULL, "
            + COLUMN_TEXT + " TEXT, "
            + COLUMN_CHECKED + " STRING, "
            + "FOREIGN KEY(" + COLUMN_VISITID + ") REFERENCES consult(" + COLUMN_ID + ") ON DELETE CASCADE"
            + ")";

    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_VISIT_ID + " ON " + TABLE + "(" + COLUMN_VISITID + "); ";


    @SuppressLint("SQLiteString")
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Symptom.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
