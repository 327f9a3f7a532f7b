/*
 * Binds a DateTimeFormatTextView to a column that holds a time in milliseconds as text. It
 * overrides both hooks, so the parent's plain-text watcher is never added. Loading parses the
 * stored string into the view's time, and every later text change writes the view's
 * getTimeInMillis value back, not the displayed text.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;

public class DateTimeDataHandler extends TextViewDataHandler {

	public DateTimeDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	public DateTimeDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
		// Null or empty leaves the view's time untouched. Any other non-numeric text makes
		// Long.parseLong throw NumberFormatException inside the constructor.
		if (value != null && !value.equals("")) {
			long time = Long.parseLong(value);
			((DateTimeFormatTextView) watchedView).setTime(time);
		}
	}

	@Override
	void setFieldChangedListener() {
		((TextView) watchedView).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reading the time from the view rather than from s keeps the stored value
				// numeric, e.g. "1700000000000", whatever format is on screen.
				String longAsString = String.valueOf(((DateTimeFormatTextView) watchedView).getTimeInMillis());
				updateDatabaseField(watchedView, longAsString);
			}
		});
	}
}
