/*
 * Builds and edits a medication reminder made of a name, a start and stop date, and a table of 0
 * to 15 daily times. onCreate reads the user, medication and reminder ids from saved state and
 * arguments, and from them picks new or existing mode. onActivityCreated then either loads the
 * stored reminder through ReminderTimeDatabaseHelper or shows the passed medication name. Picker
 * dialogs targeted at this fragment report back through onNumberSet and onDateTimeSet, which
 * redraw the time table or update the date views. saveReminder validates the fields, writes the
 * reminder and its times, schedules notifications, leaves the screen and broadcasts to
 * ScheduleNotificationReceiver, while the delete item removes a stored reminder after
 * confirmation.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.ReminderTimeDatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.ThuisartsApplication;
import nl.evvilio.android.thuisarts.notification.ScheduleNotificationReceiver;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;
import nl.evvilio.android.thuisarts.views.pickerdialog.DatePickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.DateTimeDialogCallback;
import nl.evvilio.android.thuisarts.views.pickerdialog.NumberPickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.TimePickerDialogFragment;

public class NewMedicationReminderFragment extends ActivityCallbackBaseFragment implements View.OnClickListener, NumberPickerDialogFragment.NumberPickerDialogListener, DateTimeDialogCallback {
	private static final String FRAGMENT_TAG_DIALOG = "dialog_tag";
	/**
	 * The two mode values are only compared with each other: MODE_EXISTING shows the delete item
	 * and makes saving update rather than insert.
	 */
	private static final int MODE_NEW = 3;
	private static final int MODE_EXISTING = 4;
	private TextView mNameText;
	private TableLayout mTable;
	private DateTimeFormatTextView mStartDataText;
    private DateTimeFormatTextView mStopDataText;
    /**
     * Null until known; mReminderId comes from a bundle, from the lookup by medication id, or from
     * the insert in saveReminder.
     */
    private Long mReminderId;
    private Long mMedicationId;
    private Long mUserId;
    private int mNumberReminders;
    private String mMedName;
	private ReminderTimeDatabaseHelper mDbHelper;
	private int mMode;
	/**
	 * Start and stop dates in milliseconds, kept to seed the date pickers; they default to the
	 * moment of construction.
	 */
	private Long mDateTimeStart;
    private Long mDateTimeStop;

    /**
     * Base factory storing only the user id, which opens an empty new reminder.
     */
    public static NewMedicationReminderFragment newInstance(Long userId){
        NewMedicationReminderFragment f = new NewMedicationReminderFragment();
        Bundle args = new Bundle();
        args.putLong(MainActivity.BUNDLEKEY_USER_ID, userId);
        f.setArguments(args);
        return f;
    }

    /**
     * Adds a medication; if that medication already has a stored reminder, onCreate switches to
     * editing it.
     */
    public static NewMedicationReminderFragment newInstance(Long userId, String medicationName, Long medicationId){
        NewMedicationReminderFragment f = newInstance(userId);
        Bundle args = f.getArguments();
        args.putString(MainActivity.BUNDLEKEY_MEDICATION_NAME, medicationName);
        args.putLong(MainActivity.BUNDLEKEY_MEDICATIONID, medicationId);
        f.setArguments(args);
        return f;
    }

    /**
     * Opens a stored reminder for editing by its id.
     */
    public static NewMedicationReminderFragment newInstance(Long userId, Long reminderId){
        NewMedicationReminderFragment f = newInstance(userId);
        Bundle args = f.getArguments();
        args.putLong(MainActivity.BUNDLEKEY_REMINDERID, reminderId);
        f.setArguments(args);
        return f;
    }

    public NewMedicationReminderFragment() {
        super();
        mMedName = "";
        mNumberReminders = 0;
        mDateTimeStart = Calendar.getInstance().getTimeInMillis();
        mDateTimeStop = Calendar.getInstance().getTimeInMillis();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The mode is reset before the bundles are read, since reading them may raise it to
        // MODE_EXISTING.
        mMode = MODE_NEW;

        // The helper must exist before getMemberVarsFromBundle, which queries it for a
        // medication's reminder.
        mDbHelper = new ReminderTimeDatabaseHelper(getActivity());

        if (savedInstanceState != null) {
            getMemberVarsFromBundle(savedInstanceState);
        }
        // Arguments are read after saved state, so for keys present in both, the argument values
        // win.
        if (getArguments() != null) {
            getMemberVarsFromBundle(getArguments());
        }

		// Every factory stores a user id, so this fires only for a fragment built without one.
		if (mUserId == null) {
			throw new IllegalStateException("" +
					"The fragment expects the user record identifier.");
		}

        setHasOptionsMenu(true);
	}

    /**
     * Copies only the keys that are present and leaves other fields as they were. A medication id
     * takes precedence: the reminder id key is then ignored and the mode comes from the database
     * lookup, so a medication without a stored reminder stays in MODE_NEW.
     */
    private void getMemberVarsFromBundle(Bundle bundle) {
        if (bundle.containsKey(MainActivity.BUNDLEKEY_USER_ID)) {
            mUserId = bundle.getLong(MainActivity.BUNDLEKEY_USER_ID);
        }
        if (bundle.containsKey(MainActivity.BUNDLEKEY_MEDICATION_NAME)) {
            mMedName = bundle.getString(MainActivity.BUNDLEKEY_MEDICATION_NAME);
        }
        if (bundle.containsKey(MainActivity.BUNDLEKEY_MEDICATIONID)) {
            mMedicationId = bundle.getLong(MainActivity.BUNDLEKEY_MEDICATIONID);
            // check if there is already a reminder set for the medication
            Long reminderId = mDbHelper.getReminderIdByMedicationId(mMedicationId);
            if (reminderId != null){
                mReminderId = reminderId;
                mMode = MODE_EXISTING;
            }
        } else {
            if (bundle.containsKey(MainActivity.BUNDLEKEY_REMINDERID)){
                // Opening with a reminder id, we are editing an existing reminder
                mReminderId = bundle.getLong(MainActivity.BUNDLEKEY_REMINDERID);
                mMode = MODE_EXISTING;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are skipped because putLong takes a primitive long and would fail on
        // unboxing.
        if (mMedicationId != null) {
            outState.putLong(MainActivity.BUNDLEKEY_MEDICATIONID, mMedicationId);
        }
        if (mReminderId != null) {
            outState.putLong(MainActivity.BUNDLEKEY_REMINDERID, mReminderId);
        }
        if (mUserId != null) {
            outState.putLong(MainActivity.BUNDLEKEY_USER_ID, mUserId);
        }
        if (mMedName != null) {
            outState.putString(MainActivity.BUNDLEKEY_MEDICATION_NAME, mMedName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item is inflated only on large screens; on other layouts saving goes through
        // the bottom save button when the layout has one.
        if (AppLogic.hasLargeScreen(getActivity())) {
            inflater.inflate(R.menu.save, menu);
        }
        inflater.inflate(R.menu.delete, menu);
        // Delete applies only to a stored reminder, so it stays hidden while creating one.
        if (mMode != MODE_EXISTING) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_delete:
                showAlertDialogDelete();
                ret = true;
                break;
            case R.id.action_save:
                saveReminder();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nieuwe_medicatieherinnering_fragment,container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This fragment is the click listener for the count and date setters, the optional save
		// button and every table row, and onClick tells them apart by view id.
		View v = getView();
		if (v != null) {
			mNameText = (TextView) v.findViewById(R.id.nameMedicine);
			mTable = (TableLayout) v.findViewById(R.id.timesPerDayTable);

            mStartDataText = (DateTimeFormatTextView) v.findViewById(R.id.startDateTextView);
            mStopDataText = (DateTimeFormatTextView) v.findViewById(R.id.stopDateTextView);

			v.findViewById(R.id.setNumberOfReminders).setOnClickListener(this);
			v.findViewById(R.id.setStart).setOnClickListener(this);
			v.findViewById(R.id.setStop).setOnClickListener(this);

            // Stored reminders take name, dates and times from the database; new ones show only
            // the passed medication name and an empty table.
            if (mMode == MODE_EXISTING) {
                setFieldsFromDatabase();
            } else {
                mNameText.setText(mMedName);
            }

            // the layout may contain a save button at the bottom as an alternative to the menu item
            View bottomSaveButton = getView().findViewById(R.id.bottomSaveButton);
            if (bottomSaveButton != null){
                bottomSaveButton.setOnClickListener(this);
            }
        }
	}

	/**
	 * Each cursor row carries one daily time plus the reminder's name, start and stop. The times
	 * are gathered from all rows and the rest is read from the first, so at least one row is
	 * needed. Going through setTimesPerDayView keeps mNumberReminders equal to the number of drawn
	 * rows.
	 */
	private void setFieldsFromDatabase() {
		mDbHelper = new ReminderTimeDatabaseHelper(getActivity());
		Cursor cursor = mDbHelper.getRemindersTimes(mReminderId);
		
		long[] times = new long[cursor.getCount()];
		int index = cursor.getColumnIndex("datetime");
		
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// The cursor position serves as the array index, so the times keep the cursor's order.
			times[cursor.getPosition()] = cursor.getLong(index);
		}

		// Rewinds to read the reminder-wide columns from the first row.
		cursor.moveToFirst();
		
		index = cursor.getColumnIndex("naam");
		String name = cursor.getString(index);
		mNameText.setText(name);
		
		index = cursor.getColumnIndex("date_start");
		long starttime = cursor.getLong(index);
		mStartDataText.setTime(starttime);
		// Mirroring the loaded date into the field makes the date picker open on it.
		mDateTimeStart = starttime;
		
		index = cursor.getColumnIndex("date_stop");
		long stoppingtime = cursor.getLong(index);
		mStopDataText.setTime(stoppingtime);
		mDateTimeStop = stoppingtime;
		cursor.close();
		
		setTimesPerDayView(times.length);
		drawTimeTable(times);
	}

    @Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setNumberOfReminders) {
			DialogFragment numberPickFragment = new NumberPickerDialogFragment();
			Bundle bundle = new Bundle();
			// The picker offers 0 to 15. Its result reaches onNumberSet, which replaces any edited
			// row times with calcTimeIntervals defaults.
			bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mNumberReminders);
			bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE, 15);
			bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE, 0);
			bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.timesPerDayTextView);
			numberPickFragment.setTargetFragment(this, 0);
			numberPickFragment.setArguments(bundle);
			numberPickFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
		} else if (id == R.id.setStart) {
			DialogFragment datePickFragment = new DatePickerDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putLong(DatePickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mDateTimeStart);
			// The view id passed along is returned in onDateTimeSet, which uses it to decide
			// whether start or stop was picked.
			bundle.putInt(DatePickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.startDateTextView);
			datePickFragment.setTargetFragment(this, 0);
			datePickFragment.setArguments(bundle);
			datePickFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
		} else if (id == R.id.setStop) {
			DialogFragment datePickFragment = new DatePickerDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putLong(DatePickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mDateTimeStop);
			bundle.putInt(DatePickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.stopDateTextView);
			datePickFragment.setTargetFragment(this, 0);
			datePickFragment.setArguments(bundle);
			datePickFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
        } else if (id == R.id.bottomSaveButton) {
            saveReminder();
        } else {
			// a row of the times table was clicked
			DateTimeFormatTextView timeTextView = (DateTimeFormatTextView)v.findViewById(R.id.timeTextField);
			long time = timeTextView.getTimeInMillis();
			DialogFragment timePickFragment = new TimePickerDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putLong(TimePickerDialogFragment.PICKER_BUNDLEKEY_VALUE, time);
			bundle.putInt(TimePickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, id);
			// Row times are milliseconds after midnight, as calcTimeIntervals produces them, and
			// the picker is told to read them in UTC.
			bundle.putString(TimePickerDialogFragment.PICKER_BUNDLEKEY_TIMEZONE_NAME, "UTC");
			timePickFragment.setTargetFragment(this, 0);
			timePickFragment.setArguments(bundle);
			timePickFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
		}
	}

    /**
     * The checks run in order: a missing date, zero reminders or an empty name, then start after
     * stop, then stop already past. The first failure shows a toast and nothing is written. For
     * example, a start of tomorrow with a stop of yesterday is caught by the second check before
     * the third.
     */
    private void saveReminder(){
        if (mStartDataText.getTimeInMillis() == null ||
                mStopDataText.getTimeInMillis() == null ||
                mNumberReminders == 0 ||
                mNameText.getText().length() == 0) {
            showAlertDialogIncomplete();
        } else if (mStartDataText.getTimeInMillis() > mStopDataText.getTimeInMillis()) {
            showAlertDialogInvalidDate();
        } else if (mStopDataText.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            showAlertDialogDatesInPast();
        } else {
            AppLogic.sendAnalyticsEvent(getActivity().getApplication(), ThuisartsApplication.ANALYTICS_CATEGORY_MEDICATION_REMINDER, ThuisartsApplication.ANALYTICS_ACTION_NEW_MEDICATION_REMINDER, "");
            // A new reminder is inserted and its id kept, and the switch to MODE_EXISTING makes a
            // later save update it. A stored one is updated and its old times are deleted, so the
            // inserts below replace them rather than add to them.
            if (mMode == MODE_NEW) {
                mReminderId = mDbHelper.newReminder(mUserId, mMedicationId, mNameText.getText().toString(), mStartDataText.getTimeInMillis(), mStopDataText.getTimeInMillis());
                mMode = MODE_EXISTING;
            } else {
                mDbHelper.updateReminder(mReminderId, mNameText.getText().toString(), mStartDataText.getTimeInMillis(), mStopDataText.getTimeInMillis());
                mDbHelper.deleteAllReminderTimes(mReminderId);
            }
            // Times are read back from the table rows rather than recomputed, so edits made to
            // single rows are stored and scheduled.
            mDbHelper.insertReminderTimes(mReminderId, getTimesFromTable());
            mDbHelper.scheduleNotifications(mReminderId, getTimesFromTable(), mStartDataText.getTimeInMillis(), mStopDataText.getTimeInMillis());
            Toast.makeText(getActivity(), R.string.reminder_saved, Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();

            // ask the receiver to schedule the notifications
            Intent i = new Intent(getActivity(), ScheduleNotificationReceiver.class);
            i.setAction("nl.evvilio.android.thuisarts.notification.ACTION_SCHEDULE_NOTIFICATION");
            getActivity().sendBroadcast(i);
        }
    }

    /**
     * Removes the reminder row and its times; this is called from the delete confirmation.
     */
    private void deleteReminder() {
        mDbHelper.deleteReminder(mReminderId);
        mDbHelper.deleteAllReminderTimes(mReminderId);
    }

	/**
	 * Does nothing when the view is gone, and in that case mNumberReminders is not updated either.
	 */
	private void setTimesPerDayView(int numberTimesPerDay) {
		View v = getView();
		if (v != null) {
			String text = "" + String.valueOf(numberTimesPerDay) + " " + getActivity().getString(R.string.per_day);
			TextView timesPerDayText = (TextView) v.findViewById(R.id.timesPerDayTextView);
			timesPerDayText.setText(text);
			mNumberReminders = numberTimesPerDay;
		}		
	}
	
	@Override
	public void onNumberSet(int newNumber, int viewID) {
		setTimesPerDayView(newNumber);
        long[] timeIntervals = calcTimeIntervals(newNumber);
        drawTimeTable(timeIntervals);
	}

    /**
     * Rebuilds the rows for the given times. Child 0 is the header, so removal runs from the last
     * child down to index 1. Each new row gets id j from 1, equal to its child index, which
     * onClick and onDateTimeSet rely on.
     */
    public void drawTimeTable(long[] dailyReminderTimes) {
        // we remove all views from the table except for the header:
        int childCount = mTable.getChildCount();
        for (int i=childCount-1; i > 0; i--){
            mTable.removeViewAt(i);
        }

        // then we add the number of rows we need
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int j=1; j <= dailyReminderTimes.length; j++){
            int rowTypeId = R.layout.tablerow_datetimeview_nextdrawable;
            View rowview = inflater.inflate(rowTypeId, mTable, false);
            rowview.setOnClickListener(this);
            rowview.setId(j);
            mTable.addView(rowview);
        }

        // fill the rows with the reminder times
        fillTimeIntervals(mTable, dailyReminderTimes);
    }

    @Override
    public void onDateTimeSet(Long timeInMilliseconds, int viewID){
		if (viewID == R.id.startDateTextView) {
			mStartDataText.setTime(timeInMilliseconds);
			mDateTimeStart = timeInMilliseconds;
		} else if (viewID == R.id.stopDateTextView) {
			mStopDataText.setTime(timeInMilliseconds);
			mDateTimeStop = timeInMilliseconds;
		} else {
			// here the view id = index row in table
			ViewGroup rowView = (ViewGroup)mTable.getChildAt(viewID);
			DateTimeFormatTextView timeText = (DateTimeFormatTextView) rowView.findViewById(R.id.timeTextField);
			timeText.setTime(timeInMilliseconds);
		}
	}

    /**
     * Spreads n times evenly between a start and a stop hour, given as milliseconds after
     * midnight. The defaults are 9:00 to 21:00, and some counts adjust the stop hour or both
     * hours. For n=3 the interval is 12 h * 3600000 / 2 = 21600000, giving 32400000, 54000000 and
     * 75600000, which are 9:00, 15:00 and 21:00. For n=8 the steps are 10.5 h / 7 = 5400000 (1.5
     * h), ending at 19:30. n=1 gives only 9:00, and n=0 returns an empty array.
     */
    private long[] calcTimeIntervals(int n) {
        float startHour = 9; // reference start point
        float stopHour = 21; // reference stop point
        if (n == 6) stopHour = 21.5f;
        if (n == 8) stopHour = 19.5f;
        if (n == 10) {
            startHour = 8.5f;
            stopHour = 22.0f;
        }
        if (n == 11) stopHour = 19.0f;
        if (n == 12) stopHour = 20.0f;
        if (n == 14) stopHour = 22.0f;
        if (n == 15) {
            startHour = 8.0f;
            stopHour = 22.0f;
        }

        int interval_milliseconds;
        if (n == 1) {
            interval_milliseconds = 0;
        } else {
            // With n at most 15 the span is at most 14 h, so the int milliseconds stay far below
            // the int limit.
            interval_milliseconds = (int) (((stopHour - startHour) * 3600.0 * 1000.0) / ((n * 1.0) - 1.0));
        }

        int start_milli_seconds = (int) (startHour * 3600 * 1000);
        //align reminders to the start time
        long[] reminderTimes = new long[n];
        for (int i=0;i<n;i++){
            reminderTimes[i] = start_milli_seconds + (interval_milliseconds * i);
        }

        return reminderTimes;
    }

    /**
     * Writes the time and label into rows 1 to length, so the table must already hold that many
     * rows after the header, as drawTimeTable ensures.
     */
    private void fillTimeIntervals(ViewGroup table, long[] reminderTimes) {
        String timeReminder = getString(R.string.time_reminder);
        int childCount = reminderTimes.length;
        for (int j = 0;j < childCount; j++){
            long time = reminderTimes[j];
            ViewGroup rowView = (ViewGroup) table.getChildAt(j+1); // the first child is the header
            DateTimeFormatTextView timeTextField = (DateTimeFormatTextView) rowView.findViewById(R.id.timeTextField);
            timeTextField.setTime(time);

            TextView nameText = (TextView) rowView.findViewById(R.id.nameTextField);
            // retrieve time text name from android resources
            String buffer = new StringBuilder(timeReminder).append(" ").append(String.valueOf(j+1)).append(":").toString();
            nameText.setText(buffer);
        }
    }

    private Long[] getTimesFromTable(){
        // The array has one slot per row minus the header, so an empty table yields an empty
        // array.
        Long[] alarms = new Long[mTable.getChildCount()-1];// -1 because, don't forget our header row!
        for(int i = 1; i<mTable.getChildCount(); i++){
            View rowView = mTable.getChildAt(i);
            DateTimeFormatTextView timeText = (DateTimeFormatTextView) rowView.findViewById(R.id.timeTextField);
            long alarm = timeText.getTimeInMillis();
            alarms[i-1] = alarm;
        }
        return alarms;
    }

    private void showAlertDialogIncomplete() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.incomplete_gegevens_message), Toast.LENGTH_SHORT).show();
    }

    private void showAlertDialogInvalidDate() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_before_start_date_message),Toast.LENGTH_SHORT).show();
    }

    private void showAlertDialogDatesInPast() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.dates_in_past_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirming deletes the reminder and leaves the screen; cancelling only closes the dialog.
     */
    private void showAlertDialogDelete() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_reminder)
                .setMessage(R.string.delete_reminder_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReminder();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.action_about)
                .show();
    }

    @Override
    protected String getFragmentTag() {
        return MainActivity.FRAGMENT_TAG_MEDICATION_REMINDER;
    }

}
