package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

/**
 * Selects the adapter item equal to the stored value.
 */
class SpinnerDataHandler extends AbstractViewDataChangeHandler {

	SpinnerDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	SpinnerDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
		Spinner spinner = ((Spinner) watchedView);
		int position = getEntryFromSpinner(spinner, value);
		spinner.setSelection(position);
	}

	@Override
	void setFieldChangedListener() {
		final Spinner spinner = ((Spinner) watchedView);
		// Both callbacks are empty, so selection changes are not written to the database.
		final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// at this moment, there is no further functionality
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// at this moment, there is no further functionality
			}
		};
		/*
		 *  set listener in post with runnable to prevent register calls to onItemSelected() when spinner
		 *  is registered and initialized with cursor
		 */
		spinner.post(new Runnable() {
			
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(listener);
			}
		});
	}

	/**
	 * Uses the item's equals, so items must compare equal to the stored String. Null or an
	 * unmatched value gives -1.
	 */
	private int getEntryFromSpinner(Spinner spinner, String value) {
		int pos = -1;
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i=0; i<spinner.getAdapter().getCount(); i++) {
			if (adapter.getItem(i).equals(value)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

}
