package nl.evvilio.android.thuisarts.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;

class SyncGetModified extends SyncUnit {
    private long mLastSyncTime;
    private JSONArray mModifiedSituation;
    private JSONArray mModifiedSubjects;
    private JSONArray mDeletedSituation;
    private JSONArray mDeletedSubjects;

    /**
     * Create the SyncUnit subclass.
     * @param lastSyncTime This is the last known sync time. Send this to the webservice so 
     * the server knows what to give us.
     * @param context The context in which all work should be done (all helper classes are retrieved from this parameter.
     * @param threadMessageHandler This Thread should send messages to the handler (when a sync starts, e.g.) so that the user interface can be updated.
     */
    SyncGetModified(long lastSyncTime, Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
        // This time is sent to the webservice, so only changes after it are returned.
        this.mLastSyncTime = lastSyncTime;
    }

    @Override
    /**
     * Performs the actual webservice request.
     */
    protected void do_transfer(JSONArray lastWorkItem) {
        try {
            // Failures are reported through the unit's state, not thrown.
            this.setLastReceivedJSON(this.getWebservice().getModifiedSubjectAndSituations(this.mLastSyncTime));
        } catch (WebServiceRequest.NoNetworkException e) {
            updateState(SyncUnitState.FAILED_NO_NETWORK);
        } catch (Exception e) {
            updateState(SyncUnitState.FAILED);
        }
    }

    @Override
    /**
     * Read the retrieved modified items and remove the deleted ones from the database.
     */
    protected void data_process(JSONArray lastWorkItem) {
        /* Setup the data holders from the received JSON */
        try {
            // All four arrays must be present. A missing key throws before anything is deleted, so
            // no deletions are applied.
            prepareAndCheckInputData();

            /* Remove deleted data before syncing to make sure search result and
             * other sources do not show data not available */
            getDbHelper().deleteSubjects(getSubjectsDeleted());
            getDbHelper().deleteSituations(getSituationsDeleted());

        } catch (JSONException e) {
            Log.e(this.getClass().toString(), "Could not access the JSON data structure. Its may be incorrectly " +
                    "formatted (not JSON).");
            updateState(SyncUnitState.FAILED);
        }
    }

    /**
     * Fill the class members from the last received JSON, also doing some checking to make sure all required fields are available.
     */
    private void prepareAndCheckInputData() throws JSONException {
        this.mModifiedSituation = getLastReceivedJSON().getJSONArray("situations");
        this.mModifiedSubjects = getLastReceivedJSON().getJSONArray("subjects");
        this.mDeletedSituation = getLastReceivedJSON().getJSONArray("deleted_situations");
        this.mDeletedSubjects = getLastReceivedJSON().getJSONArray("deleted_subjects");

        Log.d(this.getClass().toString(),
                "Collected " + this.mModifiedSituation.length() + " modified situations.");
        Log.d(this.getClass().toString(),
                "Collected " + this.mDeletedSituation.length() + " deleted situations.");
        Log.d(this.getClass().toString(),
                "Collected " + this.mModifiedSubjects.length() + " modified subjects.");
        Log.d(this.getClass().toString(),
                "Collected " + this.mDeletedSubjects.length() + " deleted subjects.");
    }

    /**
     * The modified arrays are readable by other sync units; the deleted arrays are only used here.
     */
    JSONArray getSituationsModified() {
        return mModifiedSituation;
    }
    JSONArray getSubjectsModified() {
        return mModifiedSubjects;
    }
    private JSONArray getSituationsDeleted() {
        return mDeletedSituation;
    }
    private JSONArray getSubjectsDeleted() {
        return mDeletedSubjects;
    }

    @Override
    protected String getTitle() {
        return "GetModified";
    }

    /**
     * The check compares against the work that was partitioned when the sync started.
     */
    @Override
    protected boolean moreWork() {
        // Check for the work which was scheduled at the start of the sync.
        return (this.mCurrentItemIndex < this.mPartitionedWork.length());
    }
}
