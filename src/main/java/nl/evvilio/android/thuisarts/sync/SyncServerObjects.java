package nl.evvilio.android.thuisarts.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This base class can be used to sync any ServerObject based class, from the List<Long>
 * from a web service call and storing the results in the database.
 * All you need to do is to implement the abstract methods.
 *
 */
abstract class SyncServerObjects extends SyncUnit {
    SyncServerObjects(Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
    }

    /*
     * Abstract methods to be implemented
     */

    protected abstract String tablename();
    protected abstract String jsonKey();
    protected abstract int batchSize();
    protected abstract JSONObject performWebserviceCall(List<Long> nids) throws MalformedURLException, WebServiceRequest.ParameterCreateException, WebServiceRequest.NoNetworkException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException;
    protected abstract boolean shouldUpdateTimestamp(ContentValues contentValues);


    /**
     * Called by default to extract the work that needs to be done (i.e. yet to be downloaded).
     * Prepares a JSON array of nids to be downloaded, which can be partitioned by batches.
     * @throws JSONException
     */
    @Override
    protected JSONArray getWork() throws JSONException {
        JSONArray workItems = new JSONArray();

        for (int i = 0; i < getAllWork().length(); i++) {
            JSONObject record = getAllWork().getJSONObject(i);
            long nid = record.getLong("nid");
            long serverItemTimestamp = record.getLong("timestamp");
            Long localItemTimestamp = null;


            Cursor serverObject = getDbHelper().getServerObjectByNid(nid, tablename());
            if (serverObject.getCount() > 0) {
                serverObject.moveToFirst();
                localItemTimestamp = serverObject.getLong(serverObject.getColumnIndex("timestamp"));
            }
            serverObject.close();

            if (localItemTimestamp == null || localItemTimestamp < serverItemTimestamp) {

                workItems.put(record);
            }
        }
        return partitionWork(workItems, batchSize());
    }

    @Override
    protected void do_transfer(JSONArray lastWorkItem) {
        try {
        	setLastReceivedJSON(performWebserviceCall(extractNids(lastWorkItem)));
        } catch (WebServiceRequest.NoNetworkException e) {
            updateState(SyncUnitState.FAILED_NO_NETWORK);
		} catch (Exception e) {
			updateState(SyncUnitState.FAILED);
		}
    }

    @Override
    protected void data_process(JSONArray lastWorkItem) {
        try {
            // Timestamps come from the work item, not the response; a returned nid absent from
            // this batch gets a null timestamp.
            Map<Long, Long> timestampLookup = new HashMap<Long, Long>();
            for (int i = 0; i < lastWorkItem.length(); i++) {
                JSONObject entry = lastWorkItem.getJSONObject(i);
                timestampLookup.put(entry.getLong("nid"), entry.getLong("timestamp"));
            }
            // Get the item array from the JSON that we got back.
            JSONArray itemList = getLastReceivedJSON().getJSONArray(jsonKey());
            if (itemList != null) {
                // Insert into local database
                SyncDatabaseHelper.getSQLDatabase().beginTransaction();
                try {
                    // Walk through all of the returned items.
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject json = itemList.getJSONObject(i);

                        // Now we want to store this. Create the object values.
                        String title = json.getString("title").trim();
                        long nid = json.getLong("nid");
                        ContentValues values = new ContentValues();
                        values.put("nid", nid);
                        values.put("titel", title);
                        values.put("slug", SlugHelper.makeSlugForTitle(title));
                        // When the timestamp is not written, the stored one stays older than the
                        // server's, so getWork selects this item again on the next sync.
                        if (shouldUpdateTimestamp(values)) {
                            values.put("timestamp", timestampLookup.get(nid));
                        }

                        // Store or update this ServerObject by nid.
                        Log.d(getClass().toString(), "Adding or updating " + tablename() + " ServerObject with title " + title + ".");
                        updateDatabaseRecord(values, json);
                    }
                    SyncDatabaseHelper.getSQLDatabase().setTransactionSuccessful();
                } finally {
                    SyncDatabaseHelper.getSQLDatabase().endTransaction();
                }
            }
        } catch (JSONException e) {
            updateState(SyncUnitState.FAILED);
        }
    }

    /**
     * Returns whether the insert or update lookup produced a row; subclasses override this to do
     * extra work on the same record.
     */
    protected boolean updateDatabaseRecord(ContentValues contentValues, JSONObject json) throws JSONException {

        // This returns the nid and other stuff of the object you just added.
        Cursor cursor = getDbHelper().addOrUpdateObjectByNid(contentValues, tablename());
        final int objectsAdded = cursor.getCount();
        cursor.close();
        return objectsAdded > 0;
    }

    /**
     * collects all of the nids of the work item
     * @param lastWorkItem
     */
    private List<Long> extractNids(JSONArray lastWorkItem) throws JSONException {
        List<Long> nids = new ArrayList<Long>();
        for (int i = 0; i < lastWorkItem.length(); i++) {
            JSONObject json = lastWorkItem.getJSONObject(i);

            // A null entry is skipped and the unit is marked FAILED, but the remaining nids are
            // still collected.
            if (json != null) {
                nids.add(json.getLong("nid"));
            } else {
                Log.e(getClass().toString(), "JSON object is null");
                updateState(SyncUnitState.FAILED);
            }
        }
        return nids;
    }
}
