/*
 * Builds a tab host with two tabs, favorites and recently viewed, whose pages are fragments
 * managed by the child fragment manager. onCreateView first works out the active tab from saved
 * state or arguments, then creates the host, adds both tabs through setupTab (which builds each
 * label view with createTabView) and selects the active tab by its tag.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * The fragment {@code FavoritesTabFragment} constructs the fragment tab host 
 * displaying the "Favorieten" tab and the tab "Recent bekeken".
 */
public class FavoritesTabFragment extends ActivityCallbackBaseFragment {
	/**
	 * These tags double as the label text of each tab, because setupTab passes the tag to
	 * createTabView.
	 */
	public static final String TAG_TAB_FAVORITES = "Favorieten";
    public static final String TAG_TAB_RECENT = "Recent bekeken";
    private FragmentTabHost mTabHost;
	private String mCurrentTab;
    
    /**
     * A null tab stores no arguments, so onCreateView throws unless the saved state holds a tab
     * key.
     */
    public static FavoritesTabFragment newInstance(String currentTab) {
    	FavoritesTabFragment f = new FavoritesTabFragment();
    	if (currentTab != null ) {
    		Bundle args = new Bundle();
    		args.putString(MainActivity.BUNDLEKEY_ACTIVE_TAB, currentTab);
    		f.setArguments(args);
    	}
    	
    	return f;
    }
    
    public static FavoritesTabFragment newInstance() {
    	return newInstance(TAG_TAB_FAVORITES);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		//Get the tab from the instance state for orientation changes and from the bundle 
		//for all others cases
		if (savedInstanceState != null && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_ACTIVE_TAB)) {
			mCurrentTab = savedInstanceState.getString(MainActivity.BUNDLEKEY_ACTIVE_TAB);
		}
		// Arguments are read after the saved state, so when both hold the key the argument value
		// wins.
		if (getArguments() != null && getArguments().containsKey(MainActivity.BUNDLEKEY_ACTIVE_TAB)) {
			mCurrentTab = getArguments().getString(MainActivity.BUNDLEKEY_ACTIVE_TAB);
		}
		if (mCurrentTab == null) {
			throw new IllegalStateException("The fragment expects the active tab identifier passed in a Bundle.");
		}
		
		// The tab host is built for every new view, also with saved state: the restored tab
		// fragments need its tabsContainer.
		    mTabHost = new FragmentTabHost(getActivity());
		    mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabsContainer);
		    
		    setupTab(mTabHost, FavoritesFragment.class, new TextView(getActivity()), TAG_TAB_FAVORITES, null);
		    setupTab(mTabHost, RecentlyVisitedFragment.class, new TextView(getActivity()), TAG_TAB_RECENT, null);
		    
		    // The tag must be one of the two passed to setupTab above, for example TAG_TAB_RECENT
		    // selects the RecentlyVisitedFragment tab.
		    mTabHost.setCurrentTabByTag(mCurrentTab);
		
		return mTabHost;
	}
	
	static void setupTab(FragmentTabHost tabHost, final Class<?> fragmentClass, final View view, final String tab, Bundle bundle) {
        View tabview = createTabView(tabHost.getContext(), tab);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {return view;}
        });
        // The bundle is handed to the tab's fragment class as its arguments; both calls here pass
        // null.
        tabHost.addTab(tabSpec, fragmentClass, bundle);
    }
    
    private static View createTabView(Context context, String text) {
        View view = View.inflate(context, R.layout.tabs_background, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    @Override
	protected String getFragmentTag() {
		// Gives the tag under which MainActivity knows this fragment.
		return MainActivity.FRAGMENT_TAG_MY_FAVORITES;
	}
}
