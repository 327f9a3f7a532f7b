/*
 * Binds a RadioGroup to a column that holds the label of the chosen button. Loading checks the
 * child button whose text equals the stored value. A later change writes the checked button's text
 * back through the base update.
 */
package nl.evvilio.android.thuisarts.viewdatachangehandler.common;

import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

class RadioGroupDataHandler extends AbstractViewDataChangeHandler {

	RadioGroupDataHandler(View view, Cursor c, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, c, dSource, column, interpreters);
	}

	RadioGroupDataHandler(View view, DatabaseRecord row, HandledDataSource dSource,
			String column, List<ViewInterpreter> interpreters) {
		super(view, row, dSource, column, interpreters);
	}

	@Override
	void setField(String value) {
		RadioGroup rg = ((RadioGroup) watchedView);
		// The id is the matching button's id, 0 for a null value, or -1 when no label matches;
		// check(-1) clears the selection.
		int id = getEntryFromRadioGroup(rg, value);
		rg.check(id);
	}

	@Override
	void setFieldChangedListener() {
		((RadioGroup) watchedView)
			.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A cleared selection (-1), or the 0 checked for a null value, names no button
					// and leaves the stored value as it is.
					View checked = group.findViewById(checkedId);
					if (checked != null) {
						updateDatabaseField(group, ((TextView) checked).getText().toString());
					}
				}
			});
	}
	
	private int getEntryFromRadioGroup(RadioGroup rg, String selected) {
		if (selected != null) {
			for (int i=0; i<rg.getChildCount(); i++) {
				// Every child is cast to RadioButton, so the group must hold only radio buttons.
				RadioButton button = (RadioButton) rg.getChildAt(i);
				String text = button.getText().toString();
				if (selected.equals(text)) {
					return button.getId();
				}
			}
		} else {
			return 0;
		}
		return -1;
	}

}
