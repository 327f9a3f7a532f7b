/*
 * Looks up the subjects linked to one body part for one sex, by joining the body part, link and
 * subject tables.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BodySituationsDatabaseHelper {

    private static final String SQL_SELECT_SUBJECTS =
            "SELECT onderwerp.titel,onderwerp._id" +
            " FROM lichaamsdeel , lichaamsdeel_in_onderwerp , onderwerp" +
            " WHERE lichaamsdeel_in_onderwerp.onderwerp_id = onderwerp._id" +
            " AND lichaamsdeel_in_onderwerp.lichaamsdeel_id = lichaamsdeel._id" +
            " AND lichaamsdeel.nid = ? " + // nid
            " AND lichaamsdeel.geslacht = ? " + // gender
            " ORDER BY titel";

    private SQLiteDatabase mDb;

    public BodySituationsDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
    }

    /*
        Get the subjects which belong to this bodypart.
     */
    public Cursor getSubjectsForBodyPart(int bodypartNid, String sex) {
        // The arguments fill the two placeholders in order: the body part nid first, then the sex.
        Cursor c = mDb.rawQuery(SQL_SELECT_SUBJECTS, new String[] {String.valueOf(bodypartNid), sex});
        // Positions the cursor on the first row, if there is one, so the caller can read at once;
        // the caller must close the cursor.
        c.moveToFirst();

        return c;
    }
}
