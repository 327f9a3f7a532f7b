package nl.evvilio.android.thuisarts.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.webservice.Webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a combination of download/transfers instructions and information on
 * how to process a batch (or only the response) of a JSON reply.
 *
 * The work is partitioned into work items which are transferred and processed one by one,
 * driven by a small state engine. Every state change is reported to the message handler.
 * @see SyncSubjects
 */
class SyncUnit implements Runnable {

    private SyncDatabaseHelper mDbHelper;
    private JSONObject mLastReceivedJSON;

    private Webservice mWebservice;

    private Handler mThreadMessageHandler;

    private volatile boolean mCancelRequested;

    /**
     * All work to be done
     */
    private JSONArray mAllWork = new JSONArray();

    /**
     * Current part of all the work to be done. Can be equal to 'AllWork'
     */
    private JSONArray mCurrentWorkItem = new JSONArray();

    /**
     * Partitioned jsonarray
     */
    JSONArray mPartitionedWork = new JSONArray();

    int mCurrentItemIndex = 0;


    /**
     * State engine
     */
    private SyncUnitState mState = SyncUnitState.IDLE;

    /**
     * TRANSFERRING, PROCESSING and USER_INTERACTION are intermediate. doContinue takes no step in
     * them and only moves on once the state is changed elsewhere or cancel() is called.
     */
    enum SyncUnitState {IDLE, STARTED, TRANSFERRING, TRANSFERRED, PROCESSING, PROCESSED, DONE, FAILED, FAILED_NO_NETWORK, CANCELED, USER_INTERACTION}

    SyncUnit(Context context, Handler threadMessageHandler) {
        mDbHelper = SyncDatabaseHelper.getInstance(context);
        mWebservice = Webservice.getInstance(context);
        mThreadMessageHandler = threadMessageHandler;
    }


    @Override
    public void run() {
        Log.d(this.getClass().toString(), "Started SyncUnit: " + getTitle());

        try {
            // Any exception while building the work or running the steps ends the unit as FAILED.
            mPartitionedWork = getWork();
            doContinue();
        } catch (Exception e) {
            updateState(SyncUnitState.FAILED);
        }
    }


    private synchronized void doContinue() throws JSONException {

        // Cancellation is checked only between steps. A transfer or processing call in progress
        // runs to its end, after which CANCELED is reported.
        while (!mCancelRequested) {

            switch (mState) {
                case IDLE:
                    updateState(SyncUnitState.STARTED);
                    break;
                case STARTED:
                    // With no work items left, do_transfer goes straight to PROCESSED, which then
                    // leads to DONE.
                    do_transfer();
                    break;
                case TRANSFERRED:
                    data_process();
                    break;
                case PROCESSED:
                    if (moreWork()) {
                        do_transfer();
                    } else {
                        updateState(SyncUnitState.DONE);
                    }
                    break;
                case DONE:
                case FAILED:
                case FAILED_NO_NETWORK:
                case CANCELED:
                    // Finished
                    return;
                default:
                    // Part of the flow. Do nothing
                    break;
            }
        }

        updateState(SyncUnitState.CANCELED);
    }

    /**
     * Can be used to cancel this SyncUnit. The state engine stops before its next step.
     */
    public void cancel() {
        mCancelRequested = true;
    }


    /**
     * Can be implemented by subclasses to indicate how the WS call(s) should be done.
     * The data should be stored in mLastReceivedJSON
     *
     * @param lastWorkItem Will contain the current work item of 'getWork'
     */
    protected void do_transfer(JSONArray lastWorkItem) {
    }

    private void do_transfer() throws JSONException {

        if (!moreWork()) {
            updateState(SyncUnitState.PROCESSED);
        } else {

            // The index is advanced before the transfer, so it counts items taken, including one
            // whose transfer fails.
            mCurrentWorkItem = mPartitionedWork.getJSONArray(mCurrentItemIndex);
            mCurrentItemIndex++;

            updateState(SyncUnitState.TRANSFERRING);
            // A FAILED, FAILED_NO_NETWORK, CANCELED or USER_INTERACTION state set by the subclass
            // is kept; any other state becomes TRANSFERRED.
            do_transfer(mCurrentWorkItem);

            // 'Greedy/defensive programming' The called method may have set the state
            if (!(mState == SyncUnitState.FAILED ||
                            mState == SyncUnitState.FAILED_NO_NETWORK ||
                            mState == SyncUnitState.CANCELED ||
                            mState == SyncUnitState.USER_INTERACTION)) {

                // Continue with parsing the received data
                updateState(SyncUnitState.TRANSFERRED);
            }
        }
    }


    /**
     * Can be implemented by subclasses to indicate how to parse the WS response
     *
     * @param lastWorkItem Will contain the current work item of 'getWork'
     */
    protected void data_process(JSONArray lastWorkItem) {
    }

    private void data_process() {

        updateState(SyncUnitState.PROCESSING);
        // As with transfers, a final or USER_INTERACTION state set by the subclass is kept; any
        // other state becomes PROCESSED.
        data_process(mCurrentWorkItem);

        // 'Greedy/defensive programming' The called method may have set the state
        if (!(mState == SyncUnitState.FAILED ||
                        mState == SyncUnitState.FAILED_NO_NETWORK ||
                        mState == SyncUnitState.CANCELED ||
                        mState == SyncUnitState.USER_INTERACTION)) {

            updateState(SyncUnitState.PROCESSED);
        }
    }

    /**
     * Is there work left to transfer?
     *
     * @return True if there are work items left
     */
    protected boolean moreWork() {
        // With an empty mAllWork, getWork's single empty work item is still handled once, which is
        // what a unit without input (such as SyncCreateIndexes) does its work in.
        return (mCurrentItemIndex < mPartitionedWork.length());
    }


    /**
     * Can be implemented by subclasses to indicate 'where the work is in JSON-format'
     *
     * @throws JSONException
     */
    protected JSONArray getWork() throws JSONException {

        // Default: one work item per entry, or a single empty work item when there is no work
        JSONArray workItems = new JSONArray();
        // For example, [a, b] gives [[a], [b]] and [] gives [[]].
        if (mAllWork.length() == 0) {
            workItems.put(new JSONArray());
        } else {
            for (int i = 0; i < mAllWork.length(); i++) {
                JSONArray workItem = new JSONArray();
                workItem.put(mAllWork.get(i));
                workItems.put(workItem);
            }
        }
        return workItems;
    }

    /**
     * Makes sure the state if updated and communicated to mThreadMessageHandler
     *
     * @param state The current state
     */
    void updateState(SyncUnitState state) {
        // Subclasses call this from their hooks to end the unit. Every call sends one message,
        // even when the state is repeated.
        mState = state;
        sendHandlerMessage(mState);
    }

    private void sendHandlerMessage(SyncUnitState state) {
        // Notify state
        Message msg = new Message();
        // The receiving handler gets the SyncUnitState itself as msg.obj.
        msg.obj = state;
        mThreadMessageHandler.sendMessage(msg);
    }

    /**
     * Used mainly for debugging purposes
     *
     * @return Title of the unit
     */
    protected String getTitle() {
        return "SyncUnit parent class - please override 'getTitle()' in the base class";
    }

    /**
     * Returns all work
     *
     * @return JSON containing all work
     */
    JSONArray getAllWork() {
        return mAllWork;
    }

    /**
     * Sets all work, typically from the database.
     *
     * @param workJSON JSON containing the requested information
     */
    void setAllWork(JSONArray workJSON) {
        this.mAllWork = workJSON;
    }

    protected Webservice getWebservice() {
        return mWebservice;
    }

    public SyncDatabaseHelper getDbHelper() {
        return mDbHelper;
    }

    /**
     * Returns the latest JSON retrieved from the server. Can be used in the processing
     *
     * @return Last included JSON
     */
    JSONObject getLastReceivedJSON() {
        return mLastReceivedJSON;
    }

    void setLastReceivedJSON(JSONObject json) {
        mLastReceivedJSON = json;
    }


    /**
     * Creates batches of a certain size. Can be used to partition the work
     *
     * @param workItems Work items to be partitioned
     * @param batchSize Size of batches to be created
     * @throws JSONException
     */
    JSONArray partitionWork(JSONArray workItems, int batchSize) throws JSONException {
        JSONArray resultWorkItems = new JSONArray();

        int batchCounter = 0;
        JSONArray currentBatch = new JSONArray();
        // Every item must be a JSONObject, otherwise JSONException is thrown. 45 items with batch
        // size 20 give batches of 20, 20 and 5, and an empty input gives an empty array. A batch
        // size of 0 or less yields batches of one.
        for (int i = 0; i < workItems.length(); i++) {
            JSONObject record = workItems.getJSONObject(i);
            currentBatch.put(record);
            batchCounter++;

            if (batchCounter >= batchSize) {
                batchCounter = 0;
                resultWorkItems.put(currentBatch);
                currentBatch = new JSONArray();
            }
        }

        if (currentBatch.length() > 0) {
            resultWorkItems.put(currentBatch);
        }

        return resultWorkItems;
    }
}
