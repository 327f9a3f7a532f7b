/*
 * Keeps the local copy of synced server content (subjects, situations, textboxes and bodyparts) in
 * step with the server. Rows are found by the server's nid, inserted or updated, and deleted
 * together with their search index terms; join tables then link them. Every instance shares one
 * static database handle, and each construction sets it. Lookups return cursors already moved to
 * their first row. The connect methods read _id from such cursors, for example those returned by
 * addOrUpdateObjectByNid or addBodypart, so both objects must exist before they are linked.
 * Updating an existing object resets its indexed flag and drops its index terms, so
 * SearchtermIndexDatabaseHelper picks it up again.
 */
package nl.evvilio.android.thuisarts.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import nl.evvilio.android.thuisarts.util.Database;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncDatabaseHelper {

	/**
	 * These keys are also used as column names in updateTimestamp.
	 */
	public static final String WEBSERVICE_KEY_SERVEROBJECT_TIMESTAMP = "timestamp";
	public static final String WEBSERVICE_KEY_SERVEROBJECT_NID = "nid";
	/**
	 * Prepare statements to prevent sql injection with special terms like O'Reilly.
	 */
	private static final String SQL_SELECT_SITUATION_BY_NID = "SELECT * FROM situatie WHERE nid = ?";
	private static final String SQL_SELECT_SUBJECT_BY_NID = "SELECT * FROM onderwerp WHERE nid = ?";
	private static final String SQL_SELECT_SITUATION_BY_ID = "SELECT * FROM situatie WHERE _id = ?";
	private static final String SQL_SELECT_TEXTBOX_BY_NID = "SELECT * FROM tekstblok WHERE nid = ?";
	private static final String SQL_SELECT_BODYPART_BY_NID = "SELECT * FROM lichaamsdeel WHERE nid = ?";
	private static final String SQL_DELETE_SITUATION_BY_NID = "DELETE FROM situatie WHERE nid = ?";
	private static final String SQL_DELETE_SUBJECT_BY_NID = "DELETE FROM onderwerp WHERE nid = ?";
	private static final String SQL_DELETE_TEXTBOX_BY_NID = "DELETE FROM tekstblok WHERE nid = ?";
	private static final String SQL_SELECT_TEXTBOX_BY_ID = "SELECT * FROM tekstblok WHERE _id = ?";
	private static final String SQL_SELECT_SUBJECT_BY_ID = "SELECT * FROM onderwerp WHERE _id = ?";
	private static final String SQL_SELECT_BODYPART_BY_ID = "SELECT * FROM lichaamsdeel WHERE _id = ?";
	/**
	 * Each join returns every column of the link table and of the joined table; the bound
	 * parameter is the local _id of the object on the other side.
	 */
	private static final String SQL_SELECT_TEXTBOX_FOR_SITUATION = "SELECT * FROM tekstblok_in_situatie, tekstblok " +
			"WHERE tekstblok._id = tekstblok_in_situatie.tekstblok_id AND situatie_id = ?";
	/**
	 * Situations come back in the rank order stored by connectSubjectToSituation.
	 */
	private static final String SQL_SELECT_SITUATIONS_FOR_SUBJECT = "SELECT * FROM situatie_in_onderwerp,situatie WHERE situatie_in_onderwerp.situatie_id = situatie._id AND onderwerp_id = ? ORDER BY rank";
	private static final String SQL_SELECT_SITUATIONS_FOR_TEXTBOX = "SELECT * FROM tekstblok_in_situatie, situatie " +
			"WHERE situatie._id = tekstblok_in_situatie.situatie_id AND tekstblok_id = ?";
	/**
	 * Static, so the handle from the latest construction is shared by all instances and by
	 * getSQLDatabase.
	 */
	private static SQLiteDatabase mDb;

	/** Creates a new instance. */
	public static SyncDatabaseHelper getInstance(Context context) {
		// Each call builds a new helper, and building one overwrites the shared static handle.
		return new SyncDatabaseHelper(context);
	}

	private SyncDatabaseHelper(Context context) {
		mDb = DatabaseHelper.getDatabase(context);
	}

	/**
	 * Returns null until the first instance has been constructed.
	 */
	public static SQLiteDatabase getSQLDatabase() {
		return mDb;
	}

	public void deleteSubjects(JSONArray nids) throws JSONException {
		// The count logged is the number of nids requested, not the number of rows actually
		// removed.
		Log.d(SyncDatabaseHelper.class.toString(), "Deleted " + nids.length() + " subject entries");
		deleteServerObjects(nids, "onderwerp");
	}

	public void deleteSituations(JSONArray nids) throws JSONException {
		Log.d(SyncDatabaseHelper.class.toString(), "Deleted " + nids.length() + " situations entries");
		deleteServerObjects(nids, "situatie");
	}

	/** Deletes a JSONArray of server objects. */
	private void deleteServerObjects(JSONArray nids, String tableName)
			throws JSONException {
		// A non-numeric entry throws part way through, so earlier entries stay deleted and later
		// ones are left as they are.
		for (int i = 0; i < nids.length(); i++) {
			long nid = nids.getLong(i);
			deleteServerObject(nid, tableName);
		}
	}

	/** Deletes a specific server object. */
	@SuppressLint("DefaultLocale")
	public void deleteServerObject(final long nid, String tableName) {
		String sql;
		// Only the three content tables are accepted here; lichaamsdeel throws, although
		// getServerObjectByNid accepts it.
		switch (tableName) {
			case "onderwerp":
				sql = SQL_DELETE_SUBJECT_BY_NID;
				break;
			case "situatie":
				sql = SQL_DELETE_SITUATION_BY_NID;
				break;
			case "tekstblok":
				sql = SQL_DELETE_TEXTBOX_BY_NID;
				break;
			default:
				throw new IllegalArgumentException("Do not recognize table name '"
							+ tableName + "'.");
		}

		// Get the id of the object and remove the search index terms for it.
		Cursor serverObject = getServerObjectByNid(nid, tableName);
		// Index terms are keyed by the local _id and the upper-cased table name, e.g. onderwerp
		// becomes ONDERWERP, the form that SearchtermIndexDatabaseHelper.addIndexTerms writes. If
		// no row has this nid, no index terms are removed and the delete below matches nothing.
		if (serverObject.moveToFirst()) {
			long id = serverObject.getLong(serverObject
					.getColumnIndex("_id"));
			deleteSearchIndexTerms(tableName.toUpperCase(Locale.US), id);
		}
		serverObject.close();

		// The row is deleted only after the lookup above, because its _id is needed to find its
		// index terms; this method removes no join-table rows.
		mDb.execSQL(sql, new String[]{String.valueOf(nid)});
	}

	/**
	 * Get the server object with the specified nid number from the proper table.
	 */
	public Cursor getServerObjectByNid(final long nid, String tableName) {
		String sql;
		switch (tableName) {
			case "onderwerp":
				sql = SQL_SELECT_SUBJECT_BY_NID;
				break;
			case "situatie":
				sql = SQL_SELECT_SITUATION_BY_NID;
				break;
			case "tekstblok":
				sql = SQL_SELECT_TEXTBOX_BY_NID;
				break;
			case "lichaamsdeel":
				sql = SQL_SELECT_BODYPART_BY_NID;
				break;
			default:
				throw new IllegalArgumentException("Do not recognize table name '"
							+ tableName + "'.");
		}
		// The nid is bound as a parameter rather than concatenated, so only the table name comes
		// from the switch.
		Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(nid)});
		// The result of moveToFirst is ignored. When no row matches, the caller gets an empty
		// cursor and must check getCount or moveToFirst. The caller also owns the cursor and must
		// close it.
		c.moveToFirst();
		return c;
	}

	/**
	 * Get the server object with the specified ID number from the proper table.
	 */
	public Cursor getServerObjectById(final long id, String tableName) {
		String sql;
		switch (tableName) {
			case "onderwerp":
				sql = SQL_SELECT_SUBJECT_BY_ID;
				break;
			case "situatie":
				sql = SQL_SELECT_SITUATION_BY_ID;
				break;
			case "tekstblok":
				sql = SQL_SELECT_TEXTBOX_BY_ID;
				break;
			case "lichaamsdeel":
				sql = SQL_SELECT_BODYPART_BY_ID;
				break;
			default:
				throw new IllegalArgumentException("Do not recognize table name '"
							+ tableName + "'.");
		}
		// An id of -1, which SQLiteDatabase.insert returns on failure, matches no row and gives an
		// empty cursor.
		Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(id)});
		c.moveToFirst();
		return c;
	}

	/** Returns the situations belonging to a textbox. */
	public Cursor getSituationsForTextbox(final long id) {
		Cursor c = mDb.rawQuery(SQL_SELECT_SITUATIONS_FOR_TEXTBOX,
				new String[]{String.valueOf(id)});
		c.moveToFirst();
		return c;
	}

	public Cursor getSituationsForSubject(final long id) {
		Cursor c = mDb.rawQuery(SQL_SELECT_SITUATIONS_FOR_SUBJECT,
				new String[]{String.valueOf(id)});
		c.moveToFirst();
		return c;
	}

	public Cursor getTextboxesForSituation(final long id) {
		Cursor c = mDb.rawQuery(SQL_SELECT_TEXTBOX_FOR_SITUATION,
				new String[]{String.valueOf(id)});
		c.moveToFirst();
		return c;
	}

	/**
	 * Adds or updates a DatabaseObject without duplicating it.
	 *
	 * @param contentValues   - make sure that there is a nid key in the object to
	 *                        check for duplicates.
	 * @param databaseTablename - the name of the type to add/update
	 * @return A cursor that should hold the entry if everything went well.
	 */
	public Cursor addOrUpdateObjectByNid(ContentValues contentValues, String databaseTablename) {
		long nid = contentValues.getAsLong("nid");

		Cursor serverObjCursor = getServerObjectByNid(nid, databaseTablename);
		serverObjCursor.moveToFirst();
		// Example: for nid 42 with no row yet, the values are inserted and the row is read back by
		// the returned id. If a row with nid 42 exists, it is updated in place instead.
		if (serverObjCursor.getCount() == 0) {
			// Entry does not yet exist so insert it, then retrieve it.
			long id = mDb.insert(databaseTablename, null, contentValues);
			serverObjCursor.close();
			serverObjCursor = getServerObjectById(id, databaseTablename);
		} else {
			// Entry already exists so update it, and have the indexer index it again.
			contentValues.put("indexed", 0);
			mDb.update(databaseTablename, contentValues, "nid"
					+ " = " + nid, null);
			// The old index terms are found through the _id of the existing row, read from the
			// cursor still on its first row. Locale.ROOT gives the same upper case as Locale.US
			// for these ASCII table names.
			mDb.delete("zoekindexterm", "other_table_id = ? AND other_table_type = ?", new String[]{
					serverObjCursor.getString(serverObjCursor.getColumnIndex("_id")),
					databaseTablename.toUpperCase(Locale.ROOT)});
		}
		// On both paths the caller receives an open cursor and must close it.
		return serverObjCursor;
	}

	/** Adds a bodypart to the database. */
	public Cursor addBodypart(ContentValues contentValues) {
		String tableName = "lichaamsdeel";
		// The id returned by Database.insertIgnoringConflict is used to read the bodypart row back
		// as a cursor.
		long id = Database.insertIgnoringConflict(mDb, tableName, "_id", contentValues);
		return getServerObjectById(id, tableName);
	}

	public long connectSubjectToBodypart(Cursor subjectCursor,
										 Cursor bodypartCursor) {
		// Both cursors are rewound to their first row, and only that row's _id is used, so a
		// cursor holding several rows links just its first one.
		if (!bodypartCursor.moveToFirst()) {
			throw new IllegalStateException("Bodypart cursor is empty.");
		}
		if (!subjectCursor.moveToFirst()) {
			throw new IllegalStateException("Subject cursor is empty.");
		}
		long bodypartId = bodypartCursor.getLong(bodypartCursor
				.getColumnIndex("_id"));
		long subjectId = subjectCursor.getLong(subjectCursor
				.getColumnIndex("_id"));
		ContentValues values = new ContentValues();
		values.put("lichaamsdeel_id", bodypartId);
		values.put("onderwerp_id", subjectId);
		return Database.insertIgnoringConflict(mDb, "lichaamsdeel_in_onderwerp",
				"lichaamsdeel_id", values);
	}

	public long connectSubjectToSituation(Cursor subjectCursor,
										  Cursor situationCursor, int rank, boolean isMainSubject) {
		if (!situationCursor.moveToFirst()) {
			throw new IllegalStateException("Situation cursor is empty.");
		}
		if (!subjectCursor.moveToFirst()) {
			throw new IllegalStateException("Subject cursor is empty.");
		}
		long situationId = situationCursor.getLong(situationCursor
				.getColumnIndex("_id"));
		long subjectId = subjectCursor.getLong(subjectCursor
				.getColumnIndex("_id"));
		// The flag is stored as 1 or 0 because SQLite has no boolean column type.
		int mainSubjectFlag = isMainSubject ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put("situatie_id",
				situationId);
		values.put("onderwerp_id", subjectId);
		values.put("rank", rank);
		values.put("is_main_subject", mainSubjectFlag);
		return Database.insertIgnoringConflict(mDb, "situatie_in_onderwerp",
				"onderwerp_id", values);
	}

	/**
	 * A link that already exists takes the new rank, as a later sync may order the textboxes
	 * differently.
	 */
	public long connectTextboxToSituation(Cursor situationCursor,
								   Cursor textboxCursor, int order) {
		if (!situationCursor.moveToFirst()) {
			throw new IllegalStateException("Situation cursor is empty.");
		}
		if (!textboxCursor.moveToFirst()) {
			throw new IllegalStateException("Textbox cursor is empty.");
		}
		long situationId = situationCursor.getLong(situationCursor
				.getColumnIndex("_id"));
		long textboxId = textboxCursor.getLong(textboxCursor
				.getColumnIndex("_id"));
		ContentValues values = new ContentValues();
		values.put("situatie_id",
				situationId);
		values.put("tekstblok_id", textboxId);
		values.put("rank", order);
		// CONFLICT_REPLACE removes the conflicting row and inserts a new one, so the link gets a
		// new row id. The method returns -1 if the insert fails.
		return mDb.insertWithOnConflict("tekstblok_in_situatie", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Removes the link between a textbox and one situation. */
	public void disconnectTextboxFromSituation(long situationId, long textboxId) {
		// Only the link row for this pair is removed; both objects and their other links remain.
		mDb.delete("tekstblok_in_situatie", "situatie_id = ? AND tekstblok_id = ?",
				new String[]{String.valueOf(situationId), String.valueOf(textboxId)});
	}

	/** Updates the timestamp of a serverobject. */
	public int updateTimestamp(final Long nid, Long timestamp,
							   String tablename) {
		Log.d(SyncDatabaseHelper.class.toString(), "Updated timestamp for ServerObject with nid " + nid + " to " + timestamp + ".");
		ContentValues values = new ContentValues();
		// The nid is written back with the same value it is matched on, so only the timestamp
		// actually changes. A null nid makes the clause "nid = null", which matches no row, and 0
		// is returned.
		values.put(WEBSERVICE_KEY_SERVEROBJECT_TIMESTAMP, timestamp);
		values.put(WEBSERVICE_KEY_SERVEROBJECT_NID, nid);
		return mDb.update(tablename, values, WEBSERVICE_KEY_SERVEROBJECT_NID
				+ " = " + nid, null);
	}

	/** Removes indexterms for a database id. */
	private int deleteSearchIndexTerms(String tableENUMName, Long rowId) {
		Log.d(SyncDatabaseHelper.class.toString(), "Deleted search index terms for table name " + tableENUMName + " id " + rowId + ".");
		// The arguments are bound in the order type, then id, the reverse of the delete in
		// addOrUpdateObjectByNid; both remove the same rows.
		return mDb.delete("zoekindexterm",
				"other_table_type" + " = ? AND "
						+ "other_table_id" + " = ?",
				new String[]{tableENUMName, String.valueOf(rowId)});
	}

	/**
	 * Removes a link between a subject and a bodypart.
	 *
	 * @param subjectCursor - a cursor moved to first subject to disconnect.
	 */
	public void disconnectSubjectFromBodypart(Cursor subjectCursor) {
		// Every bodypart link of the subject is deleted, not one chosen link. An empty cursor only
		// logs an error and deletes nothing.
		if (subjectCursor.getCount() > 0) {
			subjectCursor.moveToFirst();
			long subjectId = subjectCursor.getLong(subjectCursor
					.getColumnIndex("_id"));
			mDb.delete("lichaamsdeel_in_onderwerp",
					"onderwerp_id" + " = "
							+ String.valueOf(subjectId), null);
		} else {
			Log.e(getClass().toString(), "Trouble!!");
		}
	}

	/**
	 * Removes a link between a subject and a situation.
	 *
	 * @param subjectCursor - a cursor moved to first subject to disconnect.
	 */
	public void disconnectSubjectFromSituation(Cursor subjectCursor) {
		if (subjectCursor.getCount() > 0) {
			subjectCursor.moveToFirst();
			long subjectId = subjectCursor.getLong(subjectCursor
					.getColumnIndex("_id"));
			// As with bodyparts, this removes every situation link of the subject, whatever its
			// rank or main-subject flag.
			mDb.delete("situatie_in_onderwerp",
					"onderwerp_id" + " = "
							+ String.valueOf(subjectId), null);
		} else {
			Log.e(getClass().toString(), "Trouble!!");
		}
	}

	public void updateFavoritesTitle(long id, String newTitle) {
		Cursor favorites = mDb.query("favorite_recent_situation", null, "situatie_id=" + String.valueOf(id), null, null, null, null);
		// Only the first favorite row for this situation gets the new title. If several rows share
		// the situatie_id, the others keep their old title.
		if (favorites.getCount() > 0) {
			favorites.moveToFirst();
			long favoritesId = favorites.getLong(favorites.getColumnIndex("_id"));
			ContentValues values = new ContentValues();
			values.put("situation_title", newTitle);
			mDb.update("favorite_recent_situation", values, "_id=" + String.valueOf(favoritesId), null);
		}
		favorites.close();
	}
}
