/*
 * Binds a plain TextView to a column and writes the full text back on every change, with no
 * batching. The stored value is shown before the watcher is added, so loading does not trigger a
 * write.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.List;

class TextViewDataHandler extends AbstractViewDataChangeHandler {

	TextViewDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	TextViewDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
	    ((TextView) watchedView).setText(value);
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
				// Text set from code fires this as well as user edits, so each later setText call
				// causes a database update.
				updateDatabaseField(watchedView, ((TextView) watchedView).getText().toString());
			}
		});
	}
}
