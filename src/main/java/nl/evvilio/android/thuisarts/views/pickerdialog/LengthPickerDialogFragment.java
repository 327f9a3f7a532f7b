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
 * Shows a length as two wheels, whole metres on the left and leftover centimetres on the right. On
 * OK it reports the combined value in centimetres, together with the view id it was opened for.
 */
public class LengthPickerDialogFragment extends DialogFragment {
	/**
	 * Argument keys, all read as ints. VALUE is the total length in centimetres. The large and
	 * small ranges bound the metre wheel and the centimetre wheel separately.
	 */
	public static final String PICKER_BUNDLEKEY_VALUE = "value";
	public static final String PICKER_BUNDLEKEY_MAXVALUE_LARGE = "large_value_max";
	public static final String PICKER_BUNDLEKEY_MINVALUE_LARGE = "large_value_min";
	public static final String PICKER_BUNDLEKEY_MAXVALUE_SMALL = "small_value_max";
	public static final String PICKER_BUNDLEKEY_MINVALUE_SMALL = "small_value_min";
	public static final String PICKER_BUNDLEKEY_VIEW_ID = "viewid";
	NumberPicker npLarge;
	NumberPicker npSmall;
	int mReferencedViewId;
	MetricSystem mMetricSystem = MetricSystem.METER;
	int mMaxLargeValue = 20;
	int mMinLargeValue = 0;
	int mMaxSmallValue = 99;
	int mMinSmallValue = 0;
	int mCurrentValue = 150;
	int mCurrentLargeValue = 1;     //Current integer value of the large unit measurement
	int mCurrentSmallValue = 50;    //Current integer value of the small unit measurement
	String mLargeSuffix = "";
	String mSmallSuffix = "";
	LengthPickerDialogListener mListener;

	@NonNull//It appears this Method will never return null, use Android's built-in annotations to specify this.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A set target fragment takes precedence over the activity. If that fragment lacks the
		// interface, this throws instead of falling back to the activity.
		if (getTargetFragment() != null) {
			if (getTargetFragment() instanceof LengthPickerDialogListener) {
				mListener = (LengthPickerDialogListener) getTargetFragment();
			}
			else
				throw new IllegalArgumentException("The calling fragment must implement the LengthPickerDialogListener interface!");
		} else if (getActivity() instanceof LengthPickerDialogListener) {
			mListener = (LengthPickerDialogListener) getActivity();
		} else {
			throw new IllegalArgumentException("The calling activity must implement the LengthPickerDialogListener interface!");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.double_integer_picker, null);
		//Get the 2 NumberPickers
		npLarge = (NumberPicker) view.findViewById(R.id.numberPickerLeft);
		npSmall = (NumberPicker) view.findViewById(R.id.numberPickerRight);
		//Check if the right ids exist
		if (npLarge == null || npSmall == null)
			throw new IllegalStateException("View must contain View with resource name 'R.id.numberPickerLeft' and a View with resource name 'R.id.numberPickerRight' could be found in the layout.");

		builder.setView(view)
				// Add action buttons
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						int m = npLarge.getValue();     //Get the value of the numberpicker containing the large units (meters)
						int cm = npSmall.getValue();    //Get the value of the numberpicker containing the small units (centimeters)
						// For example, 1 m on the left and 75 cm on the right reports 175.
						cm = cm + (m * 100);            //Add the number of meters*100 to the centimetres (in case meters is larger than 0

						if (mListener != null) {
							mListener.onLengthSet(cm, mReferencedViewId);
						}
						dialog.dismiss();  //Hide the dialog
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//Hide the dialog
						dialog.dismiss();
					}

				});

		//Get the original values from the bundle object
		Bundle b = null;
		// Saved state wins over the arguments. Keys missing from the chosen bundle keep the field
		// defaults. A missing view id reads as 0.
		if (savedInstanceState != null)
			b = savedInstanceState;
		else if (getArguments() != null)
			b = getArguments();

		//Get passed values
		if (b != null) {
			if (b.containsKey(PICKER_BUNDLEKEY_VALUE)) {
				mCurrentValue = b.getInt(PICKER_BUNDLEKEY_VALUE);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MAXVALUE_LARGE)) {
				mMaxLargeValue = b.getInt(PICKER_BUNDLEKEY_MAXVALUE_LARGE);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MINVALUE_LARGE)) {
				mMinLargeValue = b.getInt(PICKER_BUNDLEKEY_MINVALUE_LARGE);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MAXVALUE_SMALL)) {
				mMaxSmallValue = b.getInt(PICKER_BUNDLEKEY_MAXVALUE_SMALL);
			}
			if (b.containsKey(PICKER_BUNDLEKEY_MINVALUE_SMALL)) {
				mMinSmallValue = b.getInt(PICKER_BUNDLEKEY_MINVALUE_SMALL);
			}
			mReferencedViewId = b.getInt(PICKER_BUNDLEKEY_VIEW_ID);
		}

		//Calculate values for the metric system used
		if (mMetricSystem == MetricSystem.METER) {
				//Get the large part of the distance value (meters)
				mCurrentLargeValue = Double.valueOf(Math.floor(mCurrentValue / 100)).intValue();
				//Get the small part of the distance value (centimeterses)
				mCurrentSmallValue = mCurrentValue - (mCurrentLargeValue * 100);
				//Set suffix strings for the numberpickers
				mLargeSuffix = "m"; //Set suffix for large units numberpicker
				mSmallSuffix = "cm"; //Set suffix for small units numberpicker
		}

		//TODO: What if I want to switch off the list/use defaults?!?!?!?!?!?!?!

		//Set the current value for both numberpickers (setMax/Min value has an effect on the originals this way, needs to be possible to restore these as well)
		if (mCurrentLargeValue < mMinLargeValue || mCurrentLargeValue > mMaxLargeValue)
			throw new IllegalStateException("The current integer value (" + mCurrentLargeValue + ") for the large length selector is smaller than the minimum value (" + mMinLargeValue + ") or larger than the maximum value (" + mMaxLargeValue + ") of the integer selection wheel.");
		// Both halves of the split must fall inside their own ranges or the dialog throws. For
		// example, 175 splits into 1 and 75, so the small range must reach at least 75. The
		// default small maximum of 99 covers the default value of 150, which splits into 1 and 50.
		if (mCurrentSmallValue < mMinSmallValue || mCurrentSmallValue > mMaxSmallValue)
			throw new IllegalStateException("The current integer value (" + mCurrentSmallValue + ") for the small length selector is smaller than the minimum value (" + mMinSmallValue + ") or larger than the maximum value (" + mMaxSmallValue + ") of the integer selection wheel.");
		//To prevent possible problems, set the max value to the picker first, the min value, then the value.
		npLarge.setMaxValue(mMaxLargeValue);
		// NumberPicker rejects negative minimum and maximum values. The value is set only after
		// both ranges, so it is not clamped to a stale range.
		npLarge.setMinValue(mMinLargeValue);
		npSmall.setMaxValue(mMaxSmallValue);
		npSmall.setMinValue(mMinSmallValue);
		//Set the current value
		npLarge.setValue(mCurrentLargeValue);
		npSmall.setValue(mCurrentSmallValue);
		//Make the picker use the right key events
		npLarge.setFocusable(true);
		npSmall.setFocusable(true);
		npLarge.setFocusableInTouchMode(true);
		npSmall.setFocusableInTouchMode(true);
		//Set the numbers to be displayed
		String[] largeListEntries = new String[npLarge.getMaxValue() - npLarge.getMinValue() + 1];
		// One label per value from min to max, each with its suffix. For example, min 1 and max 2
		// give "1m" and "2m". getValue() still returns the integer, not the label.
		for (int i = 0; i < largeListEntries.length; i++)
			largeListEntries[i] = String.valueOf(mMinLargeValue + i) + mLargeSuffix;
		npLarge.setDisplayedValues(largeListEntries);
		String[] smallListEntries = new String[npSmall.getMaxValue() - npSmall.getMinValue() + 1];
		for (int i = 0; i < smallListEntries.length; i++)
			smallListEntries[i] = String.valueOf(mMinSmallValue + i) + mSmallSuffix;
		npSmall.setDisplayedValues(smallListEntries);

		return builder.create();
	}

	/**
	 * Keeps the length on the wheels, the ranges and the view id for the dialog that a recreated
	 * activity shows again, as onCreateDialog reads them from the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PICKER_BUNDLEKEY_VALUE, npSmall.getValue() + npLarge.getValue() * 100);
		outState.putInt(PICKER_BUNDLEKEY_MAXVALUE_LARGE, mMaxLargeValue);
		outState.putInt(PICKER_BUNDLEKEY_MINVALUE_LARGE, mMinLargeValue);
		outState.putInt(PICKER_BUNDLEKEY_MAXVALUE_SMALL, mMaxSmallValue);
		outState.putInt(PICKER_BUNDLEKEY_MINVALUE_SMALL, mMinSmallValue);
		outState.putInt(PICKER_BUNDLEKEY_VIEW_ID, mReferencedViewId);
	}

	//May need to set the distance unit (default = meter)
	public void setMetricSystem(MetricSystem metricSystem) {
		// Read only in onCreateDialog, so it has an effect only when called before the dialog is
		// created.
		this.mMetricSystem = metricSystem;
	}

	public enum MetricSystem {
		METER;
		//NOTE: Write something to check if the device uses the metric or imperial system (default = metric)
	}

	/**
	 * length is in centimetres. viewId is the value passed under PICKER_BUNDLEKEY_VIEW_ID.
	 */
	public interface LengthPickerDialogListener {
		void onLengthSet(int length, int viewId);
	}
}
