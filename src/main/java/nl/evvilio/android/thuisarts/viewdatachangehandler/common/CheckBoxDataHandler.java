/*
 * Binds a CheckBox to one database column that holds "1" or "0". The base constructor first loads
 * the stored value into the box and only then registers the listener, so loading writes nothing.
 * Each later check change is passed through the base class's interpreters and written to the row.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

class CheckBoxDataHandler extends AbstractViewDataChangeHandler {

	CheckBoxDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	CheckBoxDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
	    // Only the exact string "1" checks the box. Null, "0", "true" or any other text leaves it
	    // unchecked.
	    if (value != null && value.equals("1")) {
	        ((CheckBox) watchedView).setChecked(true);
	    } else {
	        ((CheckBox) watchedView).setChecked(false);
	    }
	}

	@Override
	void setFieldChangedListener() {
		((CheckBox) watchedView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		        // Writes the same "1"/"0" pair that setField reads, so a saved value shows up the
		        // same way on reload.
		        if (isChecked) {
			          updateDatabaseField(buttonView, "1");
		        } else {
	              updateDatabaseField(buttonView, "0");
		        }
		    }

		});
	}
}
