package nl.evvilio.android.thuisarts.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.FavoritesAndRecentsDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * Shows the user's recently viewed situations. Swiping one removes it from recents after an undo
 * popup.
 */
public class RecentlyVisitedFragment extends Fragment implements AdapterView.OnItemClickListener {

    private SimpleCursorAdapter mAdapter;
    private FavoritesAndRecentsDatabaseHelper mDbHelper;
    private ContextualUndoAdapter mContextualUndoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recentbekeken_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        if (view != null) {

            ListView listView = (ListView) view.findViewById(R.id.listView);

            mDbHelper = new FavoritesAndRecentsDatabaseHelper(getActivity().getApplicationContext());

            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_entry_textview,
                    mDbHelper.getUserRecents(),
                    new String[] {"situation_title"}, new int[] {R.id.textView}, 0);

            //swipe-to-delete with an undo popup

            mContextualUndoAdapter = new ContextualUndoAdapter(mAdapter, R.layout.undo_popup, R.id.undo_popup_button, new MyDeleteItemCallback());
            mContextualUndoAdapter.setAbsListView(listView);
            // The undo wrapper, not mAdapter, is set on the list so that swipes and the undo popup
            // are handled.
            listView.setAdapter(mContextualUndoAdapter);

            //Add hint to the screen
            //only on non-empty list
            if (mAdapter.getCount() > 0) {
                // The hint is shown only when there is at least one row; deleteItem hides it again
                // when the last row is swiped away.
                view.findViewById(R.id.swipeInfoMessage).setVisibility(View.VISIBLE);
            }

            listView.setOnItemClickListener(this);
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Settles any swipe still waiting for undo before the screen stops, so it is not left
        // pending.
        mContextualUndoAdapter.removePendingItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor goes with its view; onActivityCreated queries a new one for the next.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //might be that this is called after the fragment is detached from the activity.
        //in that instance we don't have to handle the click
        if (isAdded() && !isDetached()) {
            mAdapter.getCursor().moveToPosition(position);
            // The row is found by cursor position. The situation id comes from the "situatie_id"
            // column, not from the row id.
            int columnIndex = mAdapter.getCursor().getColumnIndex("situatie_id");
            long situationId = mAdapter.getCursor().getLong(columnIndex);
            ((MainActivity) getActivity()).showSituationWebView(situationId);
        }
    }

    private class MyDeleteItemCallback implements ContextualUndoAdapter.DeleteItemCallback {

        @Override
        public void deleteItem(int position) {
            mAdapter.getCursor().moveToPosition(position);
            int columnIndex = mAdapter.getCursor().getColumnIndex("situatie_id");
            long situationId = mAdapter.getCursor().getLong(columnIndex);
            // Unmarks the situation as recent rather than deleting it, then re-queries so the row
            // disappears.
            mDbHelper.setRecent(situationId, false);
            mAdapter.changeCursor(mDbHelper.getUserRecents());
            if (mAdapter.getCount() == 0) {
                getView().findViewById(R.id.swipeInfoMessage).setVisibility(View.GONE);
            }
        }

    }


}
