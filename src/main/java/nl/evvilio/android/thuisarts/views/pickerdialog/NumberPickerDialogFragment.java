package nl.evvilio.android.thuisarts.views.pickerdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import nl.evvilio.android.thuisarts.R;

/**
 * Single-wheel integer picker. On OK it reports the selected value with the view id it was opened
 * for.
 */
public class NumberPickerDialogFragment extends DialogFragment {
	public static final String PICKER_BUNDLEKEY_VALUE = "value";
	public static final String PICKER_BUNDLEKEY_MAXVALUE = "maxvalue";
	public static final String PICKER_BUNDLEKEY_MINVALUE = "minvalue";
	public static final String PICKER_BUNDLEKEY_VIEW_ID = "viewid";
	NumberPicker np;
	int mReferencedViewId;
	int mMaxValue = 20;
	int mMinValue = 0;
	int mCurrentValue = 0;
	NumberPickerDialogListener mListener;

	@NonNull//It appears this Method will never return null, use Android's built-in annotations to specify this.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A set target fragment takes precedence. If it lacks the interface, this throws instead
		// of using the activity.
		if (getTargetFragment() != null) {
			if (getTargetFragment() instanceof NumberPickerDialogListener) {
				mListener = (NumberPickerDialogListener) getTargetFragment();
			}
			else
				throw new IllegalArgumentException("The calling fragment must implement the NumberPickerDialogListener interface!");
		} else if (getActivity() instanceof NumberPickerDialogListener) {
			mListener = (NumberPickerDialogListener) getActivity();
		} else {
			throw new IllegalArgumentException("The calling activity must implement the NumberPickerDialogListener interface!");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.single_integer_picker, null);
		np = (NumberPicker) view.findViewById(R.id.numberPicker);
		//Check if the right id exists
		if (np == null)
			throw new IllegalStateException("No View with a resource name 'R.id.numberPicker' could be found in the layout.");

		builder.setView(view)
				// Add action buttons
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mListener != null) {
							mListener.onNumberSet(np.getValue(), mReferencedViewId);
						}
						//Hide the dialog
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Hide the dialog
						dialog.dismiss();
					}
				});

		//Get the original values from the bundle object
		Bundle b = null;
		// Saved state wins over the arguments. Missing keys keep the defaults (value 0, range
		// 0..20), and a missing view id reads as 0.
		if (savedInstanceState != null)
			b = savedInstanceState;
		else if (getArguments() != null)
			b = getArguments();

		//Get passed values
		if (b != null) {
			if (b.containsKey(PICKER_BUNDLEKEY_VALUE)) {
				mCurrentValue = b.getInt(PICKER_BUNDLEKEY_VALUE);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MAXVALUE)) {
				mMaxValue = b.getInt(PICKER_BUNDLEKEY_MAXVALUE);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MINVALUE)) {
				mMinValue = b.getInt(PICKER_BUNDLEKEY_MINVALUE);
			}
			mReferencedViewId = b.getInt(PICKER_BUNDLEKEY_VIEW_ID);
		}
		//Set the current value (setMax/Min value has an effect on the originals this way, needs to be possible to restore these as well)
		if (mCurrentValue < mMinValue || mCurrentValue > mMaxValue)
			throw new IllegalStateException("The current integer value (" + mCurrentValue + ") is smaller than the minimum value (" + mMinValue + ") or larger than the maximum value (" + mMaxValue + ") of the integer selection wheel.");
		//To prevent possible problems, set the max value to the picker first, the min value, then the value.
		np.setMaxValue(mMaxValue);
		// NumberPicker rejects negative bounds. The value goes in last, so it is not clamped
		// against the previous range.
		np.setMinValue(mMinValue);
		// With wrapping off, the wheel stops at min and max instead of cycling round. It is set
		// after the range, as older platforms turn wrapping on again in setMinValue/setMaxValue.
		np.setWrapSelectorWheel(false);
		np.setValue(mCurrentValue);
		//Make the picker use the right key events
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);

		return builder.create();
	}

	/**
	 * Keeps the wheel's value, the range and the view id for the dialog that a recreated activity
	 * shows again, as onCreateDialog reads them from the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PICKER_BUNDLEKEY_VALUE, np.getValue());
		outState.putInt(PICKER_BUNDLEKEY_MAXVALUE, mMaxValue);
		outState.putInt(PICKER_BUNDLEKEY_MINVALUE, mMinValue);
		outState.putInt(PICKER_BUNDLEKEY_VIEW_ID, mReferencedViewId);
	}

	/**
	 * number is the picker value itself. viewId echoes PICKER_BUNDLEKEY_VIEW_ID.
	 */
	public interface NumberPickerDialogListener {
		void onNumberSet(int number, int viewId);
	}
}
