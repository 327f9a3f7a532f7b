package nl.evvilio.android.thuisarts.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;

import org.json.JSONArray;

/**
 * The SyncCreateIndexes class is a SyncUnit subclass that creates database indexes, so that
 * queries will be faster.
 *
 */
class SyncCreateIndexes extends SyncUnit {
    /**
     * Create the SyncUnit subclass.
     * @param context The context in which all work should be done (all helper classes are retrieved from this parameter.
     * @param threadMessageHandler This Thread should send messages to the handler (when a sync starts, e.g.) so that the user interface can be updated.
     */
    SyncCreateIndexes(Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
    }

    /**
     * Create the needed indexes with execSQL.
     * @param lastWorkItem
     */
    @Override
    protected void data_process(JSONArray lastWorkItem) {
        Log.d(this.getClass().toString(), " Create database indexes.");
        // IF NOT EXISTS lets this run on every sync without failing when the indexes are already
        // there.
        SQLiteDatabase db = SyncDatabaseHelper.getSQLDatabase();

        // The link table gets an index on each side, so lookups from a subject and from a
        // situation both use an index.
        db.execSQL("CREATE INDEX IF NOT EXISTS situatie_in_onderwerp_onderwerp_id_idx ON " +
                "situatie_in_onderwerp" + "(" +
                "onderwerp_id" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS situatie_in_onderwerp_situatie_id_idx ON " +
                "situatie_in_onderwerp" + "(" +
                "situatie_id" + ") ");
        // This indexes the search word column of the term table, which speeds up matching typed
        // search words.
        db.execSQL("CREATE INDEX IF NOT EXISTS zoekindexterm_nid_idx ON " +
                "zoekindexterm" + "(" + "zoekwoord" + ")");
        // The body-part link table is indexed both ways, like the situation link table.
        db.execSQL("CREATE INDEX IF NOT EXISTS lichaamsdeel_in_onderwerp_onderwerp_idx ON " +
                "lichaamsdeel_in_onderwerp" + "(" +
                "onderwerp_id" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS lichaamsdeel_in_onderwerp_lichaamsdeel_idx ON " +
                "lichaamsdeel_in_onderwerp" + "(" +
                "lichaamsdeel_id" + ")");
        // These indexes speed up lookups of subjects and situations by nid.
        db.execSQL("CREATE INDEX IF NOT EXISTS onderwerp_nid_idx ON " + "onderwerp" + "(" +
                "nid" + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS situatie_nid_idx ON " + "situatie" + "(" +
                "nid" + ")");
    }

    @Override
    protected String getTitle() {
        return "Create database indexes";
    }
}
