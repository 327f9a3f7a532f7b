package nl.evvilio.android.thuisarts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.Set;

/**
 * Holds a leased database handle. close() must be called to release the lease.
 */
public class SearchtermIndexDatabaseHelper {

	private SQLiteDatabase mDb;

	public SearchtermIndexDatabaseHelper(Context context) {
		mDb = DatabaseHelper.getDatabaseWithLease(context);
	}

	/**
	 * The lease is released before the database is closed.
	 */
	public void close() {
		DatabaseHelper.releaseDatabaseLease();
		DatabaseHelper.closeDatabase();
	}

	/**
	 * Get the next object from a database table to do indexing on.
	 * Returns a cursor set to the moveFirst() position
	 */
	public Cursor getNextDatabaseObjectForIndexing(String tablename) {
		// Table names cannot be bound as ? parameters, so only these three names are allowed into
		// the SQL text.
		if (!(tablename.equals("onderwerp") || tablename.equals("situatie") || tablename.equals("tekstblok"))) {
			throw new IllegalArgumentException("Illegal value for 'tablename'");
		}
		String sql = "SELECT * FROM " + tablename + " WHERE indexed = 0";
		Cursor next = mDb.rawQuery(sql, null);
		// If no row is left to index, the cursor is empty and moveToFirst() is false. Callers
		// should check getCount().
		next.moveToFirst();
		return next;
	}

	/**
	 * Sets a object to indexed.
	 */
	public long setToIndexed(Long id, String tablename) {
		ContentValues values = new ContentValues();
		// The _id is stored so updateObjectById can read it back. It is written to the row
		// unchanged.
		values.put("_id", id);
		values.put("indexed", 1);
		return updateObjectById(values, tablename);
	}

	/** Updates an object by its ID */
	private long updateObjectById(ContentValues contentValues,
								  String tablename) {
		long id = contentValues.getAsLong("_id");
		// Returns the number of rows changed, or 0 when the id is not present.
		return mDb.update(tablename, contentValues, "_id = " +
				id, null);
	}

	/**
	 * Adds a list of search term indexes for a database object
	 *
	 * @param indexWords            - the list of indexwords.
	 * @param rowId                 - the row id of the object in its table.
	 * @param databaseTableTypeName - the name of the table the object belongs to.
	 */
	public void addIndexTerms(Map<String, Boolean> indexWords, long rowId,
							  String databaseTableTypeName) {
		String tableENUMName = "";
		switch (databaseTableTypeName) {
			case "onderwerp":
				tableENUMName = "ONDERWERP";
				break;
			case "tekstblok":
				tableENUMName = "TEKSTBLOK";
				break;
			case "situatie":
				tableENUMName = "SITUATIE";
				break;
			default:
				break;
		}
		// Any name outside the three known tables leaves the type unset and is rejected here.
		if (tableENUMName.equals("")) {
			throw new IllegalArgumentException("Illegal value for 'tablename'");
		}
		Set<Map.Entry<String, Boolean>> entries = indexWords.entrySet();
		// Only the keys are inserted; the Boolean values are ignored.
		for (Map.Entry<String, Boolean> entry : entries) {
			String word = entry.getKey();
			mDb.execSQL(SQL_INSERT_SEARCHTERM_INDEX, new String[]{word,
					String.valueOf(rowId), tableENUMName});
		}
	}

	/**
	 * With OR IGNORE, a row that breaks a table constraint is silently skipped instead of aborting
	 * the call.
	 */
	private static final String SQL_INSERT_SEARCHTERM_INDEX = "INSERT OR IGNORE INTO " +
			"zoekindexterm" + "( " + "zoekwoord" +
			"," + "other_table_id" + "," +
			"other_table_type" +
			") VALUES (?,?,?)";

}
