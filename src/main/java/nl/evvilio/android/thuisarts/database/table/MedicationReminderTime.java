/*
 * Defines the SQLite table holding times for medication reminders, each row pointing at a reminder
 * row by its id, and the statements that create and rebuild it. onCreate runs the table statement
 * and then the index statement. onUpgrade drops the table and calls onCreate again, so every
 * stored time is lost on any version change.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MedicationReminderTime {

    public final static String TABLE = "medicatieherinnering_tijd";
    //columns

    public static final String COLUMN_ID = "_id";
    /**
     * Required. When foreign key enforcement is on, deleting the parent reminder row also deletes
     * its times through the cascade.
     */
    public static final String COLUMN_MEDICATION_REMINDER_ID = "medicatieherinnering_id";
    /**
     * Stored as an INTEGER with no default, so a row may have a null time.
     */
    public static final String COLUMN_DATETIME = "datetime";


    //index
    private final static String INDEX_MEDICATION_REMINDER_ID = TABLE + "_reminder_idx";
    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_MEDICATION_REMINDER_ID + " INTEGER NOT NULL, "
            + COLUMN_DATETIME + " INTEGER, "
            + "FOREIGN KEY(" + COLUMN_MEDICATION_REMINDER_ID + ") REFERENCES medicatieherinnering(" + COLUMN_ID + ") ON DELETE CASCADE"
            + ")";

    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_MEDICATION_REMINDER_ID + " ON " + TABLE + "(" + COLUMN_MEDICATION_REMINDER_ID + ")";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(MedicationReminderTime.class.getName(), //NON-NLS
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
