/*
 * Reads the GP ("huisarts") rows stored for a user.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GPDatabaseHelper {

    private SQLiteDatabase mDb;

    public GPDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
    }


    public Cursor getGPForUser(long userId) {
        // The numeric id is written straight into the selection, e.g. 42 gives "gebruiker_id=42";
        // every column is returned and the caller closes the cursor.
        return mDb.query("huisarts", null, "gebruiker_id" + "=" + String.valueOf(userId), null, null, null, null);
    }
}
