package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.VisitDatabaseHelper;
import nl.evvilio.android.thuisarts.database.table.Visit;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;

/**
 * The fragment {@code VisitFragment} constructs the fragment tab host with the tabs before,
 * during and after the visit, all three for the user's current (unsaved) visit. Saving the visit
 * stamps it, so it shows among the previous visits and the next visit starts empty.
 */
public class VisitFragment extends ActivityCallbackBaseFragment implements TabHost.OnTabChangeListener {
	/**
	 * These tags are also the visible tab labels and the values accepted by setCurrentTabByTag.
	 */
	public static final String TAG_TAB_BEFORE = "Voor";
	public static final String TAG_TAB_DURING = "Tijdens";
	public static final String TAG_TAB_AFTER = "Na";
	private FragmentTabHost mTabHost;
	private String mCurrentTab;
	/**
	 * The consult row the three tabs show; set in onCreate.
	 */
	private long mVisitId;

	/**
	 * @param tabTag one of the TAG_TAB_ values; "" or null shows the tab before the visit
	 */
	public static VisitFragment newInstance(long userId, String tabTag) {
		VisitFragment f = new VisitFragment();
		Bundle args = new Bundle();
		args.putLong(MainActivity.BUNDLEKEY_USER_ID, userId);
		args.putString(MainActivity.BUNDLEKEY_ACTIVE_TAB, (tabTag == null || tabTag.isEmpty()) ? TAG_TAB_BEFORE : tabTag);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args == null || !args.containsKey(MainActivity.BUNDLEKEY_USER_ID)) {
			throw new IllegalStateException("The fragment expects a user record identifier");
		}
		long userId = args.getLong(MainActivity.BUNDLEKEY_USER_ID);
		mCurrentTab = args.getString(MainActivity.BUNDLEKEY_ACTIVE_TAB);

		// Saved state keeps the visit and tab shown, so a restored fragment does not switch visits.
		if (savedInstanceState != null && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_VISIT_ID)) {
			mVisitId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_VISIT_ID);
			mCurrentTab = savedInstanceState.getString(MainActivity.BUNDLEKEY_ACTIVE_TAB, mCurrentTab);
		} else {
			mVisitId = getCurrentVisitId(getActivity().getApplicationContext(), userId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mTabHost = new FragmentTabHost(getActivity());
		// setup must come before any addTab call. Child fragments go into the tabsContainer view.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabsContainer);

		// Each tab gets the visit id in its own arguments.
		FavoritesTabFragment.setupTab(mTabHost, BeforeVisitFragment.class, new TextView(getActivity()), TAG_TAB_BEFORE, getVisitArguments());
		FavoritesTabFragment.setupTab(mTabHost, DuringVisitFragment.class, new TextView(getActivity()), TAG_TAB_DURING, getVisitArguments());
		FavoritesTabFragment.setupTab(mTabHost, AfterVisitFragment.class, new TextView(getActivity()), TAG_TAB_AFTER, getVisitArguments());

		mTabHost.setCurrentTabByTag(mCurrentTab);
		// Set after the first tab is chosen; onResume reports that one.
		mTabHost.setOnTabChangedListener(this);

		return mTabHost;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTabHost = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setActiveTab(mCurrentTab);
	}

	@Override
	public void onTabChanged(String tabId) {
		mCurrentTab = tabId;
		if (isResumed()) {
			((MainActivity) getActivity()).setActiveTab(tabId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(MainActivity.BUNDLEKEY_VISIT_ID, mVisitId);
		outState.putString(MainActivity.BUNDLEKEY_ACTIVE_TAB, mCurrentTab);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.save, menu);
	}

	/**
	 * Saving stamps the visit with the current time, so it appears among the previous visits. This
	 * screen leaves the back stack, so it is not shown again with the saved visit; the next time it
	 * opens, it gets a new empty visit.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			new VisitDatabaseHelper(getActivity().getApplicationContext()).setSaveTime(mVisitId, System.currentTimeMillis());
			getFragmentManager().popBackStackImmediate(MainActivity.FRAGMENT_TAG_VISIT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The newest visit of the user that has not been saved yet, created when there is none.
	 */
	private static long getCurrentVisitId(Context context, long userId) {
		HandledDataSource dSource = new HandledDataSource(DatabaseHelper.getInstance(context),
				Visit.TABLE, Visit.COLUMN_ID,
				new String[] {Visit.COLUMN_USERID}, new String[] {String.valueOf(userId)});

		Cursor c = dSource.getSQLiteDatabase().query(Visit.TABLE, new String[] {Visit.COLUMN_ID},
				Visit.COLUMN_USERID + " = ? AND " + Visit.COLUMN_DATE_SAVED + " IS NULL",
				new String[] {String.valueOf(userId)}, null, null, Visit.COLUMN_ID + " DESC", "1");
		if (!c.moveToFirst()) {
			c.close();
			// The new row gets the user id from the data source's filter.
			c = dSource.createNewRecord();
		}
		long visitId = c.getLong(c.getColumnIndex(Visit.COLUMN_ID));
		c.close();
		return visitId;
	}

	private Bundle getVisitArguments() {
		Bundle args = new Bundle();
		args.putLong(MainActivity.BUNDLEKEY_VISIT_ID, mVisitId);
		return args;
	}

	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_VISIT;
	}
}
