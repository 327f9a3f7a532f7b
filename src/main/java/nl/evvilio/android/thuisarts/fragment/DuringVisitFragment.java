package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.GPDatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.PhoneDialer;
import nl.evvilio.android.thuisarts.util.VisitScheduler;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.DatabaseRecord;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView.DataChangedListener;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.SwipeToDismissManager;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.EventHandlerScrollView;
import nl.evvilio.android.thuisarts.views.pickerdialog.DatePickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.DateTimeDialogCallback;
import nl.evvilio.android.thuisarts.views.pickerdialog.TimePickerDialogFragment;

/**
 * The {@code DuringVisitFragment} displays the GUI views needed for remembering  
 * treatment plan items, medication, topics to search in the site and more.
 */
public class DuringVisitFragment extends ActivityCallbackBaseFragment implements 
		OnClickListener, DataChangedListener, DateTimeDialogCallback {
	private static final String FRAGMENT_TAG_DIALOG = "dialog_tag";
	private Long mVisitId;
	private HandledDataListView mSymptomListView;
	private HandledDataListView mQuestionListView;
	private HandledDataListView mTreatmentplanItemListView;
	private HandledDataListView mMedicationListView;
	private HandledDataListView mSearchtermListView;
	private SwipeToDismissManager mBehandelItemSTDManager;
	private SwipeToDismissManager mMedicationSTDManager;
	private SwipeToDismissManager mSearchtermsSTDManager;
	private VisitScheduler mNextVisitScheduler;
	private InputMethodManager mInputMethodManager;
	private boolean askedForDate;
	
	//
	//Construction and initialization
    //
	public static DuringVisitFragment newInstance(long visitId) {
    	// The visit id goes into the arguments under the same key that onCreate reads; onCreate
    	// throws if that key is missing.
    	DuringVisitFragment f = new DuringVisitFragment();
    	Bundle args = new Bundle();
    	args.putLong(MainActivity.BUNDLEKEY_VISIT_ID, visitId);
    	f.setArguments(args);
    	return f;
    }
	
	/**
	 * Retrieves the arguments passed to the fragment, restoring the state if present. 
	 * The following arguments are retrieved:
	 * <ul>
	 * 	<li>
	 * 		{@code visitId}: the key of the record appearing 
	 * 		in the 'consult' table which the fragment is for.
	 * 	</li>
	 * </ul>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read first and the arguments second, so when both hold a visit id the
		// argument value wins.
		if (savedInstanceState != null && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_VISIT_ID)) {
			mVisitId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
		}
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			if (bundle.containsKey(MainActivity.BUNDLEKEY_VISIT_ID)) {
				mVisitId = bundle.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
			}
		}
		// Null here means neither the saved state nor the arguments held the key. The fragment
		// fails at once rather than binding lists to no visit.
		if (mVisitId == null) {
			throw new IllegalStateException("The fragment expects a visit record identifier");
		}
	}
	
	/**
	 * Returns the {@code View} containing the text for the GUI of this fragment.
	 * 
	 * @return the inflated {@code visit_during_fragment.xml} which contains 
	 * 	the text for the GUI
	 * 
	 * @see #onActivityCreated(Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.visit_during_fragment, container, false);
		// The call button is hidden when the view is built, so its branch in onClick is never
		// reached from the UI.
		view.findViewById(R.id.callGP).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Allows setting the value of fields, initialize the state of components and adds listeners 
	 * once the {@code View} object returned by {@link #onCreateView(LayoutInflater, 
	 * ViewGroup, Bundle)} is created. It also retrieves the instance of the database 
	 * helper handling the writing of new values to the database.
	 * 
	 * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The helper comes from the application context, so it does not hold a reference to this
		// activity.
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		View view = getView();
		// Everything below, including the call to the superclass, runs only when the view exists.
		if (view != null) {
			EventHandlerScrollView scrollView = (EventHandlerScrollView)view.findViewById(R.id.scrollView);
			
			//Retrieve a handler for adding new symptoms to the database and updating existing symptoms
			HandledDataSource dSourceSymptom = new HandledDataSource(db, "klacht", "_id", 
					new String[]{"consult_id"}, new String[] {String.valueOf(mVisitId)});
			mSymptomListView = (HandledDataListView)getView().findViewById(R.id.symptomList);
			// The view ids and column names pair up by position: the checkbox shows "checked" and
			// the text view shows "text".
			mSymptomListView.handle(dSourceSymptom, "_id", R.layout.list_entry_checkbox_textview, 
					new int[]{R.id.listEntryCheckbox, R.id.listEntryTextView}, new String[]{"checked", "text"}, null);
			mSymptomListView.addDataChangedListener(this);
			//Retrieve a handler for adding new questions to the database and updating existing questions
			HandledDataSource dSourceQuestion = new HandledDataSource(db, "vraag", "_id", 
					new String[]{"consult_id"}, new String[] {String.valueOf(mVisitId)});
			mQuestionListView = (HandledDataListView)getView().findViewById(R.id.questionsList);
			mQuestionListView.handle(dSourceQuestion, "_id", R.layout.list_entry_checkbox_textview, 
					new int[]{R.id.listEntryCheckbox, R.id.listEntryTextView}, new String[]{"checked", "text"}, null);
			mQuestionListView.addDataChangedListener(this);
			//Retrieve a handler for adding new treatment plan items to the database and updating 
			//existing treatment plan items
			HandledDataSource dSourceBehandelItem = new HandledDataSource(db, "behandelplanitem", "_id", 
					new String[]{"consult_id"}, new String[]{String.valueOf(mVisitId)});
			mTreatmentplanItemListView = (HandledDataListView)getView().findViewById(R.id.behandelItemList);
			mTreatmentplanItemListView.handle(dSourceBehandelItem, "_id", R.layout.list_entry_edittext, 
					new int[]{R.id.listEntryEditText}, new String[]{"text"}, null);
			// Only the three editable lists get a swipe-to-dismiss manager. Symptoms and questions
			// cannot be swiped away.
			mBehandelItemSTDManager = new SwipeToDismissManager(mTreatmentplanItemListView, R.string.undo_popup_text, 
					R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
			// The manager listens to the outer scroll view so it can react while the page scrolls.
			scrollView.addOnScrollListener(mBehandelItemSTDManager);
			//Retrieve a handler for adding new medication to the database and updating 
			//existing medication records
			HandledDataSource dSourceMedication = new HandledDataSource(db, "medicatie", "_id", 
					new String[]{"consult_id"}, new String[]{String.valueOf(mVisitId)});
			mMedicationListView = (HandledDataListView)getView().findViewById(R.id.medicationList);
			mMedicationListView.handle(dSourceMedication, "_id", R.layout.list_entry_edittext, 
					new int[]{R.id.listEntryEditText}, new String[]{"text"}, null);
			mMedicationSTDManager = new SwipeToDismissManager(mMedicationListView, R.string.undo_popup_text, 
					R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
			scrollView.addOnScrollListener(mMedicationSTDManager);
			//Retrieve a handler for adding new search terms to the database and updating existing 
			//search term records
			HandledDataSource dSourceSearchterm = new HandledDataSource(db, "zoekterm", "_id", 
					new String[]{"consult_id"}, new String[]{String.valueOf(mVisitId)});
			mSearchtermListView = (HandledDataListView)getView().findViewById(R.id.searchTermList);
			mSearchtermListView.handle(dSourceSearchterm, "_id", R.layout.list_entry_edittext, 
					new int[]{R.id.listEntryEditText}, new String[]{"text"}, null);
			mSearchtermsSTDManager = new SwipeToDismissManager(mSearchtermListView, R.string.undo_popup_text, 
					R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
			scrollView.addOnScrollListener(mSearchtermsSTDManager);
			//Retrieve a handler for scheduling the next visit
			mNextVisitScheduler = new VisitScheduler(
					getView().findViewById(R.id.scrollView), (MainActivity)getActivity(), mVisitId, 
					"vervolgafspraak_id", R.string.enter_next_date, R.string.change_next_date);
			
			//Retrieve a handler for obtaining the value of the notes field and updating it in the 
			//database
			HandledDataSource dSourceVisit = new HandledDataSource(db, "consult", "_id", null, null);
			// The cursor is only needed to give the notes view its first value, so it is closed as
			// soon as the view is bound.
			Cursor cursor = dSourceVisit.getRecord(mVisitId);
			ViewDataHandlerFactory.handle(getView().findViewById(R.id.notes), cursor, dSourceVisit, "notities", null, null);
			//Close the cursor 
			cursor.close();
			
			//Add listeners to the add buttons 
			getView().findViewById(R.id.addBehandelItem).setOnClickListener(this);
			getView().findViewById(R.id.addMedicationItem).setOnClickListener(this);
			getView().findViewById(R.id.addSearchTermItem).setOnClickListener(this);
			getView().findViewById(R.id.addDateForNextVisit).setOnClickListener(this);
			
			// An empty symptom list shows the "no symptoms" message instead of the check message.
			// The questions list below does the same.
			if (mSymptomListView.getChildCount() == 0) {
				getView().findViewById(R.id.checkMessageSymptoms).setVisibility(View.GONE);
				getView().findViewById(R.id.messageNoSymptoms).setVisibility(View.VISIBLE);
			}
			if (mQuestionListView.getChildCount() == 0) {
				getView().findViewById(R.id.checkMessageQuestions).setVisibility(View.GONE);
				getView().findViewById(R.id.messageNoQuestion).setVisibility(View.VISIBLE);
			}
			
			//Retrieve a handler for forcing the virtual keyboard to appear for the new entry
			mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// The superclass runs only after all list views, managers and the input manager exist.
			super.onActivityCreated(savedInstanceState);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// When the screen stops, empty rows of the editable lists are dropped. Symptoms and
		// questions are left as they are.
		for (HandledDataListView listView : new HandledDataListView[] {mTreatmentplanItemListView, 
				mMedicationListView, mSearchtermListView}) {
			listView.removeEmptyTextViewRecords();
		}
		
		// Deletions still waiting for undo are carried out here, so they are not lost when the
		// screen goes away.
		mBehandelItemSTDManager.removePending();
		mMedicationSTDManager.removePending();
		mSearchtermsSTDManager.removePending();
	}
	
	//
	//Listeners callbacks
	//
	/**
	 * Handles click events to the "Add entry" buttons for adding new rows to 
	 * the special tables and clicks on the button for calling the GP and shows 
	 * the picker dialog for selecting the date of the next consultation.   
	 * 
	 * @see OnClickListener#onClick(View)
	 * @see #onDateTimeSet(Long, int)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.addBehandelItem) {
			addNewListElement(mTreatmentplanItemListView);
		} else if (id == R.id.addMedicationItem) {
			addNewListElement(mMedicationListView);
		} else if (id == R.id.addSearchTermItem) {
			addNewListElement(mSearchtermListView);
		} else if (id == R.id.addDateForNextVisit) {
			//Display the user with date picker dialog asking him for the next consultation
			View view = getView();
			if (view != null) {
				// The date already shown is the picker's starting value.
				Long time = ((DateTimeFormatTextView)view.findViewById(R.id.dateSetDate)).getTimeInMillis();
				showDateOrTimePicker(true, time);
			}
		} else if (id == R.id.callGP) {
			//The call button is hidden and has no listener attached, so this never happens
			GPDatabaseHelper dbHelper = new GPDatabaseHelper(getActivity());
			Cursor gp = dbHelper.getGPForUser(AppLogic.getUserId(getActivity()));
			// Only the first GP row is used. The cursor is closed whether or not a row was found.
			if (gp.moveToFirst()) {
				String phone = gp.getString(gp.getColumnIndex("tel_algemeen"));
				PhoneDialer.callNumber(getActivity(), phone);
			}
			gp.close();
		}
	}
	
	/**
	 * askedForDate records which picker is open, so that onDateTimeSet knows whether the date or
	 * the time step has just ended.
	 */
	private void showDateOrTimePicker(boolean askForDate, Long time) {
		askedForDate = askForDate;
		Bundle bundle = new Bundle();
		bundle.putLong("nl.evvilio.android.integerpickerdialog.bundlekey.value", time);
		bundle.putInt("nl.evvilio.android.integerpickerdialog.bundlekey.viewid", R.id.dateSetDate);
		DialogFragment fragment;
		if (askForDate) {
			fragment = new DatePickerDialogFragment();
		} else {
			fragment = new TimePickerDialogFragment();
		}
		// The target fragment routes the picker's result back to onDateTimeSet here. Both pickers
		// share one dialog tag.
		fragment.setTargetFragment(this, 0);
		fragment.setArguments(bundle);
		fragment.show(getFragmentManager(), FRAGMENT_TAG_DIALOG);
	}
	
	/**
	 * Called by the date or time picker once the user has chosen a value. After a 
	 * date has been chosen the time picker is shown; after the time has been chosen 
	 * the {@code VisitScheduler} is asked to store the chosen moment.
	 *  
	 * @see VisitScheduler#setDateTime(Long)
	 */
	@Override
	public void onDateTimeSet(Long timeInMillis, int viewId) {
		// Step one: the chosen date seeds the time picker. Step two: the full moment is handed to
		// the scheduler.
		if (askedForDate) {
			showDateOrTimePicker(false, timeInMillis);
		} else {
			mNextVisitScheduler.setDateTime(timeInMillis);
		}
	}
	
	//
	//Helper methods
	//
	public void updateFields(HandledDataListView handler) {
		View view = getView();
		// The view may be gone or not yet hold the message views when a loader callback arrives;
		// then nothing is updated.
		if (view != null && view.findViewById(R.id.checkMessageSymptoms) != null) 
		{
			if (handler == mSymptomListView) {
				int resId = R.string.check_symptoms_message;
				// Zero rows switch the message to its "none" variant.
				if (handler.getCount() == 0) {
					resId = R.string.no_symptoms_message;
				}
				((TextView)getView().findViewById(R.id.checkMessageSymptoms)).setText(resId);
			} else if (handler == mQuestionListView) {
				int resId = R.string.check_questions_message;
				if (handler.getCount() == 0) {
					resId = R.string.no_questions_message;
				}
				((TextView)getView().findViewById(R.id.checkMessageQuestions)).setText(resId);
			}
		}
	}
	
	/**
	 * Implements the callback called as soon as you finished loading data loaded from 
	 * the database and updates the text message to the user.
	 * 
	 * @see DataChangedListener#onLoaderFinish(HandledDataListView)
	 */
	@Override
	public void onLoaderFinish(HandledDataListView handler) {
		updateFields(handler);
	}

	/**
	 * Implements the callback called when a change to the UI happens, ignoring 
	 * any UI change.
	 * 
	 * @see DataChangedListener#onFieldUpdate(HandledDataListView, View)
	 */
	@Override
	public void onFieldUpdate(HandledDataListView handler, View changedView) {}

	/**
	 * Implements the callback called when a new row has been added to the list view.
	 * Updates the message text description to the user.
	 * 
	 * @see DatabaseRecord
	 * @see DataChangedListener#onRowInsert(HandledDataListView, DatabaseRecord, View)
	 */
	@Override
	public void onRowInsert(HandledDataListView handler, DatabaseRecord record, View recordView) {
		updateFields(handler);
	}
	
	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_VISIT;
	}
	
	/**
	 * Adds a new row to the list passed as argument unless its last row is still 
	 * empty. Then it forces the virtual keyboard to appear by requesting the input 
	 * focus of the last row.
	 * 
	 * @param listView the list view where the new element should be added
	 */
	private void addNewListElement(HandledDataListView listView) {
		// An empty last row is reused, so repeated taps never stack empty rows.
		if (!listView.lastTextViewIsEmpty()) {
			listView.addEntry();
		}
		//Enable the edit text and forces the keyboard to appear
		listView.getLastChild().requestFocus();
		// SHOW_IMPLICIT asks for the keyboard without forcing it; the system may still decline.
		mInputMethodManager.showSoftInput(listView.getLastChild(), InputMethodManager.SHOW_IMPLICIT);
	}
}
