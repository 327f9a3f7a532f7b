package nl.evvilio.android.thuisarts.views.pickerdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import nl.evvilio.android.thuisarts.R;

/**
 * The {@link DatePickerDialogFragment} is a {@link DialogFragment} that contains a {@link DatePicker}
 * to select a date, optionally in a given {@link TimeZone}.
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Callers build the argument bundle with these key strings, so changing a key stops their
     * values from being read.
     */
    public static final String PICKER_BUNDLEKEY_VIEW_ID = "nl.evvilio.android.integerpickerdialog.bundlekey.viewid";
    public static final String PICKER_BUNDLEKEY_VALUE = "nl.evvilio.android.integerpickerdialog.bundlekey.value";
    public static final String PICKER_BUNDLEKEY_TIME_ZONE_NAME = "nl.evvilio.android." +
            "integerpickerdialog.bundlekey.timezonename";

    private DateTimeDialogCallback mListener;
    private Calendar mCalendar;
    private int mReferencedViewId;
    private DatePicker mDatePickerView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getTargetFragment() != null) {
            if (!(getTargetFragment() instanceof DateTimeDialogCallback)) {
                throw new IllegalArgumentException("The calling fragment must implement the" +
                        " DateTimeDialogCallback interface!");
            }
            mListener = (DateTimeDialogCallback) getTargetFragment();
        } else {
            if (!(getActivity() instanceof DateTimeDialogCallback)) {
                throw new IllegalArgumentException("The calling activity must implement the" +
                        " DateTimeDialogCallback interface!");
            }
            mListener = (DateTimeDialogCallback) getActivity();
        }

        // Saved state wins over arguments, and with neither the dialog cannot open. A missing
        // value key reads as 0, the epoch, and a missing view id reads as 0.
        Bundle bundleToHandle;

        // The savedInstanceState is prioritized, because it contains more recent data
        // than if it was handled from the arguments, which is the intial state
        if (savedInstanceState != null) {
            bundleToHandle = savedInstanceState;
        } else if (getArguments() != null) {
            bundleToHandle = getArguments();
        } else {
            throw new IllegalArgumentException("Bundle must be passed in with the time and referenced " +
                    "view id.");
        }

        // obtain the time to display from a certain activity
        long currentTime = bundleToHandle.getLong(PICKER_BUNDLEKEY_VALUE);

        // set the view ID of the original referencing view
        mReferencedViewId = bundleToHandle.getInt(PICKER_BUNDLEKEY_VIEW_ID);

        TimeZone timeZone;

        // obtain the time zone name when it has been passed in to the bundle
        if (bundleToHandle.containsKey(PICKER_BUNDLEKEY_TIME_ZONE_NAME)) {
            // TimeZone.getTimeZone returns GMT for an unrecognised name instead of failing.
            timeZone = TimeZone.getTimeZone(bundleToHandle.getString(PICKER_BUNDLEKEY_TIME_ZONE_NAME));
        } else {
            // Without a zone name the device default zone is used.
            timeZone = Calendar.getInstance().getTimeZone();
        }

        // inflate the date_picker layout for the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.date_picker, null);
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // mCalendar still holds the loaded time of day and zone, so only year,
                        // month and day differ in the result.
                        long time = getTime();

                        if (mListener != null) {
                            // Send the event back to the calling fragment or activity
                            mListener.onDateTimeSet(time, mReferencedViewId);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Date fields are read in the requested zone, so the picker can show a different day than
        // the device zone would. Example: 23:30 UTC read in a zone one hour ahead shows the next
        // day.
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(timeZone);
        mCalendar.setTimeInMillis(currentTime);

        final int year = mCalendar.get(Calendar.YEAR);
        final int month = mCalendar.get(Calendar.MONTH);
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);

        mDatePickerView = (DatePicker) view.findViewById(R.id.datePicker);
        // DatePicker months are zero-based like Calendar.MONTH, so the value passes through
        // unchanged.
        mDatePickerView.updateDate(year, month, day);

        return builder.create();
    }

    /**
     * Keeps the picked date, the zone and the view id for the dialog that a recreated activity
     * shows again, as onCreateDialog reads them from the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PICKER_BUNDLEKEY_VALUE, getTime());
        outState.putInt(PICKER_BUNDLEKEY_VIEW_ID, mReferencedViewId);
        outState.putString(PICKER_BUNDLEKEY_TIME_ZONE_NAME, mCalendar.getTimeZone().getID());
    }

    /**
     * Create the unix time based on the date that was set in the {@link DatePicker}, keeping the
     * time of day and time zone of the calendar.
     *
     * @return The representation of the time in milliseconds since the epoch.
     */
    private long getTime() {
        int year = mDatePickerView.getYear();
        int month = mDatePickerView.getMonth();
        int day = mDatePickerView.getDayOfMonth();

        // Only the date fields change; hour, minute and zone stay as loaded in onCreateDialog.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);

        return mCalendar.getTimeInMillis();
    }
}
