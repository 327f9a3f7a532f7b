/*
 * Reads, updates and deletes the user's saved visits (consult rows) with their appointment data
 * from the shared SQLite database. Only visits with a save time appear in the list; setSaveTime
 * gives a visit one, and deleting a visit also removes appointments that no visit still
 * references.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VisitDatabaseHelper {
	
	/**
	 * Column indexes in the order of the SELECT in SQL_SELECT_VISIT; the first three also match
	 * SQL_SELECT_VISITS, which has no notes column.
	 */
	public static final int PROJECTION_VISIT_ID = 0;
	public static final int PROJECTION_DATETIME_SAVE = 1;
	public static final int PROJECTION_DATETIME_APPOINTMENT = 2;
	public static final int PROJECTION_NOTES = 3;
	
	/**
	 * The LEFT JOIN keeps visits without an appointment, with a null datetime.
	 */
	private static final String SQL_SELECT_VISITS = "SELECT consult._id,datum_opgeslagen,datetime"
			+ " FROM consult"
			+ " LEFT JOIN afspraak ON consult.afspraak_id = afspraak._id"
			+ " WHERE consult.gebruiker_id =  ?"
			+ " AND consult.datum_opgeslagen IS NOT NULL "
			+ " ORDER BY consult.afspraak_id DESC, consult.datum_opgeslagen DESC ";
	
	private static final String SQL_SELECT_VISIT = "SELECT consult._id,datum_opgeslagen,datetime,notities"
			+ " FROM consult"
			+ " LEFT JOIN afspraak ON consult.afspraak_id = afspraak._id"
			+ " WHERE consult._id =  ?";
	
	/**
	 * The IS NOT NULL filters are needed because NOT IN against a list containing NULL matches no
	 * rows, which would keep every appointment.
	 */
	private static final String SQL_DELETE_APPOINTMENTS = "DELETE FROM afspraak WHERE _id"
			+ " NOT IN (SELECT afspraak_id FROM consult WHERE afspraak_id IS NOT NULL) AND _id"
			+ " NOT IN (SELECT vervolgafspraak_id FROM consult WHERE vervolgafspraak_id IS NOT NULL)";
	
	private SQLiteDatabase mDb;

	public VisitDatabaseHelper(Context context) {
		mDb = DatabaseHelper.getDatabase(context);
	}
	
	public Cursor getPastVisits(long user_id) {
		return mDb.rawQuery(SQL_SELECT_VISITS, new String[] { String.valueOf(user_id) });
	}

	/**
	 * Returns the number of consult rows removed, 0 when the id is unknown; the appointment
	 * cleanup runs either way.
	 */
	public int deletePastVisit(long visitId) {
		// First delete visit.
		int deletedRows = mDb.delete("consult", "_id=" + String.valueOf(visitId), null);
		
		// Then delete appointments no longer referenced by any visit.
		mDb.execSQL(SQL_DELETE_APPOINTMENTS);	
		
		return deletedRows;
	}
	
	/**
	 * Returns the number of rows updated; a non-null save time makes the visit show up in
	 * getPastVisits.
	 */
	public int setSaveTime(long visitId, long time) {
		ContentValues values = new ContentValues();
		values.put("datum_opgeslagen", time);
		return mDb.update("consult", values, "_id=" + String.valueOf(visitId), null);
	}

	public Cursor getVisit(long rowId) {
		return mDb.rawQuery(SQL_SELECT_VISIT, new String[] { String.valueOf(rowId) });
	}


}
