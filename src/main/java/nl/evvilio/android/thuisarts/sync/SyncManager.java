package nl.evvilio.android.thuisarts.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import nl.evvilio.android.thuisarts.general.AppLogic;

/**
 * This class is responsible for managing the state of sync jobs.
 * It takes the form of a linear state machine.
 *
 */
class SyncManager {
    private SyncPhase mState = SyncPhase.IDLE;
    private SyncProgressListener mListener;
    private Context mContext;
    private Handler mThreadMessageHandler;
    private SyncGetModified mModifiedSyncUnit;
    private Long mCurrentSyncTime;
		
	interface SyncProgressListener {
			void onSyncPhaseChanged(SyncPhase phaseStatus);
	}
		
	/**
	 * Possible states for the sync process.
	 */
    enum SyncPhase {
        IDLE,
        GET_MODIFIED,
        SITUATIONS_META,
        SUBJECTS,
        CACHED_TEXTBOXES,
        CREATE_INDEXES,
        DONE,
        FAILED,
        FAILED_NO_NETWORK,
        CANCELED;

        /**
         * values() builds a new array on every call, so it is cached once.
         */
        private static SyncPhase[] allValues = values();

        /**
         * For example, IDLE gives GET_MODIFIED and CREATE_INDEXES gives DONE. Calling this on
         * CANCELED, the last constant, would index past the end of the array.
         */
        public static SyncPhase phaseAfter(SyncPhase currentPhase) {
            return allValues[currentPhase.ordinal()+1];
        }
    }
		
	SyncManager(Context context) {
		mContext = context;
		
		// Setup threading boilerplate
		mThreadMessageHandler = new SyncUnitMessageHandler(this);
	}
		
	void doBackgroundSync(SyncProgressListener listener) {
		// The listener is replaced even when a sync is already running.
		mListener = listener;
			
		// Only start sync if idle.
		if (mState == SyncPhase.IDLE) {
            // initialization performs the same function as any other `nextPhase` execution, so
            // we simply step it into the first phase
            doPhase(nextPhase());
		}
	}

    /**
     * Actually do the work for the current sync phase.
     * @param phase enum syncphase value
     */
    private void doPhase(SyncPhase phase) {
        // Updates the state
        mState = phase;

        // The order of execution comes from the enum, not from the order of these cases. IDLE has
        // no case.
        switch (mState) {
            case GET_MODIFIED:
                // Epoch seconds taken when the run starts, not when it ends; this is the value
                // stored as the last sync time once DONE is reached.
                mCurrentSyncTime = Calendar.getInstance().getTimeInMillis() / 1000;
                long lastSyncTime = AppLogic.getLastSyncTime(mContext);
                mModifiedSyncUnit = new SyncGetModified(lastSyncTime, mContext, mThreadMessageHandler);
                runOnThread(mModifiedSyncUnit);
                break;

            case SUBJECTS:
                SyncUnit syncUnit = new SyncSubjects(mContext, mThreadMessageHandler);
                // SUBJECTS, SITUATIONS_META and CACHED_TEXTBOXES all read the lists gathered by
                // GET_MODIFIED, so that phase must run before them.
                syncUnit.setAllWork(mModifiedSyncUnit.getSubjectsModified());
                runOnThread(syncUnit);
                break;

            case SITUATIONS_META:
                SyncUnit syncUnitMeta = new SyncSituationsMeta(mContext, mThreadMessageHandler);
                syncUnitMeta.setAllWork(mModifiedSyncUnit.getSituationsModified());
                runOnThread(syncUnitMeta);
                break;

            case CACHED_TEXTBOXES:
                SyncUnit syncUnitTekstblokken = new SyncCachedTekstblokken(mContext, mThreadMessageHandler);
                syncUnitTekstblokken.setAllWork(mModifiedSyncUnit.getSituationsModified());
                runOnThread(syncUnitTekstblokken);
                break;

            case CREATE_INDEXES:
                SyncUnit syncUnitCreateIndexes = new SyncCreateIndexes(mContext, mThreadMessageHandler);
                runOnThread(syncUnitCreateIndexes);
                break;

            case DONE:
                // Start background search term indexer service.
                mContext.startService(new Intent(mContext, SearchTermIndexerService.class));

                // Store timestamp of the last sync.
                Log.d(getClass().toString(), "Setting lastSyncTime to " + mCurrentSyncTime);
                // The last sync time is written only on DONE; after a failed or cancelled run the
                // next sync starts from the previous value.
                AppLogic.setLastSyncTime(mContext, mCurrentSyncTime);
                // fall through
            case CANCELED:
            case FAILED:
            case FAILED_NO_NETWORK:
                // Every end state falls back to IDLE, which is what lets doBackgroundSync start a
                // new run.
                mState = SyncPhase.IDLE;
                break;
        }
    }
		
	/**
	 * Helper function for executing sync units in their own threads.
	 * @param r SyncUnit to execute on a new thread.
	 */
	private void runOnThread(Runnable r) {
		// Each unit runs on a fresh thread and reports back through mThreadMessageHandler, so
		// phase changes run on the thread that built this manager.
		new Thread(r).start();
	}

    private SyncPhase nextPhase() {
        return SyncPhase.phaseAfter(mState);
    }

	/**
	 * Changes the overall sync state.
	 * @param phase SyncPhase the new state
	 */
	private void setSyncPhase(SyncPhase phase) {
		mState = phase;
			
		// Notify listener.
		if (mListener != null) {
			// The listener hears of a phase before its work starts; for end states it still sees
			// DONE or FAILED before mState drops back to IDLE.
			mListener.onSyncPhaseChanged(phase);
		}
		Log.d(getClass().toString(), "SyncManager state changed to " + phase.toString());
        doPhase(mState);
	}
		
	/**
	 * {@link Handler} that receives messages from the thread with
	 * update information about the total progress.
	 */
	private static class SyncUnitMessageHandler extends Handler {
		// weak reference in order to prevent memleaks
		WeakReference<SyncManager> mSyncManagerRef;
			
		SyncUnitMessageHandler(SyncManager syncManager) {
			mSyncManagerRef = new WeakReference<SyncManager>(syncManager);
		}
			
		@Override
		public void handleMessage(Message msg) {
			SyncManager syncManager = mSyncManagerRef.get();

			// msg.obj must be a SyncUnit.SyncUnitState; any other type throws ClassCastException
			// here.
			SyncUnit.SyncUnitState newState = (SyncUnit.SyncUnitState) msg.obj;
				
				
			if (newState == SyncUnit.SyncUnitState.FAILED) {
				syncManager.setSyncPhase(SyncPhase.FAILED);
			}
			if (newState == SyncUnit.SyncUnitState.FAILED_NO_NETWORK) {
				syncManager.setSyncPhase(SyncPhase.FAILED_NO_NETWORK);
			} else if (newState == SyncUnit.SyncUnitState.CANCELED) {
				syncManager.setSyncPhase(SyncPhase.CANCELED);
			} else if (newState == SyncUnit.SyncUnitState.DONE) {
				// A finished unit advances exactly one phase; after CREATE_INDEXES this reaches
				// DONE, which ends the run.
				syncManager.setSyncPhase(syncManager.nextPhase());
			}
		}
	}
}
