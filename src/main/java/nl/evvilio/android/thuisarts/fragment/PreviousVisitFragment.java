/*
 * Shows one past visit read-only: five lists loaded from database tables filtered on consult_id
 * equal to the visit identifier, plus appointment time and notes read through VisitDatabaseHelper.
 * onCreate resolves the visit identifier and enables the options menu; onActivityCreated binds all
 * lists and fields once the view exists. Tapping a search-term entry opens search results through
 * MainActivity, and the delete action asks for confirmation, deletes the visit and pops this
 * fragment off the back stack.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.VisitDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingDetectorList;
import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingListener;

/**
 * Represents a fragment to view a visit that happened in the past.
 *
 */
public class PreviousVisitFragment extends ActivityCallbackBaseFragment {

	/**
	 * Boxed so onCreate can tell a missing identifier from a real one; used as the consult_id
	 * filter and to load and delete the visit.
	 */
	private Long mVisitId;

	public static PreviousVisitFragment newInstance(long visitId) {
		PreviousVisitFragment f = new PreviousVisitFragment();

		// Save args
		Bundle args = new Bundle();
		args.putLong(MainActivity.BUNDLEKEY_VISIT_ID, visitId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore instance state
		if (savedInstanceState != null)
			if (savedInstanceState.containsKey(MainActivity.BUNDLEKEY_VISIT_ID))
				mVisitId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_VISIT_ID);

		// Or get arguments
		if (getArguments() != null) {
			// Read after the saved state, so an argument identifier replaces a restored one.
			Bundle args = getArguments();
			if (args.containsKey(MainActivity.BUNDLEKEY_VISIT_ID))
				mVisitId = args.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
		}

		if (mVisitId == null)
			throw new IllegalStateException("The fragment expects a visit record identifier");

		// Without this, onCreateOptionsMenu is not called and the delete action does not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.previousvisit_fragment, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.delete, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());

		// Bullet list of the patient's symptoms
		View view = getView();
		if (view != null) {
			// Each list source selects the rows of one table whose consult_id equals this visit's
			// identifier, keyed on _id, and binds the text column to listEntryTextView.
			HandledDataSource dSourceSymptom = new HandledDataSource(db, "klacht", "_id",
					new String[] { "consult_id" }, new String[] { String.valueOf(mVisitId) });

			HandledDataListView symptomsListView = (HandledDataListView) view.findViewById(R.id.symptomList);
			symptomsListView.handle(dSourceSymptom, "_id", R.layout.list_entry_bullet_textview,
					new int[] { R.id.listEntryTextView }, new String[] { "text" }, null);

			// A child count of zero right after handle() means the visit has no rows here, so a
			// placeholder message is shown; the medication and search-term lists below work the
			// other way and reveal their header only when they have entries.
			if (symptomsListView.getChildCount() == 0)
				getView().findViewById(R.id.symptomsListMessage).setVisibility(View.VISIBLE);

			// Bullet list of the user's questions
			HandledDataSource dSourceQuestion = new HandledDataSource(db, "vraag", "_id",
					new String[] { "consult_id" }, new String[] { String.valueOf(mVisitId) });

			HandledDataListView questionListView = (HandledDataListView) view.findViewById(R.id.questionsList);
			questionListView.handle(dSourceQuestion, "_id", R.layout.list_entry_bullet_textview,
					new int[] { R.id.listEntryTextView }, new String[] { "text" }, null);

			if (questionListView.getChildCount() == 0)
				getView().findViewById(R.id.questionsListMessage).setVisibility(View.VISIBLE);

			// Bullet list of the plan for the patient
			HandledDataSource dSourceBehandelItem = new HandledDataSource(db, "behandelplanitem",
					"_id", new String[] { "consult_id" }, new String[] { String.valueOf(mVisitId) });

			HandledDataListView treatmentplanItemListView = (HandledDataListView) view
					.findViewById(R.id.behandelItemList);
			treatmentplanItemListView.handle(dSourceBehandelItem, "_id", R.layout.list_entry_bullet_textview,
					new int[] { R.id.listEntryTextView }, new String[] { "text" }, null);

			if (treatmentplanItemListView.getChildCount() == 0)
				getView().findViewById(R.id.treatmentPlanListMessage).setVisibility(View.VISIBLE);

			// Bullet list of prescribed medication
			HandledDataSource dSourceMedication = new HandledDataSource(db, "medicatie", "_id",
					new String[] { "consult_id" }, new String[] { String.valueOf(mVisitId) });

			HandledDataListView medicationListView = (HandledDataListView) view.findViewById(R.id.medicationList);
			medicationListView.handle(dSourceMedication, "_id", R.layout.list_entry_bullet_textview,
					new int[] { R.id.listEntryTextView }, new String[] { "text" }, null);
			
			if (medicationListView.getChildCount() > 0)
				getView().findViewById(R.id.medicationHeader).setVisibility(View.VISIBLE);

			// List of search terms
			HandledDataSource dSourceSearchterm = new HandledDataSource(db, "zoekterm", "_id",
					new String[] { "consult_id" }, new String[] { String.valueOf(mVisitId) });

			HandledDataListView searchtermListView = (HandledDataListView) view.findViewById(R.id.searchTermList);
			// Uses a row layout with a trailing drawable and, unlike the other lists, gets a touch
			// listener so each entry can be tapped.
			searchtermListView.handle(dSourceSearchterm, "_id", R.layout.list_entry_textview_nextdrawable,
					new int[] { R.id.listEntryTextView }, new String[] { "text" }, null);

			searchtermListView.setOnTouchListener(
					new ClickSwipeFlingDetectorList(getActivity(), new MyClickSwipeFlingListener()));

			if (searchtermListView.getChildCount() > 0)
				getView().findViewById(R.id.searchThuisartsHeader).setVisibility(View.VISIBLE);
			

			// Show date, time and notes
			VisitDatabaseHelper visitDbHelper = new VisitDatabaseHelper(getActivity().getApplicationContext());
			// Columns are read by position, index 2 as the appointment time and index 3 as notes,
			// so this depends on the column order getVisit returns.
			Cursor visit = visitDbHelper.getVisit(mVisitId);

			if (visit.moveToFirst()) {
				long dateTimeAppointment = visit.getLong(2);

				// A time of 0 or less counts as no appointment time and keeps the time header
				// hidden.
				if (dateTimeAppointment > 0) {

					view.findViewById(R.id.visitHeaderTime).setVisibility(View.VISIBLE);

					((DateTimeFormatTextView) view.findViewById(R.id.visitHeaderTime)).setTime(dateTimeAppointment);
				}

				String notes = visit.getString(3);
				// Null notes keep the notes header hidden, while an empty string still shows it.
				if (notes != null) {
					getView().findViewById(R.id.notesHeader).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.notes)).setText(notes);
				}
			}
			// The cursor is needed only for these two fields, so it is closed right after reading
			// them.
			visit.close();

			super.onActivityCreated(savedInstanceState);
		}
	}

	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_PREVIOUS_VISIT;
	}

	/**
	 * For catching clicks on dynamic lists
	 *
	 */
	private class MyClickSwipeFlingListener extends ClickSwipeFlingListener {

		@Override
		public void onClick(View v) {
			// The tapped row's text is the search term itself and is passed unchanged; the cast
			// requires the host activity to be a MainActivity.
			String searchString = ((TextView) v.findViewById(R.id.listEntryTextView)).getText().toString();
			((MainActivity) getActivity()).showSearchResultsFragment(searchString);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than delete return false so the activity or other fragments can still handle
		// them.
		boolean functionHandled = true;

		switch (item.getItemId()) {
		case R.id.action_delete:
			showAlertDialogDelete();
			break;

		default:
			functionHandled = false;
			break;
		}

		return functionHandled;
	}

	private void showAlertDialogDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.confirm_delete_visit_title);
		builder.setMessage(R.string.confirm_delete_visit_message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				VisitDatabaseHelper dbHelper = new VisitDatabaseHelper(getActivity().getApplicationContext());
				// After the deletion the back stack is popped so the user does not stay on a
				// screen for a visit that no longer exists.
				dbHelper.deletePastVisit(mVisitId);

				// Remove this fragment from the back stack
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled, do nothing
				dialog.dismiss();
			}
		});

		builder.create();
		builder.show();
	}

}
