package nl.evvilio.android.thuisarts.views.pickerdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import nl.evvilio.android.thuisarts.R;

/**
 * Edits only the hour and minute of a given instant. The date, seconds and milliseconds of that
 * instant are carried through unchanged. The result goes back to the caller in milliseconds.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Expected types: VALUE is a long in epoch milliseconds, VIEW_ID an int, TIMEZONE_NAME a time
     * zone ID string, and SHOW24HRS a boolean.
     */
    public static final String PICKER_BUNDLEKEY_VALUE = "nl.evvilio.android.integerpickerdialog.bundlekey.value";
    public static final String PICKER_BUNDLEKEY_VIEW_ID = "nl.evvilio.android.integerpickerdialog.bundlekey.viewid";
    public static final String PICKER_BUNDLEKEY_TIMEZONE_NAME = "nl.evvilio.android.integerpickerdialog.bundlekey.timezonename";
    public static final String PICKER_BUNDLEKEY_SHOW24HRS = "nl.evvilio.android.integerpickerdialog.bundlekey.24hrs";
    private int mReferencedViewId;
    /**
     * Taken when the fragment instance is created. A time zone name in the bundle replaces it.
     */
    private TimeZone mTimeZone = Calendar.getInstance().getTimeZone(); //Default to system default time zone
    private boolean mShow24hrs = true;  //Default to showing 24 hours instead of 12
    //Used to interact with the parent activity or fragment (depending on how this object was made
    private DateTimeDialogCallback mListener;
    private TimePicker mTimePickerView;
    /**
     * Holds the original instant in mTimeZone. getTime() overwrites its hour and minute in place.
     */
    private Calendar mCalendar;

    @Override
    @NonNull//It appears this Method will never return null, use Android's built-in annotations to specify this.
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof DateTimeDialogCallback) {
                mListener = (DateTimeDialogCallback) getTargetFragment();
            } else
                throw new IllegalArgumentException("The calling fragment must implement the DateTimeDialogCallback interface!");
        } else if (getActivity() instanceof DateTimeDialogCallback) {
            mListener = (DateTimeDialogCallback) getActivity();
        } else {
            throw new IllegalArgumentException("The calling activity must implement the DateTimeDialogCallback interface!");
        }

        //Get the original values from the bundle object
        //Only do this when the screen is being created fresh (bundle can be null while screen rotating)
        Bundle b;
        // Unlike the number pickers, a bundle is required here. A missing VALUE reads as 0, the
        // epoch. An unknown time zone ID makes TimeZone.getTimeZone fall back to GMT.
        if (savedInstanceState != null)
            b = savedInstanceState;
        else if (getArguments() != null)
            b = getArguments();
        else
            throw new IllegalArgumentException("Bundle must be passed in with the time and referenced view id.");

        //Retrieve date/time value, view id and time zone and time format
        long currentTime = b.getLong(PICKER_BUNDLEKEY_VALUE);
        //The view id to which to return the data (could otherwise give back wrong data when screen is rotated)
        mReferencedViewId = b.getInt(PICKER_BUNDLEKEY_VIEW_ID);
        //Initialize the time zone of the dialog
        if (b.containsKey(PICKER_BUNDLEKEY_TIMEZONE_NAME))
            mTimeZone = TimeZone.getTimeZone(b.getString(PICKER_BUNDLEKEY_TIMEZONE_NAME));
        //Initialize the time format (24 or 12 hours)
        if (b.containsKey(PICKER_BUNDLEKEY_SHOW24HRS))
            mShow24hrs = b.getBoolean(PICKER_BUNDLEKEY_SHOW24HRS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dateTimePicker = View.inflate(getActivity(), R.layout.time_picker, null);
        builder.setView(dateTimePicker)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The picker is read only when OK is pressed. Cancel leaves mCalendar
                        // untouched.
                        long currentTime = getTime();
                        if (mListener != null) {
                            mListener.onDateTimeSet(currentTime, mReferencedViewId);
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

        //Calendar the date was originally selected as the return value of this dialog
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(mTimeZone);
        mCalendar.setTimeInMillis(currentTime);
        // Hour and minute are taken in mTimeZone, not the device zone, so the picker shows the
        // wall-clock time of that zone.
        int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = mCalendar.get(Calendar.MINUTE);

        //Get the views to work with
        mTimePickerView = (TimePicker) dateTimePicker.findViewById(R.id.timePicker);
        //Set current values
        mTimePickerView.setIs24HourView(mShow24hrs);
        // setHour/setMinute exist from API 23. Older versions need the deprecated
        // setCurrentHour/setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePickerView.setHour(currentHour);
            mTimePickerView.setMinute(currentMinute);
        } else {
            mTimePickerView.setCurrentHour(currentHour);
            mTimePickerView.setCurrentMinute(currentMinute);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Keeps the picked time, the view id, the zone and the 24-hour setting for the dialog that a
     * recreated activity shows again, as onCreateDialog reads them from the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PICKER_BUNDLEKEY_VALUE, getTime());
        outState.putInt(PICKER_BUNDLEKEY_VIEW_ID, mReferencedViewId);
        outState.putString(PICKER_BUNDLEKEY_TIMEZONE_NAME, mTimeZone.getID());
        outState.putBoolean(PICKER_BUNDLEKEY_SHOW24HRS, mShow24hrs);
    }

    /**
     * @return Returns the picked date + time in milliseconds
     */
    private long getTime() {
        int currentHour;
        int currentMinute;
        // Same API 23 split as when setting the values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentHour = mTimePickerView.getHour();
            currentMinute = mTimePickerView.getMinute();
        } else {
            currentHour = mTimePickerView.getCurrentHour();
            currentMinute = mTimePickerView.getCurrentMinute();
        }
        //Put the values back into the calendar object
        mCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
        mCalendar.set(Calendar.MINUTE, currentMinute);
        // For example, an original 10:15:30 with 14:00 picked yields 14:00:30 on the same day in
        // mTimeZone.
        return mCalendar.getTimeInMillis();
    }
}
