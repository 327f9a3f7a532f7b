package nl.evvilio.android.thuisarts.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.evvilio.android.thuisarts.database.KeywordSearchDatabaseHelper;

/**
 * This class manages the search, by looking in the local offline database, and, if we can't scroll down anymore
 * through the results, looking on the server for more results.
 */
public class SearchManager implements SearchWebserviceAsyncTask.OnSearchWebserviceFinishedListener {

    /***
     * Keeps track of whether we already have searched the local database. If this is true the remote database (webservice) is 
     * searched instead.
     */
    private boolean mSearchRemote = false;

    /**
     * List of search results that we currently have; this is all matching records found in the local database, and as much
     * as retrieved from the remote database.
     */
    private Set<SearchResult> mSearchResults = new LinkedHashSet<SearchResult>();

    /**
     * While doing a remote search, this counter keeps track of number of records that already have been retrieved. We need
     * this so that we may ask the webservice for more results once we are on the last local result.
     */
    private int mRemoteRecordOffset = 0;

    /**
     * True once all remote results have been retrieved.
     */
    private boolean mIsLastRemoteResult = false;

    /**
     * The total number of search results from the remote server (website/webservice) matching our query.
     */
    private int mTotalRemoteRecords = -1;

    private Context mContext;
    private String mSearchString;
    private OnSearchFinishedListener mListener;
    
    /**
     * Instantiate a new SearchManager object.
     */
    public SearchManager(Context applicationContext, String searchTerm, OnSearchFinishedListener listener) {
        this.mContext = applicationContext;
        this.mSearchString = searchTerm;
        this.mListener = listener;
    }

    /**
     * Starts the search.
     */
    public void startSearch() {
        // The first call searches the local database and reports the results before returning.
        // Every later call asks the webservice instead, and the results arrive later through
        // searchWebserviceFinished.
        if (!mSearchRemote) {
            // The following method will override mSearchResults.
            databaseSearch();
            finishSearch();
        } else {
            // This one also sets mSearchResults but does this with the addAll() method,
            // so previous local search results will be kept.
            webserviceSearch();
        }
    }

    /**
     * Performs the local search.
     */
    private void databaseSearch() {
        KeywordSearchDatabaseHelper dbHelper = new KeywordSearchDatabaseHelper(mContext);
        // This replaces the set instead of adding to it. Remote pages added later land in the set
        // returned here, after the local matches.
        mSearchResults = dbHelper.searchWords(mSearchString);
        // Next time we will search the remote database as well
        mSearchRemote = true;
    }
    
    private void webserviceSearch() {
        // Continues in searchWebserviceFinished
        new SearchWebserviceAsyncTask(mContext, mSearchString, this).execute(mRemoteRecordOffset);
    }
    
    /**
     * Should be called when the search finishes (either after sync or after offline).
     */
    private void finishSearch() {
        // For local searches the listener runs on the caller's thread. For remote searches it runs
        // from onPostExecute, which AsyncTask runs on the main thread.
        mListener.searchFinished(getSearchResults());
    }
    
    @Override
    public void searchWebserviceFinished(SearchWebserviceAsyncTask.SearchResultsHolder searchResultsHolder) {
        Set<SearchResult> results = searchResultsHolder.results;
        // The offset grows by the number of distinct results in the page, because the page arrives
        // as a set.
        mRemoteRecordOffset += results.size();
        // The total is taken from the first remote response only; later responses never change it.
        if (mTotalRemoteRecords == -1) {
            mTotalRemoteRecords = searchResultsHolder.numResults;
        }
        // Example: with 25 results in total and pages of 10, the offset goes 10, 20, 30, and only
        // the third page sets the flag. A failed request reports 0 results, so the offset (never
        // below 0) is already at or past that total and the flag is set.
        if (mRemoteRecordOffset >= mTotalRemoteRecords) {
            mIsLastRemoteResult = true;
        }
        // A result equal to one already present is not added again, and the existing order is
        // kept.
        mSearchResults.addAll(results);
        finishSearch();
    }
    
    /**
     * Returns true if the last item in the result list of this search is the last remotely gotten search result item. If
     * we then are at the bottom of the list you can ask the user of this class whether remote results should be fetched.
     */
    public boolean isLastRemoteResult() {
        return mIsLastRemoteResult;
    }

    /**
     * If this search manager has done the remote (webservice) search.
     */
    public boolean hasSearchedRemote() {
        // mTotalRemoteRecords stays -1 until the first webservice response comes in.
        return mTotalRemoteRecords > -1;
    }
    
    /**
     * Returns the current search results as a list, in the order they were found. Duplicates are filtered out by
     * the equals and hashCode methods of SearchResult.
     */
    public List<SearchResult> getSearchResults() {
        // The results are returned as a new list, so callers cannot change the internal set
        // through it.
        List<SearchResult> output = new ArrayList<SearchResult>();
        output.addAll(mSearchResults);
        return output;
    }

    /**
     * Interface to be implemented by users of the SearchManager.
     *
     */
    public interface OnSearchFinishedListener {
        public void searchFinished(List<SearchResult> results);
    }
}
