/*
 * Defines the SQLite table of medicine text entries per user and the statements that create and
 * rebuild it. onCreate must run on a database that lacks the table, because the create statement
 * has no IF NOT EXISTS; it adds the user index afterwards. onUpgrade drops the table, which also
 * removes its index, then recreates both and discards all rows.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Medicine {

    public final static String TABLE = "medicijn";
    //columns

    public static final String COLUMN_ID = "_id";
    // Not null and tied to the user table's _id with ON DELETE CASCADE, so a user's medicines are
    // deleted with the user when foreign keys are enforced.
    public static final String COLUMN_USERID = "user_id";
    public static final String COLUMN_TEXT = "text";


    // indices
    private final static String INDEX_USER = TABLE + "_gebruiker_idx";
    //create table statement
    final static String TABLE_CREATE = "create table " + TABLE +
            " (" + COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_USERID + " integer not null, " +
            COLUMN_TEXT + " TEXT" +
            ", FOREIGN KEY(" + COLUMN_USERID + ") REFERENCES gebruiker(" + COLUMN_ID + ") ON DELETE CASCADE)";

    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_USER +
            " ON " + TABLE + "(" + COLUMN_USERID + ")";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(Medicine.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }

}
