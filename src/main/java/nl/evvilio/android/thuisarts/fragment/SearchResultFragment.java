package nl.evvilio.android.thuisarts.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.List;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.search.SearchManager;
import nl.evvilio.android.thuisarts.search.SearchResult;

/**
 * A fragment containing a list of search results for a given search string.
 *
 * Further remote results are loaded automatically when scrolling to the bottom of the list
 * once a remote search has been done, or by pressing the 'search button' present in the
 * footer of the list.
 *
 * If no internet is present, requesting more results will show the 'no internet connection'
 * message and wait until a connection is available.
 *
 * If the user presses a search result, they will be shown the situation/subject for that result.
 */
public class SearchResultFragment extends ConnectivityAwareFragment implements
        SearchManager.OnSearchFinishedListener, View.OnClickListener, AbsListView.OnScrollListener {

    public static final String BUNDLE_KEY_SEARCH_STRING = "search_string";

    private SearchResultAdapter mAdapter;
    private SearchManager mSearchManager;
    private String mSearchString;
    //enables auto-loading of the next page once a remote search has been done.
    private boolean mRemoteAutoLoad = false;

    private View mFooterView;
    //the list section for the message
    private View mMessageSection;
    //the contents of the message section
    private TextView mMessageTextView;
    //flipper which holds the progress spinner and searchButton. Used during performing search or
    //for switching them out.
    private ViewSwitcher mProgressViewSwitcher;
    //flipper which swaps the footer contents for a footer message.
    private ViewSwitcher mMessageViewSwitcher;

    //item count when the pending load started, used by onScroll to detect new results
    private int mPreviousAdapterCount = 0;
    //indicates that a load has been triggered by onScroll and no new results arrived yet
    private boolean mIsLoading = false;
    //indicates that a remote search was requested without a connection. In the footer
    //a message indicating this is displayed.
    private boolean mWaitingForConnection = false;

    /**
     * Creates a new instance of the fragment and returns it.
     * @param searchString the query by which the search should be made.
     * @return a new Instance of the fragment.
     */
    public static SearchResultFragment newInstance(String searchString) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SEARCH_STRING, searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //restore the search string from the saved state, if present
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_SEARCH_STRING)) {
            // Saved state is read first, but arguments are read afterwards and win when both hold
            // the key.
            mSearchString = savedInstanceState.getString(BUNDLE_KEY_SEARCH_STRING);
        }
        //Get the search query from the arguments.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_SEARCH_STRING))
            mSearchString = getArguments().getString(BUNDLE_KEY_SEARCH_STRING);

        // Also thrown when the argument was stored as null, since getString then returns null.
        if (mSearchString == null) {
            throw new IllegalStateException("Bundle did not contain a key with key '"
                    + BUNDLE_KEY_SEARCH_STRING + "'.");
        }
    }

    /**
     * Saves the search query.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the query so onCreate can restore it when no arguments are present.
        outState.putString(BUNDLE_KEY_SEARCH_STRING, mSearchString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.searchresult_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            mMessageSection = view.findViewById(R.id.messageSection);
            mMessageTextView = (TextView) view.findViewById(R.id.messageTextView);
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);

            mFooterView = View.inflate(getActivity(), R.layout.searchresults_footer, null);
            // The footer is added before setAdapter, as older ListView versions require. False
            // makes it unselectable.
            listView.addFooterView(mFooterView, null, false);

            //set title to search query
            titleTextView.setText(getActivity().getString(R.string.search_results_title) + " '" + mSearchString + "'");

            View searchButton = mFooterView.findViewById(R.id.searchButton);
            searchButton.setOnClickListener(this);

            mProgressViewSwitcher = (ViewSwitcher) mFooterView.findViewById(R.id.progressViewSwitcher);
            mMessageViewSwitcher = (ViewSwitcher) mFooterView.findViewById(R.id.messageViewSwitcher);

            listView.setOnItemClickListener(new MyItemClickListener());
            mAdapter = new SearchResultAdapter(getActivity().getApplicationContext());
            listView.setAdapter(mAdapter);
            listView.setOnScrollListener(this);

            //when the view is recreated for an existing fragment instance, the search
            //has already been done
            if (mSearchManager == null) {

                // The manager survives recreation of the view for the same instance, so the search
                // starts only once per fragment.
                mSearchManager = new SearchManager(getActivity().getApplicationContext(), mSearchString, this);
                // showNext flips between the switcher's two children, so the number of calls
                // decides which one shows. This flip happens before the search starts.
                mProgressViewSwitcher.showNext();
                mSearchManager.startSearch();
            } else {
                //set the adapter from the results already held by the searchManager.
                searchFinished(mSearchManager.getSearchResults());
                // The held results are replayed into the new views first. This flip then follows
                // whatever searchFinished switched.
                mProgressViewSwitcher.showNext();
            }

        }
    }

    /**
     * Gets called when the SearchManager is finished. Shows a message when there are no results.
     * If a remote search has been done, it enables auto-loading of further remote results;
     * otherwise it switches the footer to the search button. If the last remote result has been
     * fetched, it will show a message telling the user the search is finished.
     * @param searchResults the results found so far
     */
    @Override
    public void searchFinished(List<SearchResult> searchResults) {
        // Results can arrive after the fragment was detached, and are then dropped.
        if (isAdded() && !isDetached()) {
            if (searchResults.size() == 0) {
                mMessageSection.setVisibility(View.VISIBLE);
                mMessageTextView.setText(getActivity().getString(R.string.no_search_results_message) + " '" + mSearchString + "'");
            } else //hides the mMessageSection by default, after an orientation change
                mMessageSection.setVisibility(View.INVISIBLE);

            if (mSearchManager.hasSearchedRemote()) {
                //auto-load remote results when we have searched previously
                //stay in loading mode, so don't want to switch the view to the button
                //so we use the boolean here.
                mRemoteAutoLoad = true;
            } else if (!mRemoteAutoLoad)
                mProgressViewSwitcher.showNext();

            // Once the last remote page is in, the footer shows the end message and auto-loading
            // stops, even if it was just enabled above.
            if (mSearchManager.isLastRemoteResult()) {
                showFooterText(R.string.search_no_additional_results);
                mRemoteAutoLoad = false;
            }

            // Items are replaced, not appended, so the list passed in must hold all results so
            // far.
            mAdapter.setItems(searchResults);
        }
    }

    /**
     * Will start a remote search if there is a connection. Otherwise shows a message in the
     * footer indicating there is no connection, and waits until networkStateChanged receives
     * a change to connected.
     */
    private void fetchMoreFromRemote() {
        // Without a connection the footer message replaces the controls, and networkStateChanged
        // resumes the search later.
        if (!isConnected()) {
            showFooterText(R.string.search_screen_no_network);
            mWaitingForConnection = true;
        } else {
            // In auto-load mode the spinner is already showing, so a flip here would swap it back
            // out.
            if (!mRemoteAutoLoad)
                mProgressViewSwitcher.showNext();
            mSearchManager.startSearch();
        }
    }

    /**
     * Listener method on the footer to handle the search button click-events.
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchButton:
                fetchMoreFromRemote();
                break;
        }
    }

    /**
     * Gets called when the network state changes. If the user was waiting for a connection
     * and either wifi or mobile is on, this will switch out the message and start a remote search.
     * @param wifiIsOn whether wifi is connected
     * @param mobileIsOn whether mobile data is connected
     */
    @Override
    protected void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn) {
        // Acts only if a search was held up for a connection. The message flip undoes the one made
        // in showFooterText.
        if (mWaitingForConnection && (wifiIsOn || mobileIsOn)) {
            mMessageViewSwitcher.showNext();
            mWaitingForConnection = false;
            fetchMoreFromRemote();
        }
    }

    /**
     * Set a message in the footer and swaps out the progress spinner/search button in favor
     * for a textview with the message in it.
     * @param messageId string resource id of the message
     */
    private void showFooterText(int messageId) {
        TextView textView = (TextView) mFooterView.findViewById(R.id.textView);
        textView.setText(messageId);
        // Each call flips the message switcher, so calls must alternate with the flip in
        // networkStateChanged.
        mMessageViewSwitcher.showNext();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * If auto-loading is enabled and the user has scrolled to the bottom of the list while no
     * load is pending, it will start a remote search. A pending load ends once the item count
     * has grown.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loadMore = false;
        // A pending load ends only when the count grows. If a load adds no rows, mIsLoading stays
        // set and no further auto-load fires.
        if (mIsLoading && totalItemCount > mPreviousAdapterCount) {
            mIsLoading = false;
            mPreviousAdapterCount = totalItemCount;
        }

        // True once the last item is visible. With 20 items, 8 visible and the first at 12, 20 - 8
        // <= 12. The footer is counted in totalItemCount.
        if (mRemoteAutoLoad && !mIsLoading && (totalItemCount - visibleItemCount) <= firstVisibleItem) {
            loadMore = true;
        }

        if (loadMore) {
            // Set before fetching, so later scroll events, including those while waiting for a
            // connection, do not repeat the request.
            mIsLoading = true;
            mPreviousAdapterCount = totalItemCount;
            fetchMoreFromRemote();
        }

    }

    @Override
    protected String getFragmentTag() {
        return MainActivity.FRAGMENT_TAG_SEARCH_RESULT;
    }

    private class MyItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //might be that this is called after the fragment is detached from the activity.
            //in that instance we don't have to handle the click
            if (isAdded() && !isDetached() && view != mFooterView) {
                SearchResult r = (SearchResult) mAdapter.getItem(position);

                // Only "ONDERWERP" opens a subject, and every other type opens a situation.
                if (r.getTableType().equals("ONDERWERP"))
                    ((MainActivity) getActivity()).showSubjectWebView(r.getRecordId());
                else
                    ((MainActivity) getActivity()).showSituationWebView(r.getRecordId());
            }
        }
    }

    private class SearchResultAdapter extends BaseAdapter {

        private List<SearchResult> mResults;
        private LayoutInflater mInflater;

        SearchResultAdapter(Context c) {
            mInflater = LayoutInflater.from(c);

        }

        public SearchResultAdapter(Context c,
                                   List<SearchResult> results) {
            this(c);
            mResults = results;
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SearchResult r = mResults.get(position);
            View view;
            // Only "SITUATIE" uses the letter list layout, and any other type gets the subject
            // layout. Since the layout differs by type, convertView is not reused.
            if (r.getTableType().equals("SITUATIE"))
                view = mInflater.inflate(R.layout.letterlist_item, null);
            else
                view = mInflater.inflate(R.layout.list_subject_item, null);

            String title = r.getTitle();

            TextView t = (TextView) view.findViewById(R.id.textItem);
            t.setText(title);

            return view;
        }

        @Override
        public int getCount() {
            // Zero until setItems is first called, so the adapter can be set before any results
            // exist.
            return mResults == null ? 0 : mResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not record ids.
            return position;
        }

        public void setItems(List<SearchResult> results) {
            this.mResults = results;
            this.notifyDataSetChanged();
        }

    }



}
