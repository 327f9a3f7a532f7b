/*
 * Lists the current user's past visits from the visit database, labelling each row with its
 * appointment time or, when that is zero, its save time. Tapping a row passes its row id to
 * MainActivity; swiping a row away opens a confirmation dialog that deletes the visit by its _id
 * and requeries the list. onActivityCreated sets the user id, helper and adapter that getVisits,
 * the dialog and onDestroyView all rely on.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

import java.util.Formatter;
import java.util.Locale;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.VisitDatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;

public class PreviousVisitsFragment extends ActivityCallbackBaseFragment implements AdapterView.OnItemClickListener {


    private SimpleCursorAdapter mAdapter;
    private VisitDatabaseHelper mDbHelper;
    /**
     * User whose visits are listed; read in onActivityCreated and passed to every query.
     */
    private long mUserId;


    public static PreviousVisitsFragment newInstance() {
        return new PreviousVisitsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.previousvisits_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before getVisits runs below, since the query filters on it.
        mUserId = AppLogic.getUserId(getActivity());
        View view = getView();

        if (view != null) {

            ListView listView = (ListView) view.findViewById(R.id.listView);



            // Created before the adapter because the adapter's initial cursor comes from
            // getVisits, which queries through this helper.
            mDbHelper = new VisitDatabaseHelper(getActivity().getApplicationContext());

            // Only the "datetime" column is bound to the row's text view; the binder below
            // replaces its default text with a formatted, prefixed date.
            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_entry_textview,
                    getVisits(),
                    new String[] {"datetime"}, new int[] {R.id.textView}, 0);
            final String listPrefixAppointment = getActivity().getString(R.string.previous_visits_list_prefix_appointment);
            final String listPrefixSave = getActivity().getString(R.string.previous_visits_list_prefix_save);

            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                /*
                columnIndex
                    0 - _id
                    1 - datetime_save
                    2 - datetime
                 */
                    if (columnIndex == 2) {

                        // Column 2 is the appointment time; a stored 0 means there is none, so the
                        // row falls back to the save time in column 1.
                        Long visitDate = cursor.getLong(2);
                        String prefix = listPrefixAppointment;
                        if (visitDate == 0) {
                            visitDate = cursor.getLong(1);
                            // Example: datetime 0 and a non-zero datetime_save give the save
                            // prefix followed by the formatted save time.
                            prefix = listPrefixSave;
                        }


                        TextView textView = ((TextView) view);
                        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR;
                        Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
                        // Passing the same value as start and end makes formatDateRange print a
                        // single moment with weekday, date, year and time; a null time zone means
                        // the device's default zone.
                        Formatter dateRange = DateUtils.formatDateRange(getActivity(), formatter, visitDate,
                                visitDate, flags, null);

                        textView.setText(prefix + " " + dateRange.toString());
                        // True tells the adapter this view is already set; the false below lets
                        // default binding handle any other column.
                        return true;

                    }

                    return false;
                }
            });

            //swipe-to-dismiss handling for the list
            SwipeDismissAdapter swipeDismissAdapter = new SwipeDismissAdapter(mAdapter, new MyDismissItemCallback());
            // The swipe adapter is given the list so it can track swipe gestures on its rows.
            swipeDismissAdapter.setAbsListView(listView);
            listView.setAdapter(swipeDismissAdapter);


            listView.setOnItemClickListener(this);
            listView.setDivider(null);
            listView.setDividerHeight(0);


        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor goes with its view; onActivityCreated queries a new one for the next.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks can arrive after the fragment has left its activity, when the cast and call would
        // have nothing to act on.
        if (isAdded() && !isDetached())
            ((MainActivity) getActivity()).showPastVisitInfo(id);
    }

    @Override
    protected String getFragmentTag() {
        return MainActivity.FRAGMENT_TAG_PREVIOUS_VISITS;
    }

    private Cursor getVisits() {
        return mDbHelper.getPastVisits(mUserId);
    }

    private class MyDismissItemCallback implements OnDismissCallback {

        //would only have one item swiped away anyway...
        @Override
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
            showAlertDialog(reverseSortedPositions[0]);
        }

    }

    /**
     * The position is the row's index in the adapter's cursor at the time of the swipe.
     */
    private void showAlertDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_delete_visit_title);
        builder.setMessage(R.string.confirm_delete_visit_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Column 0 is _id. The row is found by position in the current cursor, so this
                // must run before that cursor is replaced below.
                mAdapter.getCursor().moveToPosition(position);
                long visitId = mAdapter.getCursor().getLong(0);
                mDbHelper.deletePastVisit(visitId);
                // changeCursor swaps in a fresh query and closes the old cursor, so the deleted
                // visit disappears from the list.
                mAdapter.changeCursor(getVisits());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();

    }

}
