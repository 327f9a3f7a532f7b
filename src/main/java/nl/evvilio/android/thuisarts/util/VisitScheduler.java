package nl.evvilio.android.thuisarts.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.calendar.CalendarHelper;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;

/**
 * Takes care of a date/time selection, creation of the appointment on the database, updating the
 * visit with the new appointment and dealing with the synchronization with the device's calendar.
 */
public class VisitScheduler implements CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed visit length; every calendar event spans 30 * 60 * 1000 = 1,800,000 ms from its start.
     */
    private static final int VISIT_DURATION_MINUTES = 30;
    /**
     * Static, so it is read once when the class loads and every scheduler shows that same default
     * time, not the time it was created.
     */
    private static final Long DATE_TIME_DEFAULT = Calendar.getInstance().getTimeInMillis();
    private HandledDataSource dSourceVisit;
    private HandledDataSource dSourceAppointment;
    private TextView mSetDateButton;
    private String mUpdateColumnName;
    private DateTimeFormatTextView mDateTimeTextView;
    private View mContainerView;
    private MainActivity mActivity;
    private CheckBox mCheckBox;
    private Long mVisitId;
    private Long mAppointmentId;
    private Long mEventId;
    private int mChangeDateStringRef;
    private boolean mSilenceCheckedChange = false;
    private SchedulerPendingAction mPendingAction;
    private Long mPickedCalendar;

    public VisitScheduler(View containerView, MainActivity activity,
                          long visitId, String updateColumnName, int enterDateStringRef, int modifyDateStringRef) {
        mVisitId = visitId;
        mActivity = activity;
        mContainerView = containerView;
        mUpdateColumnName = updateColumnName;
        mChangeDateStringRef = modifyDateStringRef;

        mSetDateButton = mContainerView.findViewById(R.id.addDateForNextVisit);
        mSetDateButton.setText(enterDateStringRef);

        mDateTimeTextView = mContainerView.findViewById(R.id.dateSetDate);
        mDateTimeTextView.setTime(DATE_TIME_DEFAULT);

        dSourceVisit = new HandledDataSource(DatabaseHelper.getInstance(mActivity), "consult", "_id", null, null);
        Cursor consult = dSourceVisit.getRecord(mVisitId);
        // The visit column holds the appointment key; a zero or negative value is treated as no
        // appointment yet.
        mAppointmentId = consult.getLong(consult.getColumnIndex(mUpdateColumnName));
        consult.close();

        dSourceAppointment = new HandledDataSource(DatabaseHelper.getInstance(mActivity), "afspraak", "_id", null, null);

        mCheckBox = mContainerView.findViewById(R.id.isInAgenda);

        // The listener is registered only after the views are bound, so loading the stored
        // in_agenda value does not start a calendar action.
        if (mAppointmentId != null && mAppointmentId > 0L) {
            handleDataFields(mAppointmentId);
            changeLayoutDateSet();
        }

        mCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Binds the relevant fields to their respective views as found in the layout and handles the
     * comitting of changes.
     *
     * @param appointmentId The database key for the appointment record.
     */
    private void handleDataFields(Long appointmentId) {
        Cursor appointment = dSourceAppointment.getRecord(appointmentId);
        ViewDataHandlerFactory.handle(mContainerView.findViewById(R.id.dateSetDate), appointment, dSourceAppointment, "datetime", null, null);
        ViewDataHandlerFactory.handle(mContainerView.findViewById(R.id.isInAgenda), appointment, dSourceAppointment, "in_agenda", null, null);
        appointment.close();
    }

    /**
     * Switches the layout when an appointment has been set. Shows the date and whether or not it
     * has been put in the agenda and changes a "set" button to a "modify" button.
     */
    private void changeLayoutDateSet() {
        mContainerView.findViewById(R.id.dateSection).setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.VISIBLE);
        mSetDateButton.setText(mChangeDateStringRef);
        // setOnCheckedChangeListener keeps a single listener, so this replaces whatever was set on
        // the checkbox since the constructor.
        mCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * It creates a new appointment on the database
     *
     * @return the primary key of the new record.
     */
    private long makeNewAppointment() {
        Cursor newAppointment = dSourceAppointment.createNewRecord();
        long appointmentId = newAppointment.getLong(newAppointment.getColumnIndex(dSourceAppointment.getPrimaryKeyName()));
        newAppointment.close();
        return appointmentId;
    }

    /**
     * Manages the  presence of a the reference from the visit to the actual appointment.
     * If this is missing it will create the reference.
     */
    private void manageAppointmentField() {
        //if no appointment, make one
        if (mAppointmentId == null || mAppointmentId <= 0L) {
            // The appointment record must exist before the visit can point to it and before its
            // fields can be bound to the views.
            mAppointmentId = makeNewAppointment();
            dSourceVisit.updateField(mUpdateColumnName, String.valueOf(mAppointmentId), mVisitId);
            handleDataFields(mAppointmentId);
        }
    }

    /**
     * Creates a new appointment, a link in the consultation data and triggers the display of the
     * user interface in that case.
     *
     * @param datetime The date and time for the new appointment.
     */
    public void setDateTime(Long datetime) {
        manageAppointmentField();
        boolean changeCalendar = false;

        // The event is only moved when the checkbox says it is in the calendar and the time really
        // changed. equals is used because == on Long compares references.
        if (mDateTimeTextView.getTimeInMillis() != null
                && mCheckBox.isChecked()
                && !mDateTimeTextView.getTimeInMillis().equals(datetime))
            changeCalendar = true;

        // The new time is shown before UPDATE runs because continueWithPendingAction reads the
        // start time from this view.
        mDateTimeTextView.setTime(datetime);
        changeLayoutDateSet();

        if (changeCalendar) {
            mPendingAction = SchedulerPendingAction.UPDATE;
            continueWithPendingAction();
        }
    }

    /**
     * Dealing with the calendar insertion option. Is called when the checkbox is changed.
     * Depending on the status of the checkbox it handles the insertion action a new appointment to
     * the device or removes it.
     *
     * @param buttonView the checkbox that has been clicked.
     * @param isChecked the status of the checkbox.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Write to database
        String inAgenda = isChecked ? "1" : "0";
        // The database is written before the silence check, so unchecking from code in
        // setNotInCalendar still stores "0".
        dSourceAppointment.updateField("in_agenda", inAgenda, mAppointmentId);

        // Put in calendar
        if (mSilenceCheckedChange) {
            // The flag covers only the one change caused by setNotInCalendar; it is reset here so
            // the next user change is handled normally.
            mSilenceCheckedChange = false;
            return;
        }
        //check permissions
        mPendingAction = (isChecked) ? SchedulerPendingAction.SET : SchedulerPendingAction.REMOVE;
        continueWithPendingAction();
    }

    /**
     * It checks whether a pending action is available and handles it when that is the case.
     *
     * @see SchedulerPendingAction
     */
    private void continueWithPendingAction() {
        // A branch that returns early leaves mPendingAction as it is, so the action can resume
        // after the permission result or the calendar choice. Only finishing a branch resets it to
        // NONE.
        switch (mPendingAction) {
            case UPDATE:
                if (!checkCalendarPermissions()) {
                    return;
                }
                long startMillis = mDateTimeTextView.getTimeInMillis();
                long endMillis = startMillis + VISIT_DURATION_MINUTES * 60 * 1000;
                CalendarHelper.updateEventFromCalendar(mActivity, getEventId(), startMillis, endMillis);
                Toast.makeText(mActivity, mActivity.getString(R.string.visit_changed_in_calendar), Toast.LENGTH_SHORT).show();
                mPendingAction = SchedulerPendingAction.NONE;
                break;
            case SET:
                if (!checkCalendarPermissions()) {
                    return;
                }

                if (!checkPickedCalendar()) {
                    return;
                }

                startMillis = mDateTimeTextView.getTimeInMillis();
                endMillis = startMillis + VISIT_DURATION_MINUTES * 60 * 1000;
                String title = mActivity.getString(R.string.gp_visit);
                String description = mActivity.getString(R.string.placed_by_thuisarts_nl);
                // The start time comes from the date view, not from an argument, so SET always
                // uses the time currently shown.
                mEventId = CalendarHelper.putEventInCalendar(mActivity, mPickedCalendar, startMillis, endMillis, title, description);
                CalendarHelper.putReminderInCalendar(mActivity, mEventId, 60);//one hour before
                // 1440 minutes = 24 * 60, one day.
                CalendarHelper.putReminderInCalendar(mActivity, mEventId, 1440);//one day before
                Toast.makeText(mActivity, mActivity.getString(R.string.visit_added_to_calendar), Toast.LENGTH_SHORT).show();
                // The event id is stored with the appointment so getEventId can find the event
                // after this scheduler is created again.
                dSourceAppointment.updateField("agenda_event_id", String.valueOf(mEventId), mAppointmentId);
                // Cleared so the next SET asks for a calendar again.
                mPickedCalendar = null;
                mPendingAction = SchedulerPendingAction.NONE;
                break;
            case REMOVE:
                if (!checkCalendarPermissions()) {
                    return;
                }
                Long eventId = getEventId();

                if (eventId != null) {
                    int eventsDeleted = CalendarHelper.deleteEventFromCalendar(mActivity, eventId);
                    // The cached id is dropped even when nothing was deleted, so the next lookup
                    // reads the stored column again.
                    mEventId = null;
                    Toast.makeText(mActivity, (eventsDeleted > 0)
                            ? mActivity.getString(R.string.appointment_deleted_from_calendar)
                            : mActivity.getString(R.string.appointment_can_not_be_removed_from_calendar), Toast.LENGTH_SHORT).show();
                }
                mPendingAction = SchedulerPendingAction.NONE;
                break;
        }
    }

    /**
     * It checks whether the needed permissions are set and asks for their addition if not.
     * @return true on successful completion and false if permissions have to granted (in which case
     *         the latter will trigger a call {@link VisitScheduler#continueWithPendingAction()} on
     *         a successful permission grant).
     */
    private boolean checkCalendarPermissions() {
        // Check if we have read and write permission
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_CALENDAR);
        }

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
        }

        boolean hasCalendarPermissions = permissionsNeeded.size() == 0;

        if (!hasCalendarPermissions) {
            // Stored on the activity so the permission result can be passed back to
            // handlePermissionsRequestResult. Request code 1.
            mActivity.pendingVisitScheduler = this;
            ActivityCompat.requestPermissions(mActivity, permissionsNeeded.toArray(new String[]{}), MainActivity.PERMISSIONS_REQUEST_READ_AND_WRITE_CALENDAR);
        }

        return hasCalendarPermissions;
    }

    /**
     * It checks whether all requested permissions are accepted and if so continues
     * {@link VisitScheduler#continueWithPendingAction()}
     *
     * @param permissions an array of strings with the permissions to handle.
     * @param grantResults an array with the result per permission.
     */
    public void handlePermissionsRequestResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // A single denial cancels the action and unchecks the box, except for an UPDATE, whose
        // event stays in the calendar at its old time. An empty result array passes the loop and
        // resumes the action.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d(getClass().toString(), "No permission granted for " + permissions[i]);
                if (mPendingAction == SchedulerPendingAction.UPDATE) {
                    mPendingAction = SchedulerPendingAction.NONE;
                } else {
                    setNotInCalendar();
                }
                return;
            }
        }
        continueWithPendingAction();
    }

    /**
     * Undoes the calendar addition.
     * Triggered when something goes wrong or the the device calendar is not found.
     */
    private void setNotInCalendar() {
        // Set before setChecked so the onCheckedChanged it causes stores "0" but starts no REMOVE.
        // A box that is already unchecked causes no change, so the flag is then left clear.
        mSilenceCheckedChange = mCheckBox.isChecked();
        mCheckBox.setChecked(false);
        mPendingAction = SchedulerPendingAction.NONE;
    }

    /**
     * Shows the dialog for choosing the calendar the appointment will be added to.
     * @return false when there are no calendars or when the selection dialog is shown
     */
    private boolean checkPickedCalendar() {
        if (mPickedCalendar == null) {
            final Cursor calendarCursor = CalendarHelper.getAvailableCalendars(mActivity);
            // With no calendars the checkbox is unchecked again and the cursor is closed here.
            if (calendarCursor.getCount() == 0) {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_agendas_on_device), Toast.LENGTH_SHORT).show();
                setNotInCalendar();
                calendarCursor.close();
                return false;
            } else if (calendarCursor.getCount() > 0) {
                // The cursor stays open; the dialog uses it and closes it when a calendar is
                // picked or the choice is cancelled.
                showCalendarSelectionDialog(calendarCursor);
                return false;
            } else {
                //pick default calendar...
                calendarCursor.moveToFirst();
                mPickedCalendar = calendarCursor.getLong(CalendarHelper.PROJECTION_ID_INDEX);
                calendarCursor.close();
            }
        }
        return true;
    }

    /**
     * Shows the dialog for choosing the calendar the appointment will be added to. Is called by
     * {@link VisitScheduler#checkPickedCalendar()} when there are calendars.
     * @param availableCalendars the cursor with all available calendars.
     */
    private void showCalendarSelectionDialog(final Cursor availableCalendars) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);

        final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(mActivity,
                android.R.layout.simple_list_item_2, availableCalendars,
                new String[]{CalendarHelper.getCalendarDisplayNameColName(), CalendarHelper.getCalendarAccountNameColName()},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);

        builderSingle.setTitle(mActivity.getString(R.string.kies_agenda));
        builderSingle.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setNotInCalendar();
                availableCalendars.close();
                dialog.dismiss();
            }
        });
        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setNotInCalendar();
                availableCalendars.close();
            }
        });

        builderSingle.setAdapter(cursorAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor calendarCursor = (Cursor) cursorAdapter.getItem(which);
                // Column 0 of the calendar cursor is read as the calendar id.
                mPickedCalendar = calendarCursor.getLong(CalendarHelper.PROJECTION_ID_INDEX);
                calendarCursor.close();
                availableCalendars.close();
                dialog.dismiss();
                // Resumes the SET action now that mPickedCalendar is set.
                continueWithPendingAction();
            }
        });
        builderSingle.show();
    }

    /**
     * Gets the Event ID for the appointment event from the device.
     * @return a Long with the ID as stored with the appointment.
     */
    private Long getEventId() {
        // Returns the id from SET or from an earlier lookup before going to the database.
        if (mEventId != null) {
            return mEventId;
        }

        Cursor eventCursor = dSourceAppointment.getRecord(mAppointmentId);
        eventCursor.moveToFirst();
        // Reads the id that SET stored in agenda_event_id.
        mEventId = eventCursor.getLong(eventCursor.getColumnIndex("agenda_event_id"));
        eventCursor.close();

        return mEventId;

    }

    /**
     * Each value represents a scheduler action.
     *
     * NONE - no pending action
     * REMOVE - remove an appointment & event
     * UPDATE - update an existing appointment & event
     * SET - add a new appointment & event
     *
     * @see VisitScheduler#continueWithPendingAction()
     */
    private enum SchedulerPendingAction {NONE, REMOVE, UPDATE, SET}
}
