/*
 * Searches the local keyword index. searchWords splits the query into words and looks up each word
 * in "zoekindexterm". Subject and situation hits become results with their title from the synced
 * data. A textbox hit is replaced by one result for each situation that contains the textbox. The
 * results are then sorted and duplicates are removed.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.evvilio.android.thuisarts.search.SearchResult;
import nl.evvilio.android.thuisarts.sync.SearchTermIndexerService;

public class KeywordSearchDatabaseHelper {

    private SQLiteDatabase mDb;
    private Context mContext;

    public KeywordSearchDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
        mContext = context;
    }


    public Set<SearchResult> searchWords(String searchString) {
        // Each word must match an indexed word exactly; there is no prefix or partial match.
        String[] parts = SearchTermIndexerService.wordsForText(searchString);
        List<SearchResult> results = new ArrayList<>();
        for (String part : parts) {
            Cursor c = mDb.query("zoekindexterm", null, "zoekwoord = ?", new String[]{part}, null, null, "other_table_type");
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Long id = c.getLong(c.getColumnIndex("other_table_id"));
                    String tableType = c.getString(c.getColumnIndex("other_table_type"));
                    String tableName;
                    // Maps the index's table type to the local table that holds the titles. Any
                    // other value aborts the whole search with an exception.
                    switch (tableType) {
                        case "ONDERWERP":
                            tableName = "onderwerp";
                            break;
                        case "SITUATIE":
                            tableName = "situatie";
                            break;
                        case "TEKSTBLOK":
                            tableName = "tekstblok";
                            break;
                        default:
                            throw new IllegalStateException("Table type '" + tableType + "' not recognized.");
                    }
                    // Throws if the object named in the index is missing locally, so the index and
                    // synced tables must stay in step.
                    String title = getServerObjectTitle(id, tableName);
                    // Textbox hits are reported as the situations that contain the textbox
                    if (tableType.equals("TEKSTBLOK")) {
                        addSituationResultsForTextField(id, results);
                    } else {
                        results.add(new SearchResult(title, id, tableType));
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        // Sorts the combined hits of all words, then copies them into a LinkedHashSet. The set
        // keeps that sorted order and drops results that SearchResult's equality treats as the
        // same, such as one situation found by two words.
        Collections.sort(results);
        return new LinkedHashSet<>(results);
    }


    /**
     * Adds each situation linked to the textbox as a SITUATIE result, with that situation's own id
     * and title.
     */
    private void addSituationResultsForTextField(Long textfieldId, List<SearchResult> results) {
        SyncDatabaseHelper syncHelper = SyncDatabaseHelper.getInstance(mContext);
        Cursor c = syncHelper.getSituationsForTextbox(textfieldId);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Long id = c.getLong(c.getColumnIndex("_id"));
                String title = c.getString(c.getColumnIndex("titel"));
                String tableType = "SITUATIE";
                results.add(new SearchResult(title, id, tableType));
                c.moveToNext();
            }
        }
        c.close();
    }


    /**
     * Logs and closes the cursor before throwing, so a missing object does not leave the cursor
     * open.
     */
    private String getServerObjectTitle(long id, String tableName) {
        SyncDatabaseHelper syncHelper = SyncDatabaseHelper.getInstance(mContext);
        Cursor c = syncHelper.getServerObjectById(id, tableName);
        if (!c.moveToFirst()) {
            String message = "The '" + tableName + "'serverobject with id '" + id + "' was not present in the local database";
            Log.w(getClass().toString(), message);
            c.close();
            throw new IllegalStateException(message);
        }
        String title = c.getString(c.getColumnIndex("titel"));
        c.close();
        return title;
    }
}
