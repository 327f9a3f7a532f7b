package nl.evvilio.android.thuisarts.views.pickerdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.NumberPicker;

import nl.evvilio.android.thuisarts.R;

/**
 * Metric function to input numbers
 */

public class WeightPickerDialogFragment extends NumberPickerDialogFragment {
	/**
	 * Reuses the parent's np, range, value and view id fields but builds its own dialog. The
	 * parent's onCreateDialog is never called.
	 */
	MetricSystem mMetricSystem = MetricSystem.KG;
	/**
	 * Shadows the parent's listener field, so callers implement WeightPickerDialogListener only.
	 */
	private WeightPickerDialogListener mListener;
	private String mSuffix = "";

	@NonNull//It appears this Method will never return null, use Android's built-in annotations to specify this.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (getTargetFragment() != null) {
			if (getTargetFragment() instanceof WeightPickerDialogListener) {
				mListener = (WeightPickerDialogListener) getTargetFragment();
			} else
				throw new IllegalArgumentException("The calling fragment must implement the WeightPickerDialogListener!");
		} else if (getActivity() instanceof WeightPickerDialogListener) {
			mListener = (WeightPickerDialogListener) getActivity();
		} else {
			throw new IllegalArgumentException("The calling activity must implement the WeightPickerDialogListener interface!");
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
							mListener.onWeightSet(np.getValue(), mReferencedViewId);
						}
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
		if (savedInstanceState != null)
			b = savedInstanceState;
		else if (getArguments() != null)
			b = getArguments();

		//Get passed values
		if (b != null) {
			// Uses the same bundle keys as NumberPickerDialogFragment, so the same arguments work
			// for both.
			if (b.containsKey(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VALUE)) {
				mCurrentValue = b.getInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VALUE);
			}
			if (b.containsKey(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE)) {
				mMaxValue = b.getInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE);
			}
			if (b.containsKey(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE)) {
				mMinValue = b.getInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE);
			}
			mReferencedViewId = b.getInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID);
		}
		//Set the current value (setMax/Min value has an effect on the originals this way, needs to be possible to restore these as well)
		if (mCurrentValue < mMinValue || mCurrentValue > mMaxValue)
			throw new IllegalStateException("The current integer value (" + mCurrentValue + ") is smaller than the minimum value (" + mMinValue + ") or larger than the maximum value (" + mMaxValue + ") of the integer selection wheel.");


		// The suffix carries a leading space, so 70 is shown as "70 kilo".
		if (mMetricSystem == MetricSystem.KG) {
				mSuffix = " kilo";
		}
		//To prevent possible problems, set the max value to the picker first, the min value, then the value.
		np.setMaxValue(mMaxValue);
		np.setMinValue(mMinValue);


		//Set the list items
		String[] listEntries = new String[np.getMaxValue() - np.getMinValue() + 1];
		// One label per value from min to max. For example, min 40 and max 42 give "40 kilo", "41
		// kilo" and "42 kilo". The labels must cover the whole range set just above.
		for (int i = 0; i < listEntries.length; i++)
			listEntries[i] = String.valueOf(mMinValue + i) + mSuffix;
		np.setDisplayedValues(listEntries);
		//Set the current position of the metricpicker to the current value

		np.setValue(mCurrentValue);
		//Make the picker use the right key events
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);

		return builder.create();
	}

	/**
	 * weight is the raw picker value in whole units, not an index into the labels.
	 */
	public interface WeightPickerDialogListener {
		void onWeightSet(int weight, int viewId);
	}

	//May need to set the weight unit (default = kilogram)
	public void setMetricSystem(MetricSystem metricSystem) {
		// Read only in onCreateDialog, so it must be set before the dialog is created.
		this.mMetricSystem = metricSystem;
	}

	public enum MetricSystem {
		KG;
		//NOTE: Write something to check if the device uses the metric or imperial system (default = metric)
	}
}
