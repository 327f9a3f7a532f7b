/*
 * Shows a blood type as its text label while keeping the raw blood type index in mNumber.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;

import nl.evvilio.android.thuisarts.views.pickerdialog.BloodtypePickerDialogFragment;

public class BloodTypeFormatTextView extends NumberFormatTextView {
	
	public BloodTypeFormatTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BloodTypeFormatTextView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public BloodTypeFormatTextView(Context context) {
		this(context, null, -1);
	}

	@Override
	public void setNumber(int bloodtypeIndex) {
		mNumber = bloodtypeIndex;
		// The index is looked up as a BloodType whose message string resource becomes the shown
		// text, so the label differs from the stored number.
		this.setText(getContext().getString(
				BloodtypePickerDialogFragment.BloodType.getBloodType(bloodtypeIndex).getMessageId()));
	}

}
