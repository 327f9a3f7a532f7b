/*
 * Shows one user's medication reminders as a list read from the medicatieherinnering table,
 * filtered on the gebruiker_id column. The user id comes in through the arguments bundle that
 * newInstance fills, and it is kept across recreation by onSaveInstanceState. onCreate must find
 * the id, or the fragment fails at once. onActivityCreated binds the list and the add button to
 * this fragment, and taps on either are passed to MainActivity, which opens a new reminder or the
 * tapped one by its record id.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.DatabaseRecord;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;

/**
 * A fragment in which the medication reminders are shown.
 */
public class MedicationRemindersFragment extends ActivityCallbackBaseFragment implements HandledDataListView.ListItemClickedListener, View.OnClickListener
{
    /**
     * Bundle key used both for the creation arguments and for the saved instance state.
     */
    private static final String USER_ID = "nl.evvilio.thuisarts.general.mainactivity.userid";

    /**
     * Kept boxed so that null means no id was found in either bundle, which onCreate turns into an
     * exception.
     */
    private Long mUserId;
    private HandledDataListView mMedicationListView;

    /**
     * Create a new instance of this fragment, using the provided parameters.
     *
     * @return A new instance of fragment MedicationRemindersFragment.
     */
    public static MedicationRemindersFragment newInstance(Long userId)
    {
        MedicationRemindersFragment f = new MedicationRemindersFragment();

        Bundle args = new Bundle();
        // putLong unboxes userId, so a null id throws here, before any fragment is returned.
        args.putLong(USER_ID, userId);
        f.setArguments(args);

        return f;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(USER_ID))
        {
            mUserId = savedInstanceState.getLong(USER_ID);
        }

        // Read after the saved state, so when both bundles hold the key the argument value is the
        // one kept.
        if (getArguments() != null && getArguments().containsKey(USER_ID))
        {
            mUserId = getArguments().getLong(USER_ID);
        }

        if (mUserId == null)
        {
            throw new IllegalStateException("The fragment expects the user record identifier.");
        }

        // The options menu flag is set only on a first creation, not when the fragment is restored
        // from saved state.
        if (savedInstanceState == null)
        {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mUserId != null)
        {
            outState.putLong(USER_ID, mUserId);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.medicatieherinnering_fragment, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        View view = getView();

        if (view != null)
        {
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            // Limits the rows to those whose gebruiker_id equals this user's id, passed as a
            // string value.
            HandledDataSource dSourceMedicationReminder = new HandledDataSource(db, "medicatieherinnering", "_id", new String[] { "gebruiker_id" }, new String[] { String.valueOf(mUserId) });
            mMedicationListView = (HandledDataListView)view.findViewById(R.id.medicationList);
            // Each row is keyed by _id, inflated from the single text view entry layout, and shows
            // the naam column.
            mMedicationListView.handle(dSourceMedicationReminder, "_id", R.layout.list_entry_textview_nextdrawable, new int[] { R.id.listEntryTextView }, new String[] { "naam" }, null);
            mMedicationListView.setOnItemClickedListener(this);

            view.findViewById(R.id.addMedicationReminder).setOnClickListener(this);

            super.onActivityCreated(savedInstanceState);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Only the add button is registered with this listener, so any other id is ignored.
        if (id == R.id.addMedicationReminder)
        {
            ((MainActivity)getActivity()).newMedicationReminder();
        }
    }

    @Override
    protected String getFragmentTag()
    {
        return MainActivity.FRAGMENT_TAG_MEDICATION_REMINDERS_LIST;
    }

    @Override
    public void onListItemClicked(HandledDataListView listView, View listItem)
    {
        // Maps the tapped row view back to its database record, so that its _id can be handed to
        // the activity.
        DatabaseRecord record = mMedicationListView.getDatabaseRecord(listItem);

        ((MainActivity)getActivity()).showMedicationReminder(record.get_id());
    }
}
