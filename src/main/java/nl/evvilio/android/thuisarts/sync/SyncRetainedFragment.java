package nl.evvilio.android.thuisarts.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.util.ConnectivityChangeReceiver;

/**
 * This is a non-UI retained fragment. It attaches directly to the activity and provides a common,
 * retained ground for listening to the synchronization process.
 * This part is responsible for actually instantiating the {@link SyncManager} and listening to
 * changes in its state. It is also responsible for communicating these changes back to the
 * activity (see {@link nl.evvilio.android.thuisarts.sync.SyncRetainedFragment.SyncManagementListener}).
 *
 */
@SuppressLint("ValidFragment")
public class SyncRetainedFragment extends Fragment implements SyncManager.SyncProgressListener, ConnectivityChangeReceiver.OnConnectivityChangedListener {
	/**
	 * Interface with which the retaining fragment can communicate back to the activity.
	 *
	 */
	public interface SyncManagementListener {
		/**
		 * Called on sync status change.
		 * @param status the new sync status
		 */
		void syncManagerProgress(SyncFragmentStatus status);
	}

    /**
     * Sync statuses that are broadcasted by this fragment.
     * This covers anything that may need to be handled by the UI.
     */
	public enum SyncFragmentStatus {
		IDLE,
		WORKING,
		DONE,
		ERROR,
		ERROR_NETWORK
	}

    private SyncManagementListener mListener;
    private SyncManager syncManager = null;

    // This boolean indicates whether we should try to restart the sync upon obtaining an
    // internet connection
    private boolean mWaitForNetwork = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the same SyncManager and its running sync survive configuration changes;
		// onCreate is not called again for a retained instance.
		setRetainInstance(true);

        // Registered once for the fragment's lifetime and removed in onDestroy.
        ConnectivityChangeReceiver.addListener(this);
		
		// Instantiate SyncManager for the first time, if it is null.
		if (syncManager == null) {
            // Open the database before the sync starts.
            DatabaseHelper.getDatabase(getActivity().getApplicationContext());
			// The application context is used so the manager outlives the activity that created
			// this fragment.
			syncManager = new SyncManager(getActivity().getApplicationContext());
			startSync();
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
		
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Make sure that the activity implements the required interface.
		if (!(context instanceof SyncManagementListener)) {
			// Failing at attach time guarantees that the cast below cannot fail later.
			throw new IllegalArgumentException("Argument does not implement SyncProgressListener and SyncNeededListener");
		}
		mListener = (SyncManagementListener) context;
	}

    @Override
    public void onConnectivityChanged(boolean wifiIsOn, boolean mobileIsOn) {
        // Restarts only after a run ended for lack of network. A second start is ignored by
        // SyncManager unless it is IDLE.
        if (mWaitForNetwork && (wifiIsOn || mobileIsOn)) {
            startSync();
        }
    }

    public void startSync() {
        if (syncManager != null) {
            syncManager.doBackgroundSync(this);
        }
    }
		
	@Override
	public void onDetach() {
		super.onDetach();
		// Updates arriving while no activity is attached are dropped by sendStatusUpdate instead
		// of reaching a destroyed activity.
		mListener = null;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectivityChangeReceiver.removeListener(this);
        Log.d(this.getClass().toString(), "SyncRetainedFragment has closed.");
    }

    /**
     * Communicates a status update to the activity.
     * @param status {@link SyncFragmentStatus}
     */
    private void sendStatusUpdate(SyncFragmentStatus status) {
        if (mListener != null) {
            mListener.syncManagerProgress(status);
        }
    }

	@Override
	public void onSyncPhaseChanged(SyncManager.SyncPhase phaseStatus) {
        // A cancelled run is reported to the activity as ERROR as well.
        if (phaseStatus == SyncManager.SyncPhase.FAILED || phaseStatus == SyncManager.SyncPhase.CANCELED) {
            // Inform the activity that the sync was cancelled for some reason.
            sendStatusUpdate(SyncFragmentStatus.ERROR);
        } else if (phaseStatus == SyncManager.SyncPhase.FAILED_NO_NETWORK) {
            mWaitForNetwork = true;
            sendStatusUpdate(SyncFragmentStatus.ERROR_NETWORK);
        } else if (phaseStatus == SyncManager.SyncPhase.DONE) {
            // Tell activity that the sync is done.
            sendStatusUpdate(SyncFragmentStatus.DONE);
        } else {
            // Any working phase clears the network wait, so a later reconnect does not restart a
            // sync that is already running.
            mWaitForNetwork = false;
            sendStatusUpdate(SyncFragmentStatus.WORKING);
        }
	}
}
