/*
 * Finds the record id of the obesity subject so the personal details screen can link to it.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDetailsDatabaseHelper {

    private static final int PROJECTION_RECORD_ID = 0;

    private static final String SQL_SELECT_OBESE_SUBJECT =
            "SELECT _id" +
            " FROM onderwerp" +
            " WHERE titel = 'Overgewicht'";


    private SQLiteDatabase mDb;

    public MyDetailsDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
    }


    /*
        Get the id of the obesity subject, or null if it is not present
     */
    public Long getObeseSubjectId() {
        Cursor c = mDb.rawQuery(SQL_SELECT_OBESE_SUBJECT, null);
        Long result = null;

        // If more than one row matches, only the first id is used.
        if (c.moveToFirst()) {
            result = c.getLong(PROJECTION_RECORD_ID);
        }
        c.close();

        return result;
    }
}
