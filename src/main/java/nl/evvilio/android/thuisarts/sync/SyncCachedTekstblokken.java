package nl.evvilio.android.thuisarts.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs all webservice requests for the text boxes, for situations that are known to have any.
 * In order to reduce overhead, we filter out situations for which no TEXTBOX nodes are know.
 *
 */
class SyncCachedTekstblokken extends SyncUnit {

    /**
     * Create the SyncUnit subclass.
     * @param context The context in which all work should be done (all helper classes are retrieved from this parameter.
     * @param threadMessageHandler This Thread should send messages to the handler (when a sync starts, e.g.) so that the user interface can be updated.
     */
    SyncCachedTekstblokken(Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
    }

    @Override
    protected JSONArray getWork() throws JSONException {
        JSONArray workItems = new JSONArray();

        // Each record must have a "nid" and a "timestamp"; if either is missing, getWork throws a
        // JSONException.
        for (int i = 0; i < this.getAllWork().length(); i++) {
            JSONObject record = this.getAllWork().getJSONObject(i);
            long nid = record.getLong("nid");
            long serverItemTimestamp = record.getLong("timestamp");
            // Get local item
            Cursor situation = this.getDbHelper().getServerObjectByNid(nid, "situatie");

            // Get data from local item, if it exists
            Long localItemTimestamp = null;
            Long situationId = null;
            if (situation.getCount() > 0) {
                situation.moveToFirst();
                localItemTimestamp = situation.getLong(situation.getColumnIndex("timestamp"));
                situationId = situation.getLong(situation.getColumnIndex("_id"));
            }
            situation.close();

            // If we can't find situation ID, it is not yet stored so no textblocks
            if (situationId == null) {
                continue;
            }

            // See if there are any TEXTBOX nodes for this situation
            if (localItemTimestamp < serverItemTimestamp) {
                Cursor tekstblokken = this.getDbHelper().getTextboxesForSituation(situationId);
                int count = tekstblokken.getCount();
                tekstblokken.close();

                // A situation with no local text boxes is skipped even when it is outdated, and
                // its timestamp is not updated here.
                if (count != 0)  // only update situations that have text boxes
                    workItems.put(record);
            }
        }

        Log.d(this.getClass().toString(), "Scheduling the update of TextBlocks for " + workItems.length() +
                " situations.");

        // Each work item holds one situation, which is why do_transfer and data_process read index
        // 0.
        return this.partitionWork(workItems, 1);
    }

    @Override
    protected void do_transfer(JSONArray lastWorkItem) {
        try {
            long situationNid = lastWorkItem.getJSONObject(0).getLong("nid");
            this.setLastReceivedJSON(this.getWebservice().retrieveTekstblokkenForSituationByNid(situationNid));
        } catch (WebServiceRequest.NoNetworkException e) {
            // Failures are reported through the unit's state, not thrown.
            updateState(SyncUnitState.FAILED_NO_NETWORK);
        } catch (Exception e) {
            updateState(SyncUnitState.FAILED);
        }
    }

    @Override
    protected void data_process(JSONArray lastWorkItem) {
        /* Retrieve all text boxes that belong to this situation */
        try {
            JSONObject situationJson = lastWorkItem.getJSONObject(0);
            long situationNid = situationJson.getLong("nid");
            JSONArray itemList = this.getLastReceivedJSON().getJSONArray("textboxes");
            // The timestamp is written only after the text boxes are stored. If storing throws,
            // the situation stays outdated and is picked again on the next sync.
            SyncHelperTextbox.storeTextboxes(situationNid, itemList, this.getDbHelper());

            // also store this situation's timestamp
            long situationTimestamp = situationJson.getLong("timestamp");
            this.getDbHelper().updateTimestamp(situationNid, situationTimestamp, "situatie");
        } catch (Exception e) {
            updateState(SyncUnitState.FAILED);
        }
    }

    @Override
    protected String getTitle() {
        return "GetTekstblokken";
    }
}
