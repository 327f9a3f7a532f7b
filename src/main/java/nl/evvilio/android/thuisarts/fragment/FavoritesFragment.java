package nl.evvilio.android.thuisarts.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter.DeleteItemCallback;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.FavoritesAndRecentsDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * The {@code FavoritesFragment} fragment displays the topics marked as favorites.
 */
public class FavoritesFragment extends Fragment implements OnItemClickListener {
	private ContextualUndoAdapter mContextualUndoAdapter;
	private FavoritesAndRecentsDatabaseHelper mDbHelper;
	private SimpleCursorAdapter mAdapter;
	
	public static FavoritesFragment newInstance() {
		return new FavoritesFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.favorieten_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		if (view != null) {
			ListView listView = (ListView)view.findViewById(R.id.listView);
			
			mDbHelper = new FavoritesAndRecentsDatabaseHelper(getActivity().getApplicationContext());
			// The list shows each favorite's "situation_title". The click handlers read
			// "situatie_id" from the same cursor.
			mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_entry_textview, mDbHelper.getUserFavorites(), 
					new String[]{"situation_title"}, new int[]{R.id.textView}, 0);
			
			// The undo wrapper sits between the list and the cursor adapter. It needs the list
			// view before it is set as the list's adapter.
			mContextualUndoAdapter = new ContextualUndoAdapter(mAdapter, R.layout.undo_popup, R.id.undo_popup_button, 
					new MyDeleteItemCallback());
			mContextualUndoAdapter.setAbsListView(listView);
			listView.setAdapter(mContextualUndoAdapter);
			// The swipe hint is shown only when there is at least one favorite.
			if (mAdapter.getCount() > 0) {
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
		// A swipe deletion still waiting for undo is carried out when the fragment stops.
		mContextualUndoAdapter.removePendingItem();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list's cursor goes with its view; onActivityCreated queries a new one for the next.
		mAdapter.changeCursor(null);
	}

	/**
	 * Responds to a user tapping in one of the list view cells corresponding to a single topic, 
	 * by retrieving the identifier of the situation from the adapter's cursor and showing 
	 * it in the situation web view.
	 * <p>
	 * To correctly retrieve the identifier of the situation, you actually move the cursor 
	 * to the indicated position in the list view, and then use the 'getColumnIndex' method to 
	 * retrieve the index to pass to the 'getLong' method to pick the identifier.
	 * 
	 * @see ListView#setOnItemClickListener(AdapterView.OnItemClickListener)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getActivity is cast to MainActivity, so clicks are ignored unless the fragment is
		// attached.
		if (isAdded() && !isDetached()) {
			// The list position is used directly as the cursor position, which holds because the
			// adapter maps rows one to one.
			mAdapter.getCursor().moveToPosition(position);
			int columnIndex = mAdapter.getCursor().getColumnIndex("situatie_id");
			long situationId = mAdapter.getCursor().getLong(columnIndex);
			((MainActivity)getActivity()).showSituationWebView(situationId);
		}
	}
	
	private class MyDeleteItemCallback implements DeleteItemCallback {
		@Override
		public void deleteItem(int position) {
			// The favorite is unmarked in the database, then a fresh cursor replaces the old one;
			// changeCursor closes the old cursor.
			mAdapter.getCursor().moveToPosition(position);
			int columnIndex = mAdapter.getCursor().getColumnIndex("situatie_id");
			long situationId = mAdapter.getCursor().getLong(columnIndex);
			mDbHelper.setFavorite(situationId, false);
			mAdapter.changeCursor(mDbHelper.getUserFavorites());
			if (mAdapter.getCount() == 0) {
				getView().findViewById(R.id.swipeInfoMessage).setVisibility(View.GONE);
			}
		}
	}
	
}
