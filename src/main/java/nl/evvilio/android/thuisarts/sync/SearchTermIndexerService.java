package nl.evvilio.android.thuisarts.sync;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.SearchtermIndexDatabaseHelper;

public class SearchTermIndexerService extends Service {
    private SearchtermIndexDatabaseHelper mDbHelper;
    /**
     * This map is reused for every row and cleared before each one. The Boolean values are never
     * read; only the keys matter.
     */
    private ConcurrentHashMap<String, Boolean> indexWords = new ConcurrentHashMap<>();
    /**
     * This set is static and filled once per process, because the static wordsForText reads it.
     */
    private static HashSet<String> mIgnoredWords;

    /**
     * Called when the service is created. Most processing happens elsewhere.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /* Common Dutch words which can be ignored */
        final String ignoredWords[] = {
            "de","het","een","om","is","die",
            "te","en","met","dat","op","wordt",
            "voor","er","of","van","in"
        };

        /* Store the array defined above if not already known */
        if (mIgnoredWords == null)
            mIgnoredWords = new HashSet<>(Arrays.asList(ignoredWords));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.getClass().toString(), "SearchTermIndexer started.");

        /* This is heavy processing and contains long loops so offload from UI processing */
        new Thread(new Runnable() {
            @Override
            public void run() {
                /* Set up database */
                mDbHelper = new SearchtermIndexDatabaseHelper(getApplicationContext());

                /* Build search index for each of the three tables */
                Log.i(getClass().toString(), "Start indexing of onderwerp table.");
                indexTableEntries("onderwerp");
                Log.i(getClass().toString(), "Start indexing of situatie table.");
                indexTableEntries("situatie");
                Log.i(getClass().toString(), "Start indexing of tekstblok table.");
                indexTableEntries("tekstblok");

                /* Done */
                mDbHelper.close();
                // The service stops only after all three tables are done, and the helper is closed
                // first.
                stopSelf();
            }
        }).start();

        // The service is not restarted if it is killed. Rows whose batch was not committed were
        // not marked indexed in the database, so a later run picks them up again.
        return START_NOT_STICKY;
    }

    /**
     * This method indexes all entries in a certain table.
     * @param tableName
     */
    private void indexTableEntries(String tableName) {
        // The counter is incremented before the row is handled, so each commit holds 99 rows.
        // Example: the commit runs when the 100th row is fetched, with rows 1–99 written, and row
        // 100 opens the next batch.
        int itemsToCommit = 100;
        int itemsInCurrentTransaction = 0;
        int numberOfIndexedEntries = 0;
        String titleColumn = "titel";

        /* Submit changes in batched transactions */
        DatabaseHelper.getDatabase(this).beginTransaction();
        Log.d(this.getClass().toString(), "Start transaction");
        try {

            while (true) {
                // Go get the next element that needs to be indexed; make sure that the field
                // indexed in the parent table is updated after a successful transaction.
                Cursor nextIndexObject = mDbHelper.getNextDatabaseObjectForIndexing(tableName);

                /* Finish up this table if no more items to index */
                if (nextIndexObject.getCount() == 0) {
                    nextIndexObject.close();
                    // This is the only way out of the loop. Marking the transaction successful
                    // lets the endTransaction in finally commit the last batch.
                    DatabaseHelper.getDatabase(this).setTransactionSuccessful();
                    break;
                }

                /* If we have too many items in the current transaction then commit them first */
                if (++itemsInCurrentTransaction >= itemsToCommit) {
                    DatabaseHelper.getDatabase(this).setTransactionSuccessful();
                    DatabaseHelper.getDatabase(this).endTransaction();
                    Log.d(this.getClass().toString(), "End transaction");

                    // It is OK to call beginTransaction again right away; there will be no transaction that
                    // was not before.
                    DatabaseHelper.getDatabase(this).beginTransaction();
                    Log.d(this.getClass().toString(), "Start transaction");
                    itemsInCurrentTransaction = 0;
                }
                // Without this, words from the previous row would be stored under this row's id.
                indexWords.clear();

                // This is always true here, since an empty cursor has already left the loop.
                if (nextIndexObject.getCount() > 0) {
                    // retrieve indexable data
                    long entryId = nextIndexObject.getLong(nextIndexObject.getColumnIndex("_id"));

                    // Extract words that must be indexed from this table row and add
                    // these to indexWords.
                    if (tableName.equals("onderwerp")) {

                        int titleColumnIndex = nextIndexObject.getColumnIndex(titleColumn);
                        int introColumnIndex = nextIndexObject.getColumnIndex("intro");
                        int searchtermsColumnIndex = nextIndexObject
                                .getColumnIndex("zoekwoorden");
                        int synonymsColumnIndex = nextIndexObject
                                .getColumnIndex("synoniemen");
                        // get stuff
                        wordsForText(indexWords, nextIndexObject.getString(titleColumnIndex));
                        wordsForText(indexWords, nextIndexObject.getString(introColumnIndex));
                        wordsForText(indexWords, nextIndexObject.getString(searchtermsColumnIndex));
                        wordsForText(indexWords, nextIndexObject.getString(synonymsColumnIndex));

                    } else if (tableName.equals("situatie")) {

                        int titleColumnIndex = nextIndexObject.getColumnIndex(titleColumn);
                        // get stuff
                        wordsForText(indexWords, nextIndexObject.getString(titleColumnIndex));

                    } else if (tableName.equals("tekstblok")) {

                        int titleColumnIndex = nextIndexObject.getColumnIndex(titleColumn);
                        int textColumnIndex = nextIndexObject.getColumnIndex("tekst");
                        // get stuff
                        wordsForText(indexWords, nextIndexObject.getString(titleColumnIndex));
                        wordsForText(indexWords, nextIndexObject.getString(textColumnIndex));

                    }

                    // Add words to index and set the parent table bit so it is flagged as indexed
                    mDbHelper.addIndexTerms(indexWords, entryId, tableName);
                    mDbHelper.setToIndexed(entryId, tableName);
                    numberOfIndexedEntries++;
                    Log.d(this.getClass().toString(), "Indexed words for '" + tableName + "' entry with id '" + String
                            .valueOf(entryId) + "' (element #" + String.valueOf(numberOfIndexedEntries) + ").");
                }
                nextIndexObject.close();
            }
        } finally {
            // After an exception, the open batch was never marked successful, so endTransaction
            // rolls it back. Batches committed earlier stay.
            DatabaseHelper.getDatabase(this).endTransaction();
            Log.d(this.getClass().toString(), "End transaction");
        }
        Log.i(this.getClass().toString(), "Indexed " + String.valueOf(numberOfIndexedEntries) + " items from the " +
                tableName + " table.");
    }

    /**
     * The service is not bindable so this returns null.
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(this.getClass().toString(), "SearchTermIndexer finished.");
        super.onDestroy();
    }


    ////// Search //////

    private static void wordsForText(Map<String, Boolean> indexWords, String value) {
        for (String element : wordsForText(value)) {
            // Stop words are dropped here, and so are one-character words and the empty strings
            // that split leaves between adjacent separators.
            if (!mIgnoredWords.contains(element) && element.length() > 1)
                indexWords.put(element, true);
        }
    }

    /**
     * Splits a text into words, for use in search term indexing.
     * Primarily used internally to implement the indexing functionality of
     * {@code SearchTermIndexerService}.
     * @param text the text to split into words
     * @return the array of words in {@code text}
     */
    public static String[] wordsForText(String text) {
        // Null or empty text yields no words.
        if (text == null || text.equals("")) {
            return new String[0];
        } else {
            // The order matters: "- " is turned into a space before splitting, HTML is removed
            // before lowercasing, and Locale.ENGLISH keeps the case mapping the same on every
            // device. Example: ["hoofdpijn","koorts"] wrapped in a JSON object becomes
            // "hoofdpijn,koorts" with one quote left at each end. It then splits into "",
            // "hoofdpijn", "koorts", and the empty string is dropped by the length check.
            return text

                    // We'd like to split words on a space or any punctuation. Some things have to be removed however before
                    // that can be done.

                    // This type of space is made by Word normally
                    .replaceAll("&nbsp;", " ")

                    // This removes things like Injectie- en infusieplaats
                    .replaceAll("- ", " ")

                    // Strip HTML
                    .replaceAll("<[^>]+>", " ")

                    // Turn newlines and tabs into spaces
                    .replaceAll("\\r|\\n|\\t", " ")

                    // Make everything lower cased
                    .toLowerCase(Locale.ENGLISH)

                    // If keywords are a json array, remove the curly brackets and square brackets
                    .replaceAll("^\\{.+\\[", "")
                    .replaceAll("\\]\\}$", "")

                    // Replace "," by just one comma, these json arrays often contain words surrounded by double quotes and
                    // separated by commas
                    .replaceAll("\",\"", ",")

                    // Now split everything on a (whitespace or punctuation) character
                    .split("\\p{Punct}|\\s");
        }
    }
}
