/*
 * Shows a dialog with a wheel of blood types and reports the chosen entry to a listener. The
 * listener is the target fragment when one is set, otherwise the hosting activity. The start value
 * and referenced view id come from the saved state if present, else from the arguments. Pressing
 * OK passes the wheel's value together with that view id to the listener.
 */
package nl.evvilio.android.thuisarts.views.pickerdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.widget.NumberPicker;

import java.util.EnumSet;

import nl.evvilio.android.thuisarts.R;

/**
 * The {@link BloodtypePickerDialogFragment} can be used in any activity or fragment to pick a bloodtype.
 */
public class BloodtypePickerDialogFragment extends NumberPickerDialogFragment {

    private BloodtypePickerDialogListener mListener;

    /**
     * Each constant's type id doubles as its position on the wheel, so the ids must run 0 to 8
     * without gaps or repeats.
     */
    public enum BloodType {

        TYPE_0_NULL(0, R.string.bloodtype_null),
        TYPE_0_POSITIVE(1, R.string.bloodtype_0pos),
        TYPE_A_POSITIVE(2, R.string.bloodtype_APos),
        TYPE_B_POSITIVE(3, R.string.bloodtype_BPos),
        TYPE_AB_POSITIVE(4, R.string.bloodtype_ABPos),
        TYPE_0_NEGATIVE(5, R.string.bloodtype_0neg),
        TYPE_A_NEGATIVE(6, R.string.bloodtype_ANeg),
        TYPE_B_NEGATIVE(7, R.string.bloodtype_BNeg),
        TYPE_AB_NEGATIVE(8, R.string.bloodtype_ABNeg);

        /**
         * Filled once at class load, after the constants exist. A duplicate id would overwrite an
         * entry and shrink getNumEntries.
         */
        private static final SparseArray<BloodType> indexLookup = new SparseArray<>();

        static {
            for (BloodType entry : EnumSet.allOf(BloodType.class)) {
                indexLookup.put(entry.getTypeId(), entry);
            }
        }

        private int mTypeId;
        private int mMessageId;

        BloodType(int typeId, int messageId) {
            mTypeId = typeId;
            mMessageId = messageId;
        }

        public int getTypeId() {
            return mTypeId;
        }

        public int getMessageId() {
            return mMessageId;
        }

        /**
         * Returns null for an id outside the table, such as 9 or -1.
         */
        public static BloodType getBloodType(int typeId) {
            return indexLookup.get(typeId);
        }

        public static int getNumEntries() {
            return indexLookup.size();
        }
    }

    /**
     * Creates the dialog with a picker showing all blood types, initialised from the saved state or the
     * arguments.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context;

        // A set target fragment takes precedence, and its activity supplies the context for the
        // labels. Failing the listener check here stops the dialog before any view is built.
        if (getTargetFragment() != null) {
            if (!(getTargetFragment() instanceof BloodtypePickerDialogListener)) {
                throw new IllegalArgumentException("The calling fragment must implement the " +
                        "BloodtypePickerDialogListener!");
            }
            mListener = (BloodtypePickerDialogListener) getTargetFragment();
            context = getTargetFragment().getActivity();
        } else {
            if (!(getActivity() instanceof BloodtypePickerDialogListener)) {
                throw new IllegalArgumentException("The calling activity must implement the " +
                        "BloodtypePickerDialogListener interface!");
            }
            mListener = (BloodtypePickerDialogListener) getActivity();
            context = getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.single_integer_picker, null);
        np = (NumberPicker) view.findViewById(R.id.numberPicker);

        // Without this guard the picker calls further down would fail with a bare
        // NullPointerException.
        if (np == null) {
            throw new IllegalStateException("No View with a resource name 'R.id.numberPicker' could be" +
                    " found in the layout.");
        }

        // Add action buttons
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Call the onBloodtypeSet method in the client activity
                        if (mListener != null) {
                            // The value sent is the type id, which callers can turn back into a
                            // constant with BloodType.getBloodType.
                            mListener.onBloodtypeSet(np.getValue(), mReferencedViewId);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Just dismiss
                        dialog.dismiss();
                    }
                });

        Bundle bundleToHandle = null;

        // The savedInstaceState is prioritized, because it contains more recent data
        // than if it was handled from the arguments, which is the intial state
        if (savedInstanceState != null) {
            bundleToHandle = savedInstanceState;
        } else if (getArguments() != null) {
            bundleToHandle = getArguments();
        }

        if (bundleToHandle != null) {
            // When the key is absent, mCurrentValue keeps whatever value it already held.
            if (bundleToHandle.containsKey("value")) {
                mCurrentValue = bundleToHandle.getInt("value");
            }
            // A missing "viewid" key reads as 0.
            mReferencedViewId = bundleToHandle.getInt("viewid");
        }

        // The bounds come from the inherited min and max fields, not from the blood type table.
        if (mCurrentValue < mMinValue || mCurrentValue > mMaxValue) {
            throw new IllegalStateException("The current integer value (" + mCurrentValue + ") is smaller " +
                    "than the minimum value (" + mMinValue + ") or larger than the maximum value (" +
                    mMaxValue + ") of the integer selection wheel.");
        }

        // With the minimum at 0, the picker value equals the type id. For example, a value of 3
        // selects TYPE_B_POSITIVE.
        np.setMinValue(0);
        np.setMaxValue(BloodType.getNumEntries() - 1);

        String[] listEntries = new String[BloodType.getNumEntries()];

        for (int i = 0; i < listEntries.length; i++) {
            // Label i belongs to id i. A gap in the ids would make getBloodType return null and
            // throw here.
            listEntries[i] = context.getString(BloodType.getBloodType(i).getMessageId());
        }

        // NumberPicker requires exactly max - min + 1 labels, which is nine here. The labels are
        // set before setValue so the start value shows as its name.
        np.setDisplayedValues(listEntries);
        np.setValue(mCurrentValue);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);

        return builder.create();
    }


    /**
     * ==================
     * BloodtypePickerDialogListener
     * ==================
     */

    public interface BloodtypePickerDialogListener {
        /**
         * value is the selected BloodType type id. referencedViewId is the id read from the saved
         * state or the arguments.
         */
        void onBloodtypeSet(int value, int referencedViewId);
    }

}
