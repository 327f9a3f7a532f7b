// Stand-in for the CWAC LoaderEx SQLiteCursorLoader (library not available): loads a raw query from an SQLiteOpenHelper.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs the raw query off the main thread and keeps the last cursor, closing replaced ones; the
 * library's insert, update, delete and execSQL helpers are absent.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
	private final SQLiteOpenHelper db;
	private final String rawQuery;
	private final String[] args;
	private Cursor lastCursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = db.getReadableDatabase().rawQuery(rawQuery, args);
		if (cursor != null) {
			// fills the cursor window here, off the UI thread
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}
}
