/*
 * Binds an editable text view to a column but saves only when the view loses focus after an edit,
 * not on every key press. The text watcher marks the handler dirty, and the focus listener writes
 * the current text and clears the flag, so many key presses become one database write. Loading
 * happens before the watcher is added, so it does not mark the handler dirty.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

class EditTextDataHandler extends AbstractViewDataChangeHandler {

	EditTextDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	EditTextDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
	    ((TextView) watchedView).setText(value);
	}

	@Override
	void setFieldChangedListener() {
		TextWatcher textWatcher = new TextWatcher() {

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
				// Only FALSE moves to TRUE, so a DISABLED handler stays disabled and the focus
				// listener never saves it.
				if (isDirty == DirtyState.FALSE) {
					isDirty = DirtyState.TRUE;
				}
			}
		};

		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false && isDirty == DirtyState.TRUE) {
					updateDatabaseField(v, ((TextView) v).getText().toString());
					isDirty = DirtyState.FALSE;
				}
			}
		};

		((TextView) watchedView).addTextChangedListener(textWatcher);
		// setOnFocusChangeListener replaces any focus listener already on the view, unlike the
		// text watcher, which is added next to any others.
		watchedView.setOnFocusChangeListener(focusChangeListener);
	}

	enum DirtyState {
		TRUE, FALSE, DISABLED;
	}
}
