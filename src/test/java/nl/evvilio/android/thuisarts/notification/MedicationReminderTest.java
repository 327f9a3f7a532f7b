/*
 * Drives the medication reminder feature end to end under Robolectric, through the screens, the
 * app's database helpers, its broadcast receivers and the notification formatter. UI helpers find
 * views by their shown text, tap the nearest clickable ancestor and fill the picker dialog held by
 * the fragment tagged "dialog_tag". Results are read back with raw SQL on medicatieherinnering,
 * medicatieherinnering_tijd and mh_notification, from the scheduled alarms of the shadow alarm
 * manager and from the posted notifications. The polling helpers retry up to 1500 rounds with
 * AppHost.runHost between rounds, and then fail with what they did see. becomesDue moves a row's
 * time to a minute ago so that a fired alarm finds it due.
 */
package nl.evvilio.android.thuisarts.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.ReminderTimeDatabaseHelper;
import nl.evvilio.android.thuisarts.fragment.MedicationRemindersFragment;
import nl.evvilio.android.thuisarts.fragment.NewMedicationReminderFragment;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.SplashScreen;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicationReminderTest {
	/**
	 * Millisecond units, so DAY is 86,400,000. A time of day is stored as an offset from midnight
	 * in these units: 08:30 is 8 * HOUR + 30 * MIN = 30,600,000.
	 */
	private static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	@Before
	public void setUp() {
		// A fresh host process for each test, brought up before anything touches the database or
		// receivers.
		AppHost.newProcess();
		AppHost.service();
		// the remembered notification lines are static; a new process starts without them
		NotificationFormatter.clearPastMessages();
	}

	@Test
	public void homeButtonOpensTheListWhoseAddButtonAndRowsOpenTheReminder() {
		// A stored reminder from tomorrow to the day after, taken at 09:00 and 21:00.
		reminder("Ibuprofen", null, 1, 2, 9 * HOUR, 21 * HOUR);
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		waitFor(a, "Ibuprofen");
		assertTrue(shown(a) instanceof MedicationRemindersFragment);

		tap(a, "Herinnering toevoegen");
		assertTrue(shown(a) instanceof NewMedicationReminderFragment);
		// A new form starts with an empty name and has no delete action, since nothing is stored
		// yet.
		assertEquals("", text(a, R.id.nameMedicine));
		assertFalse(menuItem(a, R.id.action_delete).isVisible());

		a.onBackPressed();
		// Back returns to the list, and tapping the row opens the stored reminder with its count
		// and its second time row filled in.
		tap(a, waitFor(a, "Ibuprofen"));
		assertEquals("Ibuprofen", text(a, R.id.nameMedicine));
		assertEquals("2 keer per dag", text(a, R.id.timesPerDayTextView));
		waitFor(a, "Tijdstip 2:");
		assertTrue(menuItem(a, R.id.action_delete).isVisible());
	}

	@Test
	public void theOpenReminderKeepsItsDeleteActionWhenTheActivityIsRecreated() {
		reminder("Ibuprofen", null, 1, 2, 9 * HOUR);
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		tap(a, waitFor(a, "Ibuprofen"));
		// After the recreate, the last resumed MainActivity is taken as the new instance, and it
		// must differ from the old one.
		a.recreate(); // as on a rotation
		AppHost.runFor(200);
		MainActivity again = null;
		for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			again = shown instanceof MainActivity ? (MainActivity) shown : again;
		}
		assertTrue(again != null && again != a);
		assertEquals("Ibuprofen", text(again, R.id.nameMedicine));
		// the menu as the host builds it, from the fragments that have one
		Menu menu = new MenuBuilder(again);
		// The options menu is built by the host from its fragments, so a delete item that is
		// missing or hidden here would be missing after rotation.
		again.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem delete = menu.findItem(R.id.action_delete);
		assertTrue(delete != null && delete.isVisible());
	}

	@Test
	public void newReminderStoresItsTimesAndNotificationsAndSetsTheFirstAlarm() {
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		tap(a, "Herinnering toevoegen");
		// Start tomorrow, stop the day after, twice a day. Only the first time is picked, and the
		// second is expected at 21:00 without being picked.
		fill(a, "Ibuprofen", 1, 2, 2);
		pickTime(a, 1, 8, 30);
		tap(a, "Opslaan");

		assertEquals(app().getString(R.string.reminder_saved), ShadowToast.getTextOfLatestToast());
		waitFor(a, "Ibuprofen");
		assertEquals(Arrays.asList(AppLogic.getUserId(app())), longs("SELECT gebruiker_id FROM medicatieherinnering WHERE naam = 'Ibuprofen'"));
		// Times of day are kept as offsets: 30,600,000 for 08:30 and 75,600,000 for 21:00.
		assertEquals(Arrays.asList(8 * HOUR + 30 * MIN, 21 * HOUR), longs("SELECT datetime FROM medicatieherinnering_tijd ORDER BY datetime"));
		long day1 = midnight(1);
		// Two days times two times gives four unshown rows, each at the day's midnight plus the
		// offset.
		assertEquals(Arrays.asList(day1 + 8 * HOUR + 30 * MIN, day1 + 21 * HOUR, day1 + DAY + 8 * HOUR + 30 * MIN, day1 + DAY + 21 * HOUR),
				longs("SELECT datetime FROM mh_notification WHERE shown = 0 ORDER BY datetime"));
		// The first alarm is set for the earliest row, and its PendingIntent targets
		// DisplayNotificationReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(day1 + 8 * HOUR + 30 * MIN);
		assertEquals(DisplayNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aReminderAcrossADaylightSavingChangeKeepsItsClockTimeEveryDay() {
		TimeZone zone = TimeZone.getDefault();
		ZoneId amsterdam = ZoneId.of("Europe/Amsterdam");
		// The default zone is JVM-wide, so it is restored in finally to keep other tests on their
		// own zone.
		TimeZone.setDefault(TimeZone.getTimeZone(amsterdam));
		try {
			// from the day before the next change to the day after it
			Instant change = amsterdam.getRules().nextTransition(Instant.now().plus(Duration.ofDays(2))).getInstant();
			int days = (int) ChronoUnit.DAYS.between(LocalDate.now(amsterdam), change.atZone(amsterdam).toLocalDate());
			MainActivity a = AppHost.launch(MainActivity.class);
			tap(a, "Medicatieherinneringen");
			tap(a, "Herinnering toevoegen");
			fill(a, "Ibuprofen", days - 1, days + 1, 1);
			pickTime(a, 1, 8, 0);
			tap(a, "Opslaan");

			List<Long> eight = new ArrayList<>();
			// Local 08:00 is computed with Calendar for each day. Adding 8 * HOUR to midnight
			// would be an hour off on the change day, because Amsterdam changes before 08:00.
			for (int day = days - 1; day <= days + 1; day++) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(midnight(day));
				c.set(Calendar.HOUR_OF_DAY, 8);
				eight.add(c.getTimeInMillis());
			}
			assertEquals(eight, longs("SELECT datetime FROM mh_notification ORDER BY datetime"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void incompleteReversedOrPastDatesShowTheirMessageAndStoreNothing() {
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		tap(a, "Herinnering toevoegen");
		// An empty name gives the incomplete message, a stop before the start gives the
		// reversed-dates message, and a range before today gives the past message. Each rejection
		// leaves the form open.
		fill(a, "", 1, 2, 1);
		tap(a, "Opslaan");
		assertEquals(app().getString(R.string.incomplete_gegevens_message), ShadowToast.getTextOfLatestToast());

		fill(a, "Ibuprofen", 3, 2, 1);
		tap(a, "Opslaan");
		assertEquals(app().getString(R.string.end_date_before_start_date_message), ShadowToast.getTextOfLatestToast());

		fill(a, "Ibuprofen", -3, -2, 1);
		tap(a, "Opslaan");
		assertEquals(app().getString(R.string.dates_in_past_message), ShadowToast.getTextOfLatestToast());

		assertTrue(shown(a) instanceof NewMedicationReminderFragment);
		// longs flattens the one row of three counts into three values, and none of the three
		// tables may gain a row.
		assertEquals(Arrays.asList(0L, 0L, 0L), longs("SELECT (SELECT COUNT(*) FROM medicatieherinnering),"
				+ " (SELECT COUNT(*) FROM medicatieherinnering_tijd), (SELECT COUNT(*) FROM mh_notification)"));
	}

	@Test
	public void visitMedicationOpensANewReminderWithItsNameThenTheStoredOne() {
		long user = AppLogic.getUserId(app());
		// A visit for the current user with one medication row under it, named Amoxicilline, which
		// the "Na het consult" screen lists.
		long visit = newRow("consult", "gebruiker_id", user);
		long medication = newRow("medicatie", "consult_id", visit);
		db().execSQL("UPDATE medicatie SET text = ? WHERE _id = ?", new Object[] {"Amoxicilline", medication});
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Na het consult");
		tap(a, waitFor(a, "Amoxicilline"));
		// Tapping the medication opens an unsaved reminder with its name filled in and no delete
		// action.
		assertEquals("Amoxicilline", text(a, R.id.nameMedicine));
		assertFalse(menuItem(a, R.id.action_delete).isVisible());
		// A null name keeps the prefilled name in the field.
		fill(a, null, 1, 1, 1);
		tap(a, "Opslaan");
		// The stored reminder is linked to the medication row, so tapping the medication again
		// opens the stored reminder rather than a new one.
		assertEquals(Arrays.asList(medication), longs("SELECT medicatie_id FROM medicatieherinnering WHERE naam = 'Amoxicilline'"));

		tap(a, waitFor(a, "Amoxicilline"));
		assertEquals("1 keer per dag", text(a, R.id.timesPerDayTextView));
		assertTrue(menuItem(a, R.id.action_delete).isVisible());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void editChangesTimesAndNotificationsAndDeleteRemovesTheReminder() {
		long id = reminder("Ibuprofen", null, 1, 2, 9 * HOUR, 21 * HOUR);
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		tap(a, waitFor(a, "Ibuprofen"));
		// Dropping to one time a day removes the 21:00 row, and the remaining time becomes 07:45.
		pickCount(a, 1);
		pickTime(a, 1, 7, 45);
		// Saving goes through the menu action here, in the large landscape configuration.
		choose(a, R.id.action_save);
		long time = 7 * HOUR + 45 * MIN;
		assertEquals(Arrays.asList(time), longs("SELECT datetime FROM medicatieherinnering_tijd WHERE medicatieherinnering_id = " + id));
		// The old 09:00 and 21:00 rows are replaced: only the two 07:45 rows for days 1 and 2
		// remain.
		assertEquals(Arrays.asList(midnight(1) + time, midnight(1) + DAY + time),
				longs("SELECT datetime FROM mh_notification WHERE medicatieherinnering_id = " + id + " ORDER BY datetime"));

		tap(a, waitFor(a, "Ibuprofen"));
		choose(a, R.id.action_delete);
		// Delete first asks for confirmation in an AlertDialog titled with delete_reminder.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.delete_reminder), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, the list shows again without the reminder, and its times and
		// notification rows are gone with it.
		AppHost.runFor(200);
		assertTrue(shown(a) instanceof MedicationRemindersFragment);
		assertNull(AppHost.find(a.getWindow().getDecorView(), "Ibuprofen"));
		assertEquals(Arrays.asList(0L, 0L, 0L), longs("SELECT (SELECT COUNT(*) FROM medicatieherinnering),"
				+ " (SELECT COUNT(*) FROM medicatieherinnering_tijd), (SELECT COUNT(*) FROM mh_notification)"));
	}

	@Test
	public void dueReminderIsPostedMarkedShownAndTheNextScheduledTapOpensTheAppDismissClears() throws Exception {
		// One day, tomorrow, with two rows. The schedule broadcast makes the app set an alarm for
		// the earliest unshown row.
		long id = reminder("Ibuprofen", null, 1, 1, 9 * HOUR, 21 * HOUR);
		app().sendBroadcast(new Intent(app(), ScheduleNotificationReceiver.class).setAction(ScheduleNotificationReceiver.ACTION_SCHEDULE_NOTIFICATION));
		ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(midnight(1) + 9 * HOUR);

		// the clock reaches the first time
		long due = becomesDue(midnight(1) + 9 * HOUR);
		shadowOf(alarmManager()).fireAlarm(alarm);
		Notification n = notification(line(due, "Ibuprofen"));
		alarm = alarmAt(midnight(1) + 21 * HOUR);
		// The shown row is marked 1 and the later one stays 0, which is why the next alarm targets
		// 21:00.
		assertEquals(Arrays.asList(1L, 0L), longs("SELECT shown FROM mh_notification WHERE medicatieherinnering_id = " + id + " ORDER BY datetime"));

		n.contentIntent.send(app(), 0, null);
		// The content intent leads to SplashScreen, which runHost reports as the started activity.
		Intent started = AppHost.runHost();
		assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());

		// dismissed, the next reminder no longer lists the first
		n.deleteIntent.send(app(), 0, null);
		due = becomesDue(midnight(1) + 21 * HOUR);
		shadowOf(alarmManager()).fireAlarm(alarm);
		notification(line(due, "Ibuprofen"));
	}

	@Test
	public void aLateAlarmShowsTheLatestReminderWithTheOneOnScreenAndSumsUpOnlyTheOneMissed() {
		// Three reminders for tomorrow at 09:00, 10:00 and 11:00, one a day.
		reminder("Lisinopril", null, 1, 1, 9 * HOUR);
		reminder("Simvastatine", null, 1, 1, 10 * HOUR);
		reminder("Levothyroxine", null, 1, 1, 11 * HOUR);
		app().sendBroadcast(new Intent(app(), ScheduleNotificationReceiver.class).setAction(ScheduleNotificationReceiver.ACTION_SCHEDULE_NOTIFICATION));
		ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(midnight(1) + 9 * HOUR);
		long first = becomesDue(midnight(1) + 9 * HOUR);
		shadowOf(alarmManager()).fireAlarm(alarm);
		notification(line(first, "Lisinopril"));

		// the next alarm comes late, when the reminder after it is due as well
		alarm = alarmAt(midnight(1) + 10 * HOUR);
		// The 10:00 row is set two minutes in the past and the 11:00 row one minute in the past,
		// so when the late 10:00 alarm fires the 11:00 one is the latest due and the 10:00 one
		// counts as missed.
		long missed = System.currentTimeMillis() - 2 * MIN;
		db().execSQL("UPDATE mh_notification SET datetime = ? WHERE datetime = ?", new Object[] {missed, midnight(1) + 10 * HOUR});
		long late = becomesDue(midnight(1) + 11 * HOUR);
		shadowOf(alarmManager()).fireAlarm(alarm);
		// The main notification lists the still-shown Lisinopril line and the latest due,
		// Levothyroxine.
		CharSequence[] lines = notification("2 medicatieherinneringen").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(Arrays.asList(line(first, "Lisinopril"), line(late, "Levothyroxine")), Arrays.asList(lines[0].toString(), lines[1].toString()));
		// A separate summary notification carries only the missed Simvastatine line, with its
		// moved time.
		Notification summary = notification("1 gemiste medicatieherinnering");
		assertEquals(line(missed, "Simvastatine"), summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void afterBootMissedRemindersAreSummedUpAndTheNextIsScheduled() {
		reminder("Ibuprofen", null, 1, 1, 9 * HOUR);
		// Yesterday at 21:00, before boot, on a reminder that has no times of its own, so this
		// hand-inserted row is its only notification row.
		long missed = midnight(0) - 3 * HOUR;
		db().execSQL("INSERT INTO mh_notification (medicatieherinnering_id, datetime, shown) VALUES (?, ?, 0)",
				new Object[] {reminder("Omeprazol", null, 1, 1), missed});

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// After boot, the next alarm is the Ibuprofen row tomorrow at 09:00, and the missed row is
		// summed up and marked shown.
		alarmAt(midnight(1) + 9 * HOUR);
		Notification summary = notification("1 gemiste medicatieherinnering");
		assertEquals(line(missed, "Omeprazol"), summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Arrays.asList(1L), longs("SELECT shown FROM mh_notification WHERE datetime = " + missed));

		// once booted, the external-applications broadcast is left alone
		app().sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
		// Idling the main looper lets the broadcast be handled. No service may be started for it
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).peekNextStartedService());
	}

	@Test
	public void notificationRowsComeForEachDayFromStartToStopAtEachTimeAndNotInThePast() {
		ReminderTimeDatabaseHelper helper = new ReminderTimeDatabaseHelper(app());
		long id = reminder("Ibuprofen", null, 1, 2);
		// the times of day of start and stop do not count; the stop day does
		helper.scheduleNotifications(id, new Long[] {8 * HOUR, 20 * HOUR}, midnight(1) + 23 * HOUR, midnight(2) + 30 * MIN);
		long day1 = midnight(1);
		assertEquals(Arrays.asList(day1 + 8 * HOUR, day1 + 20 * HOUR, day1 + DAY + 8 * HOUR, day1 + DAY + 20 * HOUR), notificationTimes(id));

		long today = reminder("Omeprazol", null, 0, 0), now = System.currentTimeMillis();
		// Start and stop are both now, with one time a minute ago and one a minute ahead, so only
		// the future one gets a row.
		helper.scheduleNotifications(today, new Long[] {now - midnight(0) - MIN, now - midnight(0) + MIN}, now, now);
		assertEquals(1, notificationTimes(today).size());
		assertTrue(notificationTimes(today).get(0) > now);

		long past = reminder("Paracetamol", null, -3, -2);
		// A range wholly in the past yields no rows.
		helper.scheduleNotifications(past, new Long[] {8 * HOUR}, midnight(-3), midnight(-2));
		assertTrue(notificationTimes(past).isEmpty());
	}

	@Test
	public void notificationTextForOneReminderForSeveralAndForMissedOnes() {
		long a = reminder("Ibuprofen", null, 1, 1, 8 * HOUR), b = reminder("Omeprazol", null, 1, 1, 8 * HOUR);
		long at = midnight(1) + 8 * HOUR;

		// The third argument set gives the missed form: a count title "2 gemiste
		// medicatieherinneringen" and the first row's line as text. Rows come ordered by reminder
		// id, so Ibuprofen is first.
		Notification missed = NotificationFormatter.createReminderNotification(app(), rows(a, b), true, false);
		assertEquals("2 gemiste medicatieherinneringen", title(missed));
		assertEquals(line(at, "Ibuprofen"), missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A single reminder is titled with its own line, and its text is the app name.
		Notification one = NotificationFormatter.createReminderNotification(app(), rows(a), false, true);
		assertEquals(line(at, "Ibuprofen"), title(one));
		assertEquals(app().getString(R.string.app_name_actionbar), one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the next one while the first is still shown lists both
		Notification several = NotificationFormatter.createReminderNotification(app(), rows(b), false, true);
		assertEquals("2 medicatieherinneringen", title(several));
		CharSequence[] lines = several.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(Arrays.asList(line(at, "Ibuprofen"), line(at, "Omeprazol")), Arrays.asList(lines[0].toString(), lines[1].toString()));
	}

	// --- the reminder screens ---

	@Test
	public void aDateOrTimePickerShownAgainOnARecreatedScreenReportsToItsOwnField() {
		reminder("Ibuprofen", null, 1, 2, 9 * HOUR, 21 * HOUR);
		MainActivity a = AppHost.launch(MainActivity.class);
		tap(a, "Medicatieherinneringen");
		tap(a, waitFor(a, "Ibuprofen"));
		tap(a, "Einddatum");
		// Each picker is confirmed on the re-shown dialog of the recreated activity. Afterwards no
		// dialog fragment is left, and the form still shows its name.
		a = recreateAndOk(a);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog_tag"));

		tap(a, "Tijdstip 1:");
		a = recreateAndOk(a);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog_tag"));
		assertEquals("Ibuprofen", text(a, R.id.nameMedicine));
	}

	/**
	 * A null name leaves the field as it is, which keeps a prefilled name. Dates and count are
	 * always picked.
	 */
	private static void fill(MainActivity a, String name, int startDay, int stopDay, int count) {
		if (name != null) {
			((TextView) a.findViewById(R.id.nameMedicine)).setText(name);
		}
		pickDate(a, "Startdatum", startDay);
		pickDate(a, "Einddatum", stopDay);
		pickCount(a, count);
	}

	/**
	 * The date is today plus days through Calendar, so -3 is three days ago. Calendar.MONTH is
	 * zero-based, as DatePicker.updateDate expects.
	 */
	private static void pickDate(MainActivity a, String row, int days) {
		tap(a, row);
		AlertDialog d = dialog(a);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		ok(d);
	}

	private static void pickCount(MainActivity a, int count) {
		tap(a, "Aantal keer per dag");
		AlertDialog d = dialog(a);
		((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(count);
		ok(d);
	}

	/**
	 * Rows are found by their label "Tijdstip n:", so row 1 is the first time of the day.
	 */
	private static void pickTime(MainActivity a, int row, int hour, int minute) {
		tap(a, "Tijdstip " + row + ":");
		AlertDialog d = dialog(a);
		TimePicker picker = (TimePicker) d.findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		ok(d);
	}

	private static AlertDialog dialog(MainActivity a) {
		// The dialog fragment is looked up by tag, so this casts whatever fragment the form put
		// under "dialog_tag".
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_tag")).getDialog();
	}

	/**
	 * The activity recreated, as on turning the device, while a picker shows; OK on the picker
	 * shown again. The recreated activity shows the home screen under it.
	 */
	private static MainActivity recreateAndOk(MainActivity a) {
		a.recreate();
		AppHost.runHost();
		// The recreated activity is reached as the owner of the last dialog shown, since the old
		// reference stays with the destroyed instance.
		MainActivity recreated = (MainActivity) ShadowDialog.getLatestDialog().getOwnerActivity();
		ok(dialog(recreated));
		return recreated;
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the host after the click so that the form has taken the value before the next step.
		AppHost.runHost();
	}

	/** The reminder form's menu as the host builds it; the item must be shown to be chosen. */
	private static MenuItem menuItem(MainActivity a, int id) {
		// A fresh menu built from the shown fragment alone, so visibility reflects the fragment's
		// state at this call.
		Menu menu = new MenuBuilder(a);
		shown(a).onCreateOptionsMenu(menu, a.getMenuInflater());
		return menu.findItem(id);
	}

	private static void choose(MainActivity a, int id) {
		MenuItem item = menuItem(a, id);
		assertTrue(item.isVisible());
		// Dispatched as the host would on a selection, then run for 100 ms so that the save or
		// delete work finishes.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		AppHost.runFor(100);
	}

	private static Fragment shown(MainActivity a) {
		Fragment last = null;
		// Keeps the last visible fragment in manager order, skipping the navigation fragment, so
		// it yields the screen in front.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isVisible() && !MainActivity.FRAGMENT_TAG_NAVIGATION.equals(f.getTag())) {
				last = f;
			}
		}
		return last;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View waitFor(MainActivity a, String text) {
		// Polls up to 1500 rounds and throws with a description of the screen if the text never
		// appears.
		for (int round = 0; round < 1500; round++) {
			View v = AppHost.find(a.getWindow().getDecorView(), text);
			if (v != null) {
				return v;
			}
			AppHost.runHost();
		}
		throw new AssertionError("no '" + text + "' shown:\n" + AppHost.describe(a));
	}

	private static void tap(MainActivity a, String text) {
		tap(a, waitFor(a, text));
	}

	private static void tap(MainActivity a, View v) {
		// Text is often inside a row, so this climbs to the first ancestor with a click listener
		// and clicks that.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.runFor(100);
	}


	// --- alarms and notifications ---

	private static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm the app has set for that time, once its background work has set it. */
	private static ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
		List<Long> set = new ArrayList<>();
		// Matches the trigger time exactly. The times collected in the last round go into the
		// failure message.
		for (int round = 0; round < 1500; round++) {
			set.clear();
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
				if (alarm.getTriggerAtMs() == time) {
					return alarm;
				}
				set.add(alarm.getTriggerAtMs());
			}
			AppHost.runHost();
		}
		throw new AssertionError("no alarm at " + time + "; set: " + set);
	}

	/** The notification with that title, once the app has posted it. */
	private static Notification notification(String title) {
		List<String> titles = new ArrayList<>();
		for (int round = 0; round < 1500; round++) {
			titles.clear();
			// Matches the title exactly against every posted notification. The titles seen in the
			// last round go into the failure message.
			for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if (title.equals(title(n))) {
					return n;
				}
				titles.add(title(n));
			}
			AppHost.runHost();
		}
		throw new AssertionError("no notification '" + title + "'; posted: " + titles);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String line(long time, String name) {
		// Formatted like the app's lines: the time in the device's time format, the name, then
		// "innemen".
		return DateUtils.formatDateTime(app(), time, DateUtils.FORMAT_SHOW_TIME) + " " + name + " innemen";
	}

	/** Stands in for the clock: the row at that time is now a minute overdue; returns its new time. */
	private static long becomesDue(long rowTime) {
		// Every row at exactly rowTime moves to a minute ago, and the returned time is the one the
		// shown line will carry.
		long due = System.currentTimeMillis() - MIN;
		db().execSQL("UPDATE mh_notification SET datetime = ? WHERE datetime = ?", new Object[] {due, rowTime});
		return due;
	}

	// --- the database, through the app's helpers ---

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SQLiteDatabase db() {
		return DatabaseHelper.getDatabase(app());
	}

	private static long reminder(String name, Long medication, int startDay, int stopDay, Long... times) {
		ReminderTimeDatabaseHelper helper = new ReminderTimeDatabaseHelper(app());
		// The reminder spans the midnights of its start and stop days. With no times, it gets no
		// time rows and is expected to get no notification rows.
		long id = helper.newReminder(AppLogic.getUserId(app()), medication, name, midnight(startDay), midnight(stopDay));
		helper.insertReminderTimes(id, times);
		helper.scheduleNotifications(id, times, midnight(startDay), midnight(stopDay));
		return id;
	}

	private static long newRow(String table, String column, long value) {
		// Creates the row through the app's data source with the one column set, and reads back
		// its new _id.
		Cursor c = new HandledDataSource(DatabaseHelper.getInstance(app()), table, "_id", new String[] {column}, new String[] {String.valueOf(value)}).createNewRecord();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		return id;
	}

	private static Cursor rows(long... reminders) {
		// Arrays.toString of {3, 4} gives "[3, 4]", which becomes "(3, 4)" for the IN clause.
		String ids = Arrays.toString(reminders).replace('[', '(').replace(']', ')');
		return db().rawQuery("SELECT * FROM mh_notification WHERE medicatieherinnering_id IN " + ids + " ORDER BY medicatieherinnering_id", null);
	}

	private static List<Long> notificationTimes(long reminder) {
		return longs("SELECT datetime FROM mh_notification WHERE medicatieherinnering_id = " + reminder + " ORDER BY datetime");
	}

	private static List<Long> longs(String sql) {
		List<Long> values = new ArrayList<>();
		Cursor c = db().rawQuery(sql, null);
		// Every column of every row is appended in order, so one row of three counts gives three
		// values.
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				values.add(c.getLong(i));
			}
		}
		c.close();
		return values;
	}

	/** Local midnight, the given number of days from today. */
	private static long midnight(int days) {
		// Local midnight in the default zone: for example, midnight(1) is tomorrow at 00:00, and
		// the DST test relies on its zone being Amsterdam.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
