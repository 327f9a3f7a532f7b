/*
 * Fetches situations whose server timestamp is newer than the stored one and stores their title,
 * slug and, in some cases, timestamp. The base SyncServerObjects runs getWork, do_transfer and
 * data_process and calls these hooks. For each received item, shouldUpdateTimestamp runs before
 * updateDatabaseRecord writes the row, so its lookups see the database as it was before that
 * write. Each stored situation also passes its title on to the favorites table.
 */
package nl.evvilio.android.thuisarts.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.net.MalformedURLException;
import java.util.List;

import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for updating the metadata (title, slug and timestamp)
 * of the situation objects. It transparently also updates the title of the situations in the
 * favorites table.
 *
 */
class SyncSituationsMeta extends SyncServerObjects {

    SyncSituationsMeta(Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
    }


    @Override
    protected String tablename() {
        return "situatie";
    }

    @Override
    protected String jsonKey() {
        return "situations";
    }

    @Override
    protected int batchSize() {
        // getWork passes this to partitionWork, so each getSituations call carries at most this
        // many nids.
        return 50;
    }

    @Override
    protected JSONObject performWebserviceCall(List<Long> nids) throws MalformedURLException, WebServiceRequest.ParameterCreateException, WebServiceRequest.NoNetworkException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        return getWebservice().getSituations(nids);
    }

    @Override
    protected boolean shouldUpdateTimestamp(ContentValues values) {
        // The timestamp goes into values only for a new situation or one without linked textboxes.
        // Otherwise the key is left out and the stored timestamp stays older than the server's, so
        // getWork keeps selecting this situation on later syncs.
        final long nid = values.getAsLong("nid");
        Cursor serverObjCursor = getDbHelper().getServerObjectByNid(nid, tablename());
        serverObjCursor.moveToFirst();
        int count = serverObjCursor.getCount();
        if (count == 0) {
            serverObjCursor.close();
            // Situation has to be inserted
            return true;
        }

        // The count check above guarantees a first row, on which moveToFirst already placed the
        // cursor.
        long situationId = serverObjCursor.getLong(serverObjCursor.getColumnIndex("_id"));
        serverObjCursor.close();

        // To determine whether we want to change the timestamp, we peek into the Tekstblokken
        // table.
        Cursor textboxCursor = getDbHelper().getTextboxesForSituation(situationId);
        textboxCursor.moveToFirst();
        count = textboxCursor.getCount();
        textboxCursor.close();
        return count == 0;
    }


    @Override
    protected String getTitle() {
        return "GetSituaties";
    }

    @Override
    protected boolean updateDatabaseRecord(ContentValues contentValues, JSONObject json) throws JSONException {
        boolean updated;
        // The row returned for the nid gives the _id that favorites are keyed by, so a renamed
        // situation also renames its favorite within the transaction opened in data_process.
        Cursor situation = getDbHelper().addOrUpdateObjectByNid(contentValues, tablename());
        if (situation.getCount() > 0) {
            situation.moveToFirst();
            long situationId = situation.getLong(situation.getColumnIndex("_id"));
            String title = contentValues.getAsString("titel");
            getDbHelper().updateFavoritesTitle(situationId, title);
            situation.close();
            updated = true;
        } else {
            situation.close();
            // No row came back, so favorites are left untouched and false is returned.
            updated = false;
        }
        return updated;
    }
}
