/*
 * Defines the many-to-many table that places textboxes in situations with an ordering value, and
 * the statements that create and rebuild it. Each pair of textbox and situation may appear only
 * once. Deletions on either side cascade to this table when foreign keys are enforced. onCreate
 * builds the table first, then both indices, then the cleanup trigger.
 */
package nl.evvilio.android.thuisarts.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TextboxInSituation {
    public final static String TABLE = "tekstblok_in_situatie";

    public static final String COLUMN_TEXTBOX_ID = "tekstblok_id";
    public static final String COLUMN_SITUATION_ID = "situatie_id";
    /**
     * The constant is called order, but the column is named rank, the same column name the
     * situation-in-subject table uses.
     */
    public static final String COLUMN_ORDER = "rank";

    //indices
    private final static String INDEX_TEXTBOX_ID = TABLE + "_tekstblok_id_idx";
    private final static String INDEX_SITUATION_ID = TABLE + "_situatie_id_idx";

    //create table statement
    final static String TABLE_CREATE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ORDER + " INTEGER, "
            + COLUMN_TEXTBOX_ID + " INTEGER, "
            + COLUMN_SITUATION_ID + " INTEGER, "
            + "FOREIGN KEY(" + COLUMN_TEXTBOX_ID + ") REFERENCES " + Textbox.TABLE + "(" + Textbox.COLUMN_ID + ") ON DELETE CASCADE, "
            + "FOREIGN KEY(" + COLUMN_SITUATION_ID + ") REFERENCES " + Situation.TABLE + "(" + Situation.COLUMN_ID + ") ON DELETE CASCADE,"
            + "UNIQUE(" + COLUMN_TEXTBOX_ID + "," + COLUMN_SITUATION_ID + ")"
            + "); ";
    final static String INDEX_CREATE_1 = "CREATE INDEX IF NOT EXISTS " + INDEX_TEXTBOX_ID
            + " ON " + TABLE + "(" + COLUMN_TEXTBOX_ID + ")";
    private final static String INDEX_CREATE_2 = "CREATE INDEX IF NOT EXISTS " + INDEX_SITUATION_ID
            + " ON " + TABLE + "(" + COLUMN_SITUATION_ID + ")";

    // removes textboxes that are no longer linked to any situation
    private static final String TRIGGER_CREATE = "CREATE TRIGGER tekstblokinsituatie_delete" + " AFTER DELETE ON " + TABLE +
            " BEGIN DELETE FROM " + Textbox.TABLE + " WHERE " + Textbox.COLUMN_ID + " NOT IN (SELECT " + COLUMN_TEXTBOX_ID + " FROM " + TABLE + ");" + "END;";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        database.execSQL(INDEX_CREATE_1);
        database.execSQL(INDEX_CREATE_2);
        // The trigger runs after each deleted link row and removes every textbox whose _id no
        // longer appears in tekstblok_id, including textboxes that were never linked. For example,
        // deleting the only link of textbox 3 deletes textbox 3, while a textbox still linked to
        // another situation stays. If any remaining row has a null tekstblok_id, NOT IN matches
        // nothing and no textbox is removed.
        database.execSQL(TRIGGER_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TextboxInSituation.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data"); //NON-NLS
        database.execSQL("DROP TABLE IF EXISTS " + TABLE); //NON-NLS
        onCreate(database);
    }
}
