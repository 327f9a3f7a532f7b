package nl.evvilio.android.thuisarts.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.GPDatabaseHelper;
import nl.evvilio.android.thuisarts.database.table.TreatmentplanItem;
import nl.evvilio.android.thuisarts.database.table.Visit;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.PhoneDialer;
import nl.evvilio.android.thuisarts.util.VisitScheduler;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.DatabaseRecord;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.pickerdialog.DatePickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.DateTimeDialogCallback;
import nl.evvilio.android.thuisarts.views.pickerdialog.TimePickerDialogFragment;

/**
 * Scherm dat de gebruiker toont wat er tijdens het contact met de arts heeft plaatsgevonden. Dit omvat
 * het behandelplan, notities, zoekwoorden en vervolgafspraak. Ook worden er links getoond die kunnen leiden tot
 * artikelen waar tijdens het contact met de arts is gesproken.
 *
 */
public class AfterVisitFragment extends ActivityCallbackBaseFragment 
	implements View.OnClickListener, 
	HandledDataListView.DataChangedListener, 
	DateTimeDialogCallback,
	HandledDataListView.ListItemClickedListener {

	private HandledDataListView mTreatmentplanItemlistView, mSearchtermListView, mMedicationListView;

	private VisitScheduler mNextVisitScheduler;
	
	private static final String FRAGMENT_TAG_DIALOG = "dialog_tag";
	
	/**
	 * Boxed so that null means no visit id was supplied; onCreate rejects that case.
	 */
	private Long mVisitId;
	
	private boolean askedForDate; // Indicates whether the date dialog is shown. When the result is returned we know what
									// the user asked for

	/**
	 * Creation of a new instance. A visit record idenifier is expected.
	 * 
	 * @param visitId The visit record identifier
	 * 
	 * @return the fragment
	 */
	public static AfterVisitFragment newInstance(long visitId) {
		AfterVisitFragment f = new AfterVisitFragment();

		Bundle args = new Bundle();
		// onCreate reads the same key back from both the saved state and the arguments.
		args.putLong(MainActivity.BUNDLEKEY_VISIT_ID, visitId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Recover saved state from the bundle
		if (savedInstanceState != null && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_VISIT_ID)) {
			mVisitId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
		}
		
		// Restore the state from the arguments
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			if (bundle.containsKey(MainActivity.BUNDLEKEY_VISIT_ID)) {
				mVisitId = bundle.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
			}			
		}
		
		if (mVisitId == null) {
			throw new IllegalStateException("The fragment expects a visit record identifier");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.visit_after_fragment, container, false);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Get the databasehelper instance
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		
		// Add a hadled datasource for the treatmqent plan item
		HandledDataSource dSourceTreatmentplanItem = new HandledDataSource(
				db,
				TreatmentplanItem.TABLE, 
				TreatmentplanItem.COLUMN_ID, 
				new String[] {TreatmentplanItem.COLUMN_VISITID}, 
				new String[] {String.valueOf(mVisitId)});
		
		// Every list below is limited to this visit by matching consult_id to the visit id, passed
		// as a string. Nothing is set up when there is no view.
		View v = getView(); 		
		if (v != null) {
			// The list view for the treatment plan items
			mTreatmentplanItemlistView = (HandledDataListView) v.findViewById(R.id.behandelItemList);
			mTreatmentplanItemlistView.handle(
					dSourceTreatmentplanItem, 
					TreatmentplanItem.COLUMN_ID, 
					R.layout.list_entry_checkbox_textview, 
					new int[] {R.id.listEntryCheckbox,R.id.listEntryTextView}, 
					new String [] {TreatmentplanItem.COLUMN_CHECKED,TreatmentplanItem.COLUMN_TEXT}, 
					null);
			
			// Loader and insert callbacks keep the "no treatment plan" message in step with the
			// item count.
			mTreatmentplanItemlistView.addDataChangedListener(this);

			// The list view for the search terms
			HandledDataSource dSourceSearchterm = new HandledDataSource(
					db,
					"zoekterm", 
					"_id", 
					new String[] {"consult_id"}, 
					new String[] {String.valueOf(mVisitId)});

			mSearchtermListView = (HandledDataListView) v.findViewById(R.id.searchTermList);
			mSearchtermListView.handle(
					dSourceSearchterm, 
					"_id", 
					R.layout.list_entry_textview_nextdrawable, 
					new int[] {R.id.listEntryTextView}, 
					new String [] {"text"}, 
					null);
			
			mSearchtermListView.addDataChangedListener(this);
			mSearchtermListView.setOnItemClickedListener(this);

			// The list view for the medication

			HandledDataSource dSourceMedication = new HandledDataSource(
					db,
					"medicatie", 
					"_id", 
					new String[] {"consult_id"}, 
					new String[] {String.valueOf(mVisitId)});

			mMedicationListView = (HandledDataListView) v.findViewById(R.id.medicationListAfter);
			mMedicationListView.handle(
					dSourceMedication, 
					"_id", 
					R.layout.list_entry_textview_nextdrawable, 
					new int[] {R.id.listEntryTextView}, 
					new String [] {"text"}, 
					null);
			
			// The medication list gets no data-changed listener, so its label is set only by the
			// updateFields call below.
			mMedicationListView.setOnItemClickedListener(this);
			
			// The next visit scheduler
			mNextVisitScheduler = new VisitScheduler(
					getView().findViewById(R.id.scrollView),
					(MainActivity) getActivity(), 
					mVisitId, 
					Visit.COLUMN_NEXT_APPOINTMENT_ID, 
					R.string.enter_next_date, 
					R.string.change_next_date);
			
			// No filter columns are given, because the visit row is fetched directly by its id.
			HandledDataSource dSource = new HandledDataSource(
					db,
					Visit.TABLE, 
					Visit.COLUMN_ID, 
					null, 
					null);
			
			Cursor cVisit = dSource.getRecord(mVisitId);
			ViewDataHandlerFactory.handle(
					v.findViewById(R.id.notes),
					cVisit,
					dSource, 
					Visit.COLUMN_NOTES,
					null,
					null); 
			
			// Closed as soon as handle returns.
			cVisit.close();
			// Add onclick listeners
			v.findViewById(R.id.addMedicationReminder).setOnClickListener(this);
			v.findViewById(R.id.addDateForNextVisit).setOnClickListener(this);
			v.findViewById(R.id.callGP).setOnClickListener(this);
			// Sets the initial visibility and texts before any loader callback arrives.
			updateFields(mTreatmentplanItemlistView);
			updateFields(mSearchtermListView);
			updateFields(mMedicationListView);
			super.onActivityCreated(savedInstanceState);
		}
	}

	public void onClick(View v) {
		
		int id = v.getId();
		
		View view = getView();
		
		if (view != null) {
		
			if (id == R.id.addDateForNextVisit) {
				
				// The date currently shown seeds the date picker.
				Long time = ((DateTimeFormatTextView) view.findViewById(R.id.dateSetDate)).getTimeInMillis();
				showDateOrTimePicker(true,time);
				
			} else  if (id == R.id.addMedicationReminder) {
				
				((MainActivity)getActivity()).showMedicationReminders();
				
			} else  if (id == R.id.callGP) {

				// Bereid een database-object voor waarmee we de huisarts kunnen ophalen
				GPDatabaseHelper dbHelper = new GPDatabaseHelper(getActivity());
				
				// Probeer de hulpverlener (huisarts als ingevuld?) op te halen en weer te geven
				Cursor gp = dbHelper.getGPForUser(AppLogic.getUserId(getActivity()));

				// Dials only when the user has a GP record. The cursor is closed either way.
				if (gp.moveToFirst()) {
					// Get the phone-number
					String phonenumber = gp.getString(gp.getColumnIndex("tel_algemeen"));
					// Call this phone-number
					PhoneDialer.callNumber(getActivity(), phonenumber);
				}
				gp.close();				
			}
		}
	}	
	
	/**
	 * Opens the date or the time picker for the dateSetDate view, starting at time. Choosing a
	 * date reopens this as a time picker with that value, and only the time step stores the next
	 * visit.
	 */
	private void showDateOrTimePicker(boolean askForDate, Long time) {
		
		// Remembered so that onDateTimeSet knows whether the date step or the time step just
		// finished.
		this.askedForDate = askForDate;
		
		// Maak een bundel aan met de argumenten voor de dialog
		Bundle bundle = new Bundle();
		// Verzamel de argumenten
		bundle.putLong("nl.evvilio.android.integerpickerdialog.bundlekey.value", time);
		bundle.putInt("nl.evvilio.android.integerpickerdialog.bundlekey.viewid", R.id.dateSetDate);

		// The dialog reports back to onDateTimeSet through the target fragment set below.
		DialogFragment fragment;
		
		if (askForDate) {
			fragment = new DatePickerDialogFragment(); 
		} else {
			fragment = new TimePickerDialogFragment();
		}
		
		// Create and target and set the arguments
		fragment.setTargetFragment(this, 0);
		fragment.setArguments(bundle);
		// Show the dialog
		fragment.show(getFragmentManager(), FRAGMENT_TAG_DIALOG);
		
	}
	
	/**
	 * Callback voor de date picker dialog fragmenten als de gebruiker een datum heeft gekozen
	 * 
	 * @param timeInMillis De gekozen waarde
	 * @param viewId De view-id van de weergegeven datum
	 */
	public void onDateTimeSet(Long timeInMillis, int viewId) {
		// After the date ask for the time, then store the next visit
		if (askedForDate)
			showDateOrTimePicker(false, timeInMillis);
		else
			mNextVisitScheduler.setDateTime(timeInMillis);
	}

	/**
	 * Shows or hides the hint for the given list by its current item count. The medication label
	 * only ever switches to different_medication; nothing here switches it back.
	 */
	public void updateFields(HandledDataListView handledView) {
		// Ensure that the view exists
		View view = getView();
		
		// The list id check makes this a no-op until this fragment's layout is inflated.
		if ((view != null) && (view.findViewById(R.id.behandelItemList) != null)) {
			// Lists are told apart by identity, so any other list passed in is ignored.
			if (handledView == mTreatmentplanItemlistView) {
				// Als er geen behandelplan-items zijn, is de boodschap zichtbaar
				view.findViewById(R.id.noTreatmentPlanMessage).setVisibility(handledView.getCount() == 0 ? View.VISIBLE : View.GONE);
			} else if (handledView == mSearchtermListView) {
				// Als er zoektermen zijn toegevoegd, wordt de omschrijving bij de links getoond
				view.findViewById(R.id.searchThuisartsHeader).setVisibility(handledView.getCount() == 0 ? View.GONE: View.VISIBLE) ;
			} else if (handledView == mMedicationListView) {
				// Zodra er medicatie is, veranderen we de tekst
				if (mMedicationListView.getCount() > 0) {
					((TextView) view.findViewById(R.id.addMedicationReminderTextView)).setText(R.string.different_medication);
				}
			}
		}
	}
	
	@Override
	public void onLoaderFinish(HandledDataListView handledDataListView) {
		updateFields(handledDataListView);
	}

	// Niet gebruikt
	@Override
	public void onFieldUpdate(HandledDataListView handledDataListView,
			View rowView) {
	}

	@Override
	public void onRowInsert(HandledDataListView handledDataListView,
			DatabaseRecord record, View rowView) {
		updateFields(handledDataListView);
		
	}

	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_VISIT;
	}

	@Override
	public void onListItemClicked(HandledDataListView listView, View listItem) {
		// Tapping a search term runs a search on its text. Tapping a medication starts a reminder
		// using its record id and name.
		if (listView == mSearchtermListView) {
			String searchString = ((TextView)listItem.findViewById(R.id.listEntryTextView)).getText().toString();
			
			((MainActivity) getActivity()).showSearchResultsFragment(searchString);		
		} else if (listView == mMedicationListView) {
			DatabaseRecord record = mMedicationListView.getDatabaseRecord(listItem);  
			
			String medicationName = ((TextView)listItem.findViewById(R.id.listEntryTextView)).getText().toString();
			
			((MainActivity) getActivity()).newMedicationReminderFromVisit(record.get_id(),medicationName);		
		}
	}
}
