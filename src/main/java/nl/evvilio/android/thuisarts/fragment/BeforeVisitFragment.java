/*
 * Shows the preparation screen for one visit: a list of symptoms from table "klacht" and a list of
 * questions from table "vraag", both filtered on consult_id equal to the visit id, plus buttons to
 * add entries, pick the next visit's date and time, and call the GP. onCreate must find the visit
 * id in arguments or saved state, because onActivityCreated builds both data sources and the
 * VisitScheduler from it. Each list gets a SwipeToDismissManager that listens to the shared scroll
 * view, and onStop tidies both lists. Picking a time is a chain of two dialogs: the date result
 * opens a time dialog, whose result goes to the scheduler.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.GPDatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.PhoneDialer;
import nl.evvilio.android.thuisarts.util.VisitScheduler;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.SwipeToDismissManager;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.EventHandlerScrollView;
import nl.evvilio.android.thuisarts.views.pickerdialog.DatePickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.DateTimeDialogCallback;
import nl.evvilio.android.thuisarts.views.pickerdialog.TimePickerDialogFragment;

public class BeforeVisitFragment extends ActivityCallbackBaseFragment
		implements View.OnClickListener, DateTimeDialogCallback
{
	private HandledDataListView mQuestionsListView;
	private HandledDataListView mSymptomsListView;
	private SwipeToDismissManager mSymptomsSTDmanager;
	private SwipeToDismissManager mQuestionsSTDmanager;
	/**
	 * Boxed so that null can mean "no id given"; onCreate throws if it is still null at its end.
	 */
	private Long mVisitId;
	private VisitScheduler mVisitScheduler;


	public static BeforeVisitFragment newInstance(long visitId)
	{
		BeforeVisitFragment fragment = new BeforeVisitFragment();
		Bundle args = new Bundle();
		args.putLong(MainActivity.BUNDLEKEY_VISIT_ID, visitId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(MainActivity.BUNDLEKEY_VISIT_ID))
			{
				mVisitId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
			}
		}
		// Arguments are read after saved state, so when both hold the key the argument value wins.
		if ( getArguments() != null )
		{
			Bundle bundle = getArguments();
			if (bundle.containsKey(MainActivity.BUNDLEKEY_VISIT_ID))
			{
				mVisitId = bundle.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
			}
		}

		// Fails early, because the list queries and the scheduler below all depend on this id.
		if ( mVisitId == null )
		{
			throw new IllegalStateException("The fragment expects a visit record identifier");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Unboxes mVisitId, which onCreate has already checked is not null.
		outState.putLong(MainActivity.BUNDLEKEY_VISIT_ID, mVisitId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.visit_before_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		View view = getView();
		if (view != null)
		{
			// The same scroll view feeds scroll events to both swipe managers below.
			EventHandlerScrollView scrollView = (EventHandlerScrollView) view.findViewById(R.id.scrollView);

			// Set up the DataSource and add it to the list view
			HandledDataSource dSourceSymptom = new HandledDataSource(db, "klacht", "_id", new String[]{"consult_id"}, new String[]{String.valueOf(mVisitId)});

			// Obtain handles to UI objects
			mSymptomsListView = (HandledDataListView) getView().findViewById(R.id.symptomList);

			// The data objects can be deleted through a swipe gesture
			mSymptomsListView.handle(dSourceSymptom, "_id", R.layout.list_entry_edittext, new int[]{R.id.listEntryEditText}, new String[]{"text"}, null);

			// Tie the list view to the undo popup. This component hides and
			// shows a pop-up from the bottom of the screen.
			mSymptomsSTDmanager = new SwipeToDismissManager(mSymptomsListView, R.string.undo_popup_text, R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
			scrollView.addOnScrollListener(mSymptomsSTDmanager);


			// Same set-up as the symptoms list, for the questions table and with the same
			// consult_id filter.
			HandledDataSource dSourceQuestion = new HandledDataSource(db, "vraag", "_id", new String[]{"consult_id"}, new String[]{String.valueOf(mVisitId)});
			mQuestionsListView = (HandledDataListView) getView().findViewById(R.id.questionsList);
			mQuestionsListView.handle(dSourceQuestion, "_id", R.layout.list_entry_edittext, new int[]{R.id.listEntryEditText}, new String[]{"text"}, null);
			mQuestionsSTDmanager = new SwipeToDismissManager(mQuestionsListView, R.string.undo_popup_text, R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
			scrollView.addOnScrollListener(mQuestionsSTDmanager);

			// Set the click listener
			getView().findViewById(R.id.addSymptom).setOnClickListener(this);
			getView().findViewById(R.id.addQuestion).setOnClickListener(this);
			getView().findViewById(R.id.addDateForNextVisit).setOnClickListener(this);
			getView().findViewById(R.id.callGP).setOnClickListener(this);

			// The scheduler receives the visit id and the column name "afspraak_id"; onDateTimeSet
			// hands it the final picked time.
			mVisitScheduler = new VisitScheduler(getView().findViewById(R.id.scrollView), (MainActivity)getActivity(), mVisitId, "afspraak_id", R.string.enter_date, R.string.change_date);

			// Hide the call button if the device is not a phone.
			if ( !AppLogic.deviceIsPhone(getActivity()) )
			{
				getView().findViewById(R.id.callGP).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Remove empty elements
		HandledDataListView[] lists = {mSymptomsListView, mQuestionsListView};
		for ( HandledDataListView listView : lists )
		{
			listView.removeEmptyTextViewRecords();
		}

		// Commit pending removals
		mSymptomsSTDmanager.removePending();
		mQuestionsSTDmanager.removePending();
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by view id; nothing happens when the fragment has no view.
		int id = v.getId();
		View view = getView();
		if ( view != null )
		{
			if ( id == R.id.addSymptom )
			{
				addNewListElement(mSymptomsListView);
			}
			else if ( id == R.id.addQuestion )
			{
				addNewListElement(mQuestionsListView);
			}
			else if ( id == R.id.addDateForNextVisit )
			{
				// Starts the date-then-time chain from the time currently shown in dateSetDate.
				Long time = ((DateTimeFormatTextView) view.findViewById(R.id.dateSetDate)).getTimeInMillis();
				showDateOrTimePicker(true, time);
			}
			else if ( id == R.id.callGP )
			{
				GPDatabaseHelper dbHelper = new GPDatabaseHelper(getActivity());
				// Only the first GP row for the current user is used; with no row no call is made,
				// and the cursor is closed in both cases.
				Cursor gp = dbHelper.getGPForUser(AppLogic.getUserId(getActivity()));
				if (gp.moveToFirst())
				{
					String phoneNumber = gp.getString(gp.getColumnIndex("tel_algemeen"));
					PhoneDialer.callNumber(getActivity(), phoneNumber);
				}
				gp.close();
			}
		}
	}

	private void addNewListElement(HandledDataListView listView)
	{
		// A row is added only when the last one already has text, so repeated taps reuse one empty
		// row instead of stacking blanks; focus then goes to the last row.
		if (!listView.lastTextViewIsEmpty())
		{
			listView.addEntry();
		}
		listView.getLastChild().requestFocus();

		// Show the keyboard so the user can start entering text
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard as a result of the user's own tap on an add button.
		imm.showSoftInput(listView.getLastChild(), InputMethodManager.SHOW_IMPLICIT);
	}

	//region Date and time
	private static final String FRAGMENT_TAG_DIALOG = "dialog_tag";
	/**
	 * Records which dialog is open, so onDateTimeSet can tell a picked date from the final picked
	 * time.
	 */
	private boolean askedForDate;

	private void showDateOrTimePicker(boolean askForDate, Long time)
	{
		askedForDate = askForDate;
		Bundle bundle = new Bundle();
		// The dialog gets its start value and the id of the view it reports for; onDateTimeSet
		// receives that id back.
		bundle.putLong("nl.evvilio.android.integerpickerdialog.bundlekey.value", time);
		bundle.putInt("nl.evvilio.android.integerpickerdialog.bundlekey.viewid", R.id.dateSetDate);
		DialogFragment dialog;
		if ( askForDate )
		{
			dialog = new DatePickerDialogFragment();
		}
		else
		{
			dialog = new TimePickerDialogFragment();
		}
		// This fragment is the dialog's target with request code 0; both dialog kinds share one
		// fragment tag.
		dialog.setTargetFragment(this, 0);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), FRAGMENT_TAG_DIALOG);
	}

	@Override
	public void onDateTimeSet(Long timeInMillis, int viewId)
	{
		// Example: a date is picked while askedForDate is true, so the time picker opens with that
		// value and sets askedForDate to false; the next result is the time, which goes to the
		// scheduler.
		if (askedForDate)
		{
			showDateOrTimePicker(false, timeInMillis);
		}
		else
		{
			mVisitScheduler.setDateTime(timeInMillis);
		}
	}
	//endregion

	@Override
	protected String getFragmentTag()
	{
		return MainActivity.FRAGMENT_TAG_VISIT;
	}
}
