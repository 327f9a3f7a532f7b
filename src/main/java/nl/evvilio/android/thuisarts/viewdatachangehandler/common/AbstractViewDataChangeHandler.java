package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one view to one column of one record. It loads the stored value into the view on
 * construction and writes later view changes back to that same record.
 */
public abstract class AbstractViewDataChangeHandler {
	public enum DataChangeStage {
		BEFORE_DATABASE, AFTER_DATABASE;
	}

	public interface ViewInterpreter {
		String interpret(View v, String text);
	}

	public interface DataChangedListener {
		public void onDataChanged(AbstractViewDataChangeHandler source,
				View view, DataChangeStage time, boolean silent);
	}

	/**
	 * Called from the base constructor, so subclass field initializers have not run yet. The value
	 * may be null.
	 */
	abstract void setField(String value);

	/**
	 * Runs after setField, so loading the initial value does not itself trigger a database write.
	 */
	abstract void setFieldChangedListener();

	protected View watchedView;

	protected HandledDataSource dSource;

	protected List<ViewInterpreter> interpreters = new ArrayList<ViewInterpreter>();

	private long mRecordId;

	private String mColumnName;

	/**
	 * This variable is used to keep track of the 'state' of the data being updated with multiple key-presses.
	 */
	EditTextDataHandler.DirtyState isDirty = EditTextDataHandler.DirtyState.FALSE;

	private List<DataChangedListener> mListeners = new ArrayList<AbstractViewDataChangeHandler.DataChangedListener>();

	private boolean mSilent = false;

	/**
	 * Constructor that handles shared operations needed for initialization of the abstract base class
	 */
	private AbstractViewDataChangeHandler(View view, HandledDataSource dSource,
			String columnName, List<ViewInterpreter> interpreters) {
		this.dSource = dSource;
		this.mColumnName = columnName;
		this.watchedView = view;
		if (interpreters != null) {
			// The entries are copied into this handler's own list, so later changes to the
			// caller's list have no effect here.
			this.interpreters.addAll(interpreters);
		}
	}

	/**
	 * Constructor to use when a database cursor (selected) is supplied
	 */
	AbstractViewDataChangeHandler(View view, Cursor c,
			HandledDataSource dSource, String columnName,
			List<ViewInterpreter> interpreters) {
		this(view, dSource, columnName, interpreters);
		// The cursor must already be positioned on the row. The primary key read here is the
		// record that every later update and delete targets.
		mRecordId = c.getLong(c.getColumnIndex(dSource.getPrimaryKeyName()));
		setField(c.getString(c.getColumnIndex(columnName)));
		setFieldChangedListener();
	}

	/**
	 * Constructor to use when a selected database row (class object) is supplied
	 */
	AbstractViewDataChangeHandler(View view, DatabaseRecord row,
			HandledDataSource dSource, String columnName,
			List<ViewInterpreter> interpreters) {
		this(view, dSource, columnName, interpreters);
		mRecordId = row.get_id();
		setField(row.getColumnValue(columnName));
		setFieldChangedListener();
	}

	private void updateDatabaseField(String text) {
		/*
		 * Before updating database field. Listener hooks can, for example, be used to do integrity checks on the
		 * 'previous' field value (that will be overwritten)
		 */
		for (DataChangedListener listener : mListeners) {
			listener.onDataChanged(this, watchedView,
					DataChangeStage.BEFORE_DATABASE, mSilent);
		}

		int updatedRows = dSource.updateField(mColumnName, text, mRecordId);
		if (updatedRows > 0) {
			/*
			 * After updating database field; for example, to update any layout files that were hidden or shown
			 * depending on the input filled.
			 */
			for (DataChangedListener listener : mListeners) {
				listener.onDataChanged(this, watchedView,
						DataChangeStage.AFTER_DATABASE, mSilent);
			}
			/* reset silent flag */
			setSilent(false);
		}
	}

	/**
	 * Interpreters run in list order, each receiving the previous one's output, before the value
	 * is written.
	 */
	void updateDatabaseField(View view, String text) {
		text = applyInterpreters(view, text);
		updateDatabaseField(text);
	}

	private String applyInterpreters(View view, String text) {
		for (ViewInterpreter interpreter : interpreters) {
			text = interpreter.interpret(view, text);
		}
		return text;
	}

	/**
	 * Null listeners are dropped, so the notification loops never meet a null entry.
	 */
	void addListener(DataChangedListener dataChangedListener) {
		if (dataChangedListener != null) {
			mListeners.add(dataChangedListener);
		}
	}

	private void setSilent(boolean silent) {
		mSilent = silent;
	}

	public void deleteRecord() {
		dSource.removeRecord(mRecordId);
	}
}
