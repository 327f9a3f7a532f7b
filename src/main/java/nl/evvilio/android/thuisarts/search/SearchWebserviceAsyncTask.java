package nl.evvilio.android.thuisarts.search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.util.WebserviceHelper;
import nl.evvilio.android.thuisarts.webservice.Webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs asynchronous web service request, to search for content.
 * The offset should be set in the execute method.
 *
 */
class SearchWebserviceAsyncTask extends AsyncTask<Integer, Void, SearchWebserviceAsyncTask.SearchResultsHolder> {
    private Context mContext;
    private String mSearchString;
    private OnSearchWebserviceFinishedListener mListener;
    private Webservice mWebService;
    
    SearchWebserviceAsyncTask(Context context, String searchString, OnSearchWebserviceFinishedListener searchFinishedListener) {
        mContext = context;
        mListener = searchFinishedListener;
        mSearchString = searchString;
        mWebService = Webservice.getInstance(context);
    }

    @Override
    protected SearchResultsHolder doInBackground(Integer... offsets) {
        // Only the first offset is used.
        int offset = offsets[0];
        Set<SearchResult> results = new LinkedHashSet<>();
        int numResults = 0;

        // Any failure, including a nid missing locally, is caught below. In that case the results
        // gathered so far are returned, and numResults stays 0 if the failure came before it was
        // read.
        try {
            JSONObject json = mWebService.doSearch(mSearchString, offset);
            numResults = json.getInt("num_results");
            // "result" is read as a string first, so a value that is not an object skips all
            // parsing.
            if (WebserviceHelper.isValidJSONObject(json.getString("result"))) {
                JSONObject resultsMap = json.getJSONObject("result");
                if (!resultsMap.isNull("subject")) {
                    JSONArray subjectNids = resultsMap.getJSONArray("subject");
                    // Lowercase table names are used for the database lookup and mapped to the
                    // uppercase types below.
                    serverObjectsToSearchResults(results, subjectNids, "onderwerp");
                }
                if (!resultsMap.isNull("situation")) {
                    JSONArray situationNids = resultsMap.getJSONArray("situation");
                    serverObjectsToSearchResults(results, situationNids, "situatie");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SearchResultsHolder(results, numResults);
    }
    
    @Override
    protected void onPostExecute(SearchResultsHolder result) {
        Log.d(this.getClass().toString(), "AsyncTask finished");
        // onPostExecute runs on the main thread, so the listener may update the UI.
        mListener.searchWebserviceFinished(result);
    }
    
    /**
     * Looks up the given nids in the local database and adds them as SearchResult instances.
     * @param results The set to add the SearchResult objects to
     * @param nids The node ids returned by the server
     * @param tableName The name of the table where the data should be looked for.
     * @throws JSONException
     */
    private void serverObjectsToSearchResults(Set<SearchResult> results, JSONArray nids, String tableName) throws JSONException {
        SyncDatabaseHelper dbHelper = SyncDatabaseHelper.getInstance(mContext);
        
        for (int i=0; i < nids.length(); i++) {
            long nid = nids.getLong(i);
            Cursor serverObject = dbHelper.getServerObjectByNid(nid, tableName);
            
            // One unknown nid ends the whole page. Results added before it are kept.
            if (serverObject.getCount() <= 0) {
                String message = "The subject returned by the server was not present in the local database";
                Log.w(this.getClass().toString(), message);
                serverObject.close();
                throw new IllegalStateException(message);
            }
            
            String title = serverObject.getString(serverObject.getColumnIndex("titel"));
            Long id = serverObject.getLong(serverObject.getColumnIndex("_id"));

            String tableType;
            // The uppercase type is what SearchResult.compareTo checks to put subjects first.
            switch (tableName) {
                case "onderwerp":
                    tableType = "ONDERWERP";
                    break;
                case "situatie":
                    tableType = "SITUATIE";
                    break;
                default:
                    throw new IllegalStateException("Table type '" + tableName + "' not recognized.");
            }
            
            results.add(new SearchResult(title, id, tableType));
            serverObject.close();
        }

    }

    /**
     * This class holds the search results from the server. We need the numResults to ascertain whether there are more
     * results to be gotten from the server.
     */
    class SearchResultsHolder {
        Set<SearchResult> results;
        int numResults;

        SearchResultsHolder(Set<SearchResult> results, int numResults) {
            this.results = results;
            this.numResults = numResults;
        }
    }
    
    interface OnSearchWebserviceFinishedListener {
        public void searchWebserviceFinished(SearchResultsHolder searchResultsHolder);
    }
}
