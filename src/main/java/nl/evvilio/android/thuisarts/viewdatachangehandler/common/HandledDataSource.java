/*
 * Wraps one SQLite table for the view handlers, optionally narrowed to rows whose filter columns
 * equal fixed values. The constructor checks the filter arrays, builds a parameterised SELECT from
 * them and opens a writable database. getRecords runs that SELECT with the filter values bound.
 * getRecord finds one row by primary key or inserts a new one carrying the filter values.
 * updateField and removeRecord change single rows by the key the handlers hold.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HandledDataSource {

	private SQLiteDatabase db;
	private AbstractDatabaseHelper mDbHelper;
	private String mTableName;
	private String[] mWhereVars;
	private String[] mWhereArgs;
	private String mPrimaryKeyName;
	
	private StringBuilder mSelectRecordsSql = new StringBuilder("SELECT * FROM ");
	private String mNullColumn;
	
	public HandledDataSource(AbstractDatabaseHelper dbHelper, String tableName,
			String primaryKeyName, String[] whereArgExprs, String[] whereArgs) {
		
		// Both filter arrays must be null together or have equal lengths, e.g. {"a","b"} with
		// {"1"} throws, while two empty arrays pass.
		if (whereArgs == null && whereArgExprs != null || (whereArgs != null && whereArgExprs == null) || (whereArgs != null && whereArgs.length != whereArgExprs.length)) {
			throw new IllegalStateException("whereVars and whereArgs arguments must be of the same length");
		}
		mDbHelper = dbHelper;
		mTableName = tableName;
		mWhereVars = whereArgExprs;
		mWhereArgs = whereArgs;
		mPrimaryKeyName = primaryKeyName;
		mSelectRecordsSql.append(mTableName);
		if (whereArgExprs != null && whereArgExprs.length != 0) {
			mSelectRecordsSql.append(" WHERE ");
			int i = 0;
			for (String s : whereArgExprs) {
				// For {"a","b"} this yields "WHERE a = ?  AND b = ? ", whose placeholders
				// getRecords fills from mWhereArgs in the same order.
				mSelectRecordsSql.append(s).append(" = ? ");
				
				if (i < whereArgExprs.length - 1) {
					mSelectRecordsSql.append(" AND ");
				}
				i++;
			}
		}
		open();
	}
	
	public String[] getWhereArgs() {
		return mWhereArgs;
	}
	
	private void open() {
		db = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	public AbstractDatabaseHelper getDbHelper() {
		return mDbHelper;
	}
	
	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}
	
	public Cursor getRecord(final Long pk) {
		Cursor c;
		// A null key, or a key with no matching row, yields a newly inserted row instead of an
		// empty cursor.
		if (pk == null) {
			c = createNewRecord();
		} else {
			c = db.query(mTableName, null,
					mPrimaryKeyName + " = " + pk, null, null, null,
					null);
			if (c.getCount() > 1) {
				throw new IllegalStateException(
						"The getRecord() method can only return a single record. Check the database contents and structure; something is wrong.");
			} else if (c.getCount() == 0) {
				c.close();
				c = createNewRecord();
			}
			// The base handler's cursor constructor reads columns without moving the cursor, so it
			// must already be on the first row here.
			c.moveToFirst();
		}
		return c;
	}


	public int updateField(String columnName, String value, long _id) {
		ContentValues values = new ContentValues();
		values.put(columnName, value);
		return db.update(mTableName, values, mPrimaryKeyName + " = " + _id, null);
	}

	public String getSelectRecordsSQLStatement() {
		return mSelectRecordsSql.toString();
	}

	public SQLiteOpenHelper getDatabaseHelper() {
		return mDbHelper;
	}

	public Cursor createNewRecord() {
		ContentValues cv = null;
		// New rows get the filter values so that getRecords selects them again.
		if (mWhereVars != null && mWhereVars.length != 0) {
			cv = new ContentValues();
			for (int i=0; i<mWhereVars.length;i++) {
				cv.put(mWhereVars[i], mWhereArgs[i]);
			}
		}
		String nullCol = null;
		// With no values to insert, SQLite needs the name of a nullable column to accept the
		// otherwise empty insert.
		if (cv == null) {
			nullCol = findNullColumnName();
		}
		long newId = db.insert(mTableName, nullCol, cv);
		return getRecord(newId);
	}

	public int removeRecord(long _id) {
		return db.delete(mTableName, mPrimaryKeyName + " = " + _id, null);
	}

	private String findNullColumnName() {
		if (mNullColumn == null) {
			Cursor c = db.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(1);
					if (name.equals(mPrimaryKeyName)) {
						// ignore primary key as this can be NULL
						continue;
					}
					if (mWhereVars == null || mWhereVars.length == 0) {
						mNullColumn = name;
						c.close();
						return mNullColumn;
					} else {
						boolean isVarName = false;
						for (String s : mWhereVars) {
							if (name.equals(s)) {
								isVarName = true;
							}
						}
						if (!isVarName) {
							mNullColumn = name;
							c.close();
							return mNullColumn;
						}
					}
				} while (c.moveToNext());
				c.close();
			}
			// Reached when every column is the primary key or a filter column.
			throw new IllegalStateException("A null column for the 'null-column-hack' could not be identified.");
		}
		return mNullColumn;
	}

	public String getPrimaryKeyName() {
		return mPrimaryKeyName;
	}

	public Cursor getRecords(String columnOrderBy) {
		String sql = getSelectRecordsSQLStatement();
		if (columnOrderBy != null) {
			sql += " ORDER BY " + columnOrderBy;
		}
		return db.rawQuery(sql, mWhereArgs);
	}
	
	public List<DatabaseRecord> cursorToObjects(Cursor c) {
	    List<DatabaseRecord> r = new ArrayList<DatabaseRecord>();
	    // Reads every row starting from the first, whatever the cursor's position on entry, and
	    // leaves it after the last row.
	    c.moveToFirst();
	    while(!c.isAfterLast()) {
	        r.add(new DatabaseRecord(c, mPrimaryKeyName));
	        c.moveToNext();
	    }
	    return r;
	}
}
