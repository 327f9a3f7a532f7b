/*
 * Binds a NumberFormatTextView to an integer column. Loading converts the stored text to an
 * Integer for the view. After every text change, the view's getNumber result is written back
 * instead of its formatted text.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import nl.evvilio.android.thuisarts.views.NumberFormatTextView;

class FormattedNumberTextViewHandler extends AbstractViewDataChangeHandler {

	FormattedNumberTextViewHandler(View view, Cursor c,
			HandledDataSource dSource, String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	FormattedNumberTextViewHandler(View view, DatabaseRecord row,
			HandledDataSource dSource, String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
		// Skips null, empty and the literal text "null", leaving the view as it was. Other
		// non-integer text, e.g. "1.5", makes Integer.valueOf throw NumberFormatException.
		if (value != null && !value.equals("") && !value.equals("null")) {
		    ((NumberFormatTextView) watchedView).setNumber(Integer.valueOf(value));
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
				String dbValue = String.valueOf(((NumberFormatTextView) watchedView).getNumber());
				updateDatabaseField(watchedView, dbValue);
			}
		});
	}
}
