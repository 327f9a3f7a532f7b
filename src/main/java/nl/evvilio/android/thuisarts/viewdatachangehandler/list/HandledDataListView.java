/*
 * A LinearLayout that shows one inflated child per record from a HandledDataSource and binds
 * chosen views in each child to table columns through ViewDataHandlerFactory. One of the two
 * handle overloads must run first: it stores the source, entry layout, view ids and columns, then
 * startDatabaseAccess builds the SQL. That SQL is either queried at once on the calling thread or
 * handed to a loader whose onLoadFinished rebuilds the children. fillHandledView and addEntry keep
 * rows and the children in the same order, so child i shows rows[i]. Field edits, inserted rows
 * and finished loads go to registered DataChangedListeners, and child clicks go to one
 * ListItemClickedListener.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;

import nl.evvilio.android.thuisarts.viewdatachangehandler.common.AbstractViewDataChangeHandler;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.DatabaseRecord;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;

public class HandledDataListView extends LinearLayout implements 
	LoaderManager.LoaderCallbacks<Cursor>, AbstractViewDataChangeHandler.DataChangedListener, View.OnClickListener {

	/**
	 * Values for mLoadType: each handle overload sets one of them before startDatabaseAccess
	 * branches on it.
	 */
	public static final int DATA_LOAD_TYPE_UI_THREAD = 0;
	public static final int DATA_LOAD_TYPE_WORKER_THREAD = 1;

	/**
	 * Rebuilt by startDatabaseAccess and read later by onCreateLoader, so it must hold the new
	 * statement before restartLoader is called.
	 */
	private StringBuilder sqlStatement = new StringBuilder();
	/**
	 * Records in display order; getDatabaseRecord, createHandledView and deleteEntry index into
	 * this list by child position.
	 */
	private List<DatabaseRecord> rows = new ArrayList<DatabaseRecord>();
	private ListItemClickedListener mClickListener;
	
	private List<DataChangedListener> mListeners = new ArrayList<DataChangedListener>();
	private HandledDataSource dSource;

	private List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters;

	/**
	 * to_columns[i] is the column bound to the view with id from_views[i], so to_columns needs at
	 * least as many entries as from_views.
	 */
	private String[] to_columns;
	private int[] from_views;
	private int entryLayoutId;

	private LoaderManager mLoaderManager;
	/**
	 * Stays -1 on the UI-thread path, which never touches the loader manager.
	 */
	private int mLoaderId = -1;
	/** workerThread|uiThread */
	private int mLoadType = -1;

	public HandledDataListView(Context context) {
		super (context);
	}
	
	public HandledDataListView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public void handle(LoaderManager loaderManager, int loaderId, HandledDataSource dSource,
	        String addToOrderByClause, int entry_layout_id, int[] from_views,
	        String[] to_columns, List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters) {
	    // Set before startDatabaseAccess reads it, so this call takes the loader path.
	    mLoadType = DATA_LOAD_TYPE_WORKER_THREAD;
	    
	    this.dSource = dSource;
		this.entryLayoutId = entry_layout_id;
		this.to_columns = to_columns;
		this.from_views = from_views;
		this.interpreters = interpreters;
		
		mLoaderManager = loaderManager;
		mLoaderId = loaderId;
		
		startDatabaseAccess(addToOrderByClause);
	}

    public void handle(HandledDataSource dSource, String addToOrderByClause,
	        int entry_layout_id, int[] from_views, String[] to_columns,
			List<AbstractViewDataChangeHandler.ViewInterpreter> interpreters) {
	    mLoadType = DATA_LOAD_TYPE_UI_THREAD;
	    
		this.dSource = dSource;
		this.entryLayoutId = entry_layout_id;
		this.to_columns = to_columns;
		this.from_views = from_views;
		this.interpreters = interpreters;

		startDatabaseAccess(addToOrderByClause);
	}

    /**
     * Will setup all variables for selecting data and starts the load
     * over the UI Thread or the WorkerThread, depending on set dataLoadType.
     * 
     * @param addToOrderByClause
     */
    private void startDatabaseAccess(String addToOrderByClause) {
        // For example, with addToOrderByClause "name" this becomes the source's select followed by
        // " ORDER BY name"; a null or empty clause adds no ordering.
        sqlStatement = new StringBuilder(dSource.getSelectRecordsSQLStatement());
		
		if (addToOrderByClause != null && !addToOrderByClause.equals("")) {
			sqlStatement.append(" ORDER BY ").append(addToOrderByClause);
		}
	
		if (mLoadType == DATA_LOAD_TYPE_UI_THREAD) {
            // This path queries and inflates on the calling thread. Old children are removed
            // first, so a reload does not duplicate rows.
            Cursor c = dSource.getSQLiteDatabase().rawQuery(sqlStatement.toString(),
				    dSource.getWhereArgs());
            removeAllViews();
            fillHandledView(c);
		} else {
		    // restartLoader drops any loader already under this id and calls onCreateLoader again,
		    // so a repeated handle call runs the newly built statement; the results arrive in
		    // onLoadFinished.
		    mLoaderManager.restartLoader(mLoaderId, null, this);
		}
	
    }

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
	    // Runs sqlStatement with the source's where args off the main thread.
	    return new SQLiteCursorLoader(getContext(), dSource.getDatabaseHelper(), sqlStatement.toString(), dSource.getWhereArgs());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	    // The old children are cleared before the refill, and listeners are told only after the
	    // new children exist, so they can act on them.
	    removeAllViews();
        fillHandledView(cursor);
        
        for (DataChangedListener listener : mListeners) {
            listener.onLoaderFinish(this);
        }
	}

    /**
     * Will create child views for each record in the specified cursor.
     * @param c
     */
    private void fillHandledView(Cursor c) {
        // Replaces rows completely; each child is built from rows[i] and sends its clicks to
        // onClick.
        rows = dSource.cursorToObjects(c);
        
        for (int i = 0; i < rows.size(); i++) {
            final View child = createHandledView(i, null, this);
            child.setOnClickListener(this);
            addView(child);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the records and the views together so that positions still match.
        rows.clear();
        removeAllViews();
    }

    /**
	 * Create a table row for a newly added one to the HandledDataListView, and
	 * let all listeners know.
	 * */
	public void addEntry(int position) {
		Cursor newRow = dSource.createNewRecord();
		// Wraps the cursor of the new record, keyed by the source's primary key column.
		final DatabaseRecord record = new DatabaseRecord(newRow, dSource.getPrimaryKeyName());
		
		// position must lie from 0 to rows.size(), or this throws; addEntry() passes rows.size()
		// to append.
		rows.add(position, record);
		
        // This must come after rows.add because createHandledView reads rows.get(position). The
        // child goes in at the same position, so child i keeps showing rows[i].
        final View child = createHandledView(position, null, this);
        child.setOnClickListener(this);
		addView(child, position);
		
		for (DataChangedListener listener : mListeners) {
			listener.onRowInsert(this, record, child);
		}
	}

	public void addEntry() {
		addEntry(rows.size());
	}
	
	public DatabaseRecord deleteEntry(int position) {
		DatabaseRecord record = rows.get(position);

		// The record leaves both the list and the data source, but its child view stays, so the
		// caller must remove that view itself to keep children and rows aligned.
		rows.remove(record);
		dSource.removeRecord(record.get_id());
		
		return record;
	}
	
	public int getCount() {
		return rows.size();
	}

	public View createHandledView(int position, View convertView,
			ViewGroup parent) {
		DatabaseRecord row = rows.get(position);
		

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflated without attaching to parent, so the caller can add it at the matching
			// index.
			convertView = inflater.inflate(entryLayoutId, parent, false);

		}

		for (int i = 0; i < from_views.length; i++) {
			int viewId = from_views[i];
			// Each id in from_views must name a TextView or subclass, or the cast throws; ids not
			// found in the layout are skipped.
			TextView watchedView = (TextView) convertView
					.findViewById(viewId);
			if (watchedView != null) {
				// Passing this as listener routes every field change to onDataChanged; the handler
				// kept as tag is what removeEmptyTextViewRecords reads back.
				watchedView.setTag(ViewDataHandlerFactory.handle(watchedView, row, dSource,
						to_columns[i], interpreters, this));
			}
		}
		
		return convertView;
	}

	@Override
	public void onDataChanged(AbstractViewDataChangeHandler helper, View changedView,
	        AbstractViewDataChangeHandler.DataChangeStage dataChangeState, boolean silent) {
		// The stage and silent flags are dropped; listeners only learn which view changed.
		for (DataChangedListener listener : mListeners) {
			listener.onFieldUpdate(this, changedView);
		}
	}

	/**
	 * Add listener that will be informed about onFieldUpdate,onLoaderFinish,onRowInsert
	 * 
	 * @param listener
	 */
	public void addDataChangedListener(DataChangedListener listener) {
		mListeners.add(listener);
	}
	
	public DatabaseRecord getDatabaseRecord(int position) {
		return rows.get(position);
	}
	
	public DatabaseRecord getDatabaseRecord(View child) {
		// indexOfChild gives -1 for a view that is not a direct child, and rows.get(-1) throws.
		return getDatabaseRecord(indexOfChild(child));
	}

	public void removeEmptyTextViewRecords() {
		// Delete the records of all empty text entries.
		for (int i=0; i<getChildCount(); i++) {
			// Only direct children that are TextViews themselves are checked; an inflated row
			// whose root is a ViewGroup is passed over.
			if (getChildAt(i) instanceof TextView) {
				TextView v = (TextView)getChildAt(i);
				// Strips all whitespace, so text such as " \n " counts as empty and its record is
				// deleted through the handler in the tag.
				String text = v.getText().toString().replaceAll("\\s", "");

				if (text.isEmpty()) {
					AbstractViewDataChangeHandler h = (AbstractViewDataChangeHandler)v.getTag();
					h.deleteRecord();
				}
			}
		}
	}
	
	public boolean lastTextViewIsEmpty() {
		if (getLastChild() != null && getLastChild() instanceof TextView) {
			TextView v = (TextView)getLastChild();
			
			// Remove all whitespace in between words.
			String text = v.getText().toString().replaceAll("\\s", "");
			if (text.isEmpty()) {
				return true;
			}

		}
		return false;
	}
	
	public View getLastChild() {
		// null when there are no children, which lastTextViewIsEmpty treats as not empty.
		return getChildCount() == 0 ? null : getChildAt(getChildCount()-1);
	}

    public void setOnItemClickedListener(ListItemClickedListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until setOnItemClickedListener has supplied a listener.
        if (mClickListener != null) {
            mClickListener.onListItemClicked(this, v);
        }
    }

    public interface ListItemClickedListener {
        public void onListItemClicked(HandledDataListView listView, View item);
    }

    public interface DataChangedListener {
        public void onFieldUpdate(HandledDataListView listView, View changedView);

        public void onRowInsert(HandledDataListView listView, DatabaseRecord record, View recordView);

        public void onLoaderFinish(HandledDataListView listView);
    }

}
