/*
 * Defines the many-to-many table that places situations in subjects, with a rank and a flag for
 * the main subject, and the statements that create and rebuild it. Each pair of subject id and
 * situation id may occur only once, so inserting the same pair again violates the UNIQUE
 * constraint. With foreign key enforcement on, deleting either the subject or the situation
 * deletes the linking row. onUpgrade drops and recreates only this table.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SituationInSubject {
    public final static String TABLE = "situatie_in_onderwerp";
    public static final String COLUMN_SUBJECT_ID = "onderwerp_id";
    public static final String COLUMN_SITUATION_ID = "situatie_id";
    /**
     * Ordering value of a situation within its subject; it is nullable and has no default.
     */
    public static final String COLUMN_RANK = "rank";
    /**
     * Stored as an integer and is 0 unless a value is set on insert.
     */
    public static final String COLUMN_IS_MAIN_SUBJECT = "is_main_subject";



    //indices
    private final static String INDEX_SUBJECT_ID = TABLE + "_onderwerp_id_idx";
    private final static String INDEX_SITUATION_ID = TABLE + "_situatie_id_idx";
    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_SUBJECT_ID + " INTEGER, "
            + COLUMN_SITUATION_ID + " INTEGER, "
            + COLUMN_RANK + " INTEGER, "
            + COLUMN_IS_MAIN_SUBJECT + " INTEGER DEFAULT 0, "

            + "FOREIGN KEY(" + COLUMN_SUBJECT_ID + ") REFERENCES " + Subject.TABLE + "(" + Subject.COLUMN_ID + ") ON DELETE CASCADE, "
            + "FOREIGN KEY(" + COLUMN_SITUATION_ID + ") REFERENCES " + Situation.TABLE + "(" + Situation.COLUMN_ID + ") ON DELETE CASCADE,"
            + "UNIQUE(" + COLUMN_SUBJECT_ID + "," + COLUMN_SITUATION_ID + ")"
            + ")";
    public final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_SUBJECT_ID
            + " ON " + TABLE + "(" + COLUMN_SUBJECT_ID +")";
    public final static String INDEX_CREATE_2 = "CREATE INDEX IF NOT EXISTS " + INDEX_SITUATION_ID
            + " ON " + TABLE + "(" + COLUMN_SITUATION_ID + ") ";


    public static void onCreate(SQLiteDatabase database) {
        // the indices are not created here
        database.execSQL(TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(SituationInSubject.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }
}
