/*
 * Robolectric tests for the visit screen, a TabHost with before, during and after tabs over one
 * stored visit. They also cover the previous-visits list, the device calendar link and the screens
 * reached from the after tab. Each test starts from the MainActivity launched in setUp and drives
 * the app as a user does through the helpers below. open navigates to a tab, type sets a row's
 * text between gaining and losing focus, pickDateTime walks the date and time dialogs, and swipe
 * sends touch events. Results are read from the views and straight from the database with str,
 * texts and currentVisit, which takes the highest visit id. The main looper is idled after each
 * action so that posted work has run before any assertion.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.views.DateTimeFormatTextView;

import static java.util.Arrays.asList;
import static nl.evvilio.android.thuisarts.fragment.VisitFragment.TAG_TAB_AFTER;
import static nl.evvilio.android.thuisarts.fragment.VisitFragment.TAG_TAB_BEFORE;
import static nl.evvilio.android.thuisarts.fragment.VisitFragment.TAG_TAB_DURING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {
	/**
	 * Flags for the date-and-time format the screens are expected to show, always with the year.
	 */
	private static final int DATE_TIME = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR;
	/**
	 * One calendar row for DeviceCalendarProvider. Its first value, 7, must come back as the
	 * event's CALENDAR_ID.
	 */
	private static final String[] CALENDAR = {"7", "ik@example.org", "Prive"};
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
		main = AppHost.launch(MainActivity.class);
	}

	@Test
	public void homeButtonsOpenTheTabsOverTheCurrentVisit() {
		// The visit id taken from the before tab's arguments must be the one the other two tabs
		// receive as well.
		long visit = open(TAG_TAB_BEFORE).getArguments().getLong(MainActivity.BUNDLEKEY_VISIT_ID);
		VisitFragment shown = visitScreen();
		int entries = main.getSupportFragmentManager().getBackStackEntryCount();
		// Navigating to the before tab again must reuse the same VisitFragment and add no
		// back-stack entry.
		main.navBeforeVisit(null);
		idle();
		assertSame(shown, visitScreen());
		assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());

		Fragment during = open(TAG_TAB_DURING);
		assertTrue(during instanceof DuringVisitFragment);
		assertEquals(visit, during.getArguments().getLong(MainActivity.BUNDLEKEY_VISIT_ID));
		Fragment after = open(TAG_TAB_AFTER);
		assertTrue(after instanceof AfterVisitFragment);
		assertEquals(visit, after.getArguments().getLong(MainActivity.BUNDLEKEY_VISIT_ID));
		// All three tabs share a single visit row.
		assertEquals("1", str("SELECT count(*) FROM consult"));
	}

	@Test
	public void beforeTheVisitSymptomsQuestionsAndTheAppointmentAreStored() {
		View before = open(TAG_TAB_BEFORE).getView();
		click(before, R.id.addSymptom);
		// The trailing space is part of the expected stored text, so the text must be stored
		// exactly as typed.
		type(child(before, R.id.symptomList, 0), "Hoofdpijn, vooral 's ochtends ");
		click(before, R.id.addQuestion);
		type(child(before, R.id.questionsList, 0), "Mag ik sporten?");
		long when = pickDateTime(before, 2031, Calendar.MARCH, 14, 9, 45);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(when);
		// The picked date and time come back unchanged in local time. Months are zero-based, so
		// Calendar.MARCH is 2.
		assertEquals(asList(2031, Calendar.MARCH, 14, 9, 45), asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		assertEquals(DateUtils.formatDateTime(main, when, DATE_TIME), text(before, R.id.dateSetDate));
		// Once a date is set, the calendar checkbox becomes visible.
		assertEquals(View.VISIBLE, before.findViewById(R.id.isInAgenda).getVisibility());
		long visit = currentVisit();
		assertEquals(asList("Hoofdpijn, vooral 's ochtends "), texts("klacht", visit));
		assertEquals(asList("Mag ik sporten?"), texts("vraag", visit));
		// The appointment stores the picked time as epoch milliseconds, compared here as text.
		assertEquals(String.valueOf(when), str("SELECT datetime FROM afspraak JOIN consult ON afspraak_id = afspraak._id"));

		// After going home and back, the saved question and date are shown again, and the date
		// button now offers a change.
		home();
		View again = open(TAG_TAB_BEFORE).getView();
		assertEquals("Mag ik sporten?", text(child(again, R.id.questionsList, 0)));
		assertEquals(DateUtils.formatDateTime(main, when, DATE_TIME), text(again, R.id.dateSetDate));
		assertEquals(main.getString(R.string.change_date), text(again, R.id.addDateForNextVisit));
	}

	@Test
	public void rowsKeepTheirTextBlankRowsGoAndASwipeCanBeUndone() {
		View before = open(TAG_TAB_BEFORE).getView();
		ViewGroup symptoms = (ViewGroup) before.findViewById(R.id.symptomList);
		// The third row holds only whitespace, to check that a blank row is kept while the screen
		// is open.
		String[] typed = {"Koorts", "Hoest", "  \n"};
		for (int i = 0; i < typed.length; i++) {
			click(before, R.id.addSymptom);
			type(symptoms.getChildAt(i), typed[i]);
		}
		click(before, R.id.addSymptom);
		// Pressing add while the last row is blank reuses that row instead of adding a fourth.
		assertEquals("a blank last row is used again", 3, symptoms.getChildCount());
		long visit = currentVisit();

		// A swipe puts the undo popup in the row's place. Pressing undo restores the row, and
		// waiting 6 s afterwards shows that it is not removed later.
		swipe(symptoms.getChildAt(1));
		assertEquals(main.getString(R.string.undo_popup_text), text(symptoms.getChildAt(1), R.id.undo_popup_text));
		click(symptoms.getChildAt(1), R.id.undo_popup_button);
		idleFor(6000);
		assertEquals("Hoest", text(symptoms.getChildAt(1)));
		assertEquals(asList(typed), texts("klacht", visit));

		// Without undo, the swiped row is gone after the wait, both on screen and in the table,
		// while the blank row is still stored.
		swipe(symptoms.getChildAt(0));
		idleFor(6000);
		assertEquals(2, symptoms.getChildCount());
		assertEquals("Hoest", text(symptoms.getChildAt(0)));
		assertEquals(asList("Hoest", "  \n"), texts("klacht", visit));

		home();
		// Leaving the screen drops the blank row, so only 'Hoest' remains.
		assertEquals(asList("Hoest"), texts("klacht", visit));
	}

	@Test
	public void theAppointmentGoesIntoTheDeviceCalendarMovesWithItAndLeavesIt() {
		// The fake provider starts with one calendar, so the choice dialog has a single item.
		DeviceCalendarProvider calendar = DeviceCalendarProvider.install(CALENDAR);
		View before = open(TAG_TAB_BEFORE).getView();
		long when = pickDateTime(before, 2031, Calendar.MARCH, 14, 9, 45);
		CheckBox inCalendar = (CheckBox) before.findViewById(R.id.isInAgenda);
		inCalendar.performClick();
		idle();
		// Ticking first asks for both calendar permissions with the activity's request code.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(MainActivity.PERMISSIONS_REQUEST_READ_AND_WRITE_CALENDAR, asked.requestCode);
		assertEquals(asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), asList(asked.requestedPermissions));
		answerPermissions(true);
		// The first and only item of the choice dialog selects calendar 7.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();

		assertEquals(1, calendar.events.size());
		long eventId = calendar.events.keySet().iterator().next();
		ContentValues event = calendar.events.get(eventId);
		assertEquals(Long.valueOf(7), event.getAsLong(CalendarContract.Events.CALENDAR_ID));
		assertEquals(main.getString(R.string.gp_visit), event.getAsString(CalendarContract.Events.TITLE));
		// The event lasts 30 minutes: a start at 9:45 gives an end at 10:15, which is when +
		// 1800000 ms.
		assertEquals(asList(when, when + 30 * 60 * 1000), times(event));
		List<String> reminders = new ArrayList<>();
		for (ContentValues r : calendar.reminders) {
			reminders.add(r.getAsLong(CalendarContract.Reminders.EVENT_ID) + ":" + r.getAsInteger(CalendarContract.Reminders.MINUTES));
		}
		// Two reminders, 60 and 1440 minutes before the event (one hour and one day), in insert
		// order.
		assertEquals(asList(eventId + ":60", eventId + ":1440"), reminders);
		assertEquals(main.getString(R.string.visit_added_to_calendar), ShadowToast.getTextOfLatestToast());
		// The appointment row records the tick and the event id, joined here as '1|' followed by
		// the id.
		assertEquals("1|" + eventId, str("SELECT in_agenda || '|' || agenda_event_id FROM afspraak"));

		// Picking a new date while the box is ticked updates the same event, and the end is still
		// the start plus 30 minutes.
		long moved = pickDateTime(before, 2031, Calendar.MARCH, 15, 10, 0);
		assertEquals(asList(moved, moved + 30 * 60 * 1000), times(calendar.events.get(eventId)));
		assertEquals(main.getString(R.string.visit_changed_in_calendar), ShadowToast.getTextOfLatestToast());

		// Unticking deletes the event and clears the stored flag.
		inCalendar.performClick();
		idle();
		assertTrue(calendar.events.isEmpty());
		assertEquals(main.getString(R.string.appointment_deleted_from_calendar), ShadowToast.getTextOfLatestToast());
		assertEquals("0", str("SELECT in_agenda FROM afspraak"));
	}

	@Test
	public void aRefusalNoCalendarOrACancelledChoiceUnticksTheBox() {
		// The provider starts with no calendars, to reach the no-calendars case.
		DeviceCalendarProvider calendar = DeviceCalendarProvider.install();
		View before = open(TAG_TAB_BEFORE).getView();
		pickDateTime(before, 2031, Calendar.MARCH, 14, 9, 45);
		CheckBox inCalendar = (CheckBox) before.findViewById(R.id.isInAgenda);

		// A refused request leaves the box unticked and nothing stored.
		inCalendar.performClick();
		idle();
		ShadowActivity.PermissionsRequest refused = shadowOf(main).getLastRequestedPermission();
		answerPermissions(false);
		assertFalse(inCalendar.isChecked());
		assertEquals("0", str("SELECT in_agenda FROM afspraak"));

		inCalendar.performClick();
		idle();
		// A second tick asks again and does not remember the refusal.
		assertNotSame("asked again", refused, shadowOf(main).getLastRequestedPermission());
		answerPermissions(true);
		assertFalse(inCalendar.isChecked());
		// Permission granted but no calendar on the device: the box unticks and a toast explains
		// why.
		assertEquals(main.getString(R.string.no_agendas_on_device), ShadowToast.getTextOfLatestToast());

		calendar.calendars.add(CALENDAR);
		inCalendar.performClick();
		idle();
		// The choice dialog is cancelled with its negative button, so no event is written.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(inCalendar.isChecked());
		assertEquals("0", str("SELECT in_agenda FROM afspraak"));
		assertTrue(calendar.events.isEmpty());

		// the back key closes the choice as well
		inCalendar.performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertFalse(inCalendar.isChecked());
		assertEquals("0", str("SELECT in_agenda FROM afspraak"));
	}

	@Test
	public void aRefusalToRemoveTheEventLeavesTheBoxUntickedAndTheNextTickAsksAgain() {
		DeviceCalendarProvider.install(CALENDAR);
		View before = open(TAG_TAB_BEFORE).getView();
		pickDateTime(before, 2031, Calendar.MARCH, 14, 9, 45);
		CheckBox inCalendar = (CheckBox) before.findViewById(R.id.isInAgenda);
		inCalendar.performClick();
		idle();
		answerPermissions(true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The permissions are revoked after the event was added, so unticking has to ask for them
		// again.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

		inCalendar.performClick();
		idle();
		// After this refusal the box still ends unticked, and the next tick asks again.
		answerPermissions(false);
		assertFalse(inCalendar.isChecked());
		ShadowActivity.PermissionsRequest refused = shadowOf(main).getLastRequestedPermission();
		inCalendar.performClick();
		idle();
		assertNotSame("asked again", refused, shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void duringTheVisitNotedSymptomsAreTickedAndThePlanWrittenDown() {
		View before = open(TAG_TAB_BEFORE).getView();
		click(before, R.id.addSymptom);
		type(child(before, R.id.symptomList, 0), "Hoofdpijn");
		View during = switchTab(TAG_TAB_DURING);
		// The order is: symptoms message shown, no-symptoms message hidden, questions message
		// hidden, no-questions message shown, matching one symptom and no question.
		assertEquals(asList(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), asList(
				during.findViewById(R.id.checkMessageSymptoms).getVisibility(), during.findViewById(R.id.messageNoSymptoms).getVisibility(),
				during.findViewById(R.id.checkMessageQuestions).getVisibility(), during.findViewById(R.id.messageNoQuestion).getVisibility()));
		View symptom = child(during, R.id.symptomList, 0);
		assertEquals("Hoofdpijn", text(symptom, R.id.listEntryTextView));
		// Ticking the symptom here is stored as checked = 1 on its row.
		click(symptom, R.id.listEntryCheckbox);

		// writeDownPlan adds one treatment item, one medication and one search term.
		writeDownPlan(during);
		type(during.findViewById(R.id.notes), "Terugkomen als het erger wordt");
		long next = pickDateTime(during, 2031, Calendar.APRIL, 1, 8, 15);

		long visit = currentVisit();
		assertEquals("1", str("SELECT checked FROM klacht"));
		assertEquals(asList("Twee weken rust"), texts("behandelplanitem", visit));
		assertEquals(asList("Paracetamol"), texts("medicatie", visit));
		assertEquals(asList("rugpijn"), texts("zoekterm", visit));
		assertEquals("Terugkomen als het erger wordt", str("SELECT notities FROM consult"));
		// The date picked in this tab is the follow-up appointment, joined through its own column
		// and not through the before tab's appointment.
		assertEquals(String.valueOf(next), str("SELECT datetime FROM afspraak JOIN consult ON vervolgafspraak_id = afspraak._id"));
	}

	@Test
	public void afterTheVisitThePlanIsTickedMedicationRemindedTermsSearchedAndTheGPCalled() {
		// A GP row with a general number is inserted for the current user, so the call button has
		// a number to dial.
		ContentValues gp = new ContentValues();
		gp.put("gebruiker_id", AppLogic.getUserId(main));
		gp.put("tel_algemeen", "020-1234567");
		db().insert("huisarts", null, gp);
		writeDownPlan(open(TAG_TAB_DURING).getView());
		View after = switchTab(TAG_TAB_AFTER);
		assertEquals(View.GONE, after.findViewById(R.id.noTreatmentPlanMessage).getVisibility());
		assertEquals(View.VISIBLE, after.findViewById(R.id.searchThuisartsHeader).getVisibility());
		assertEquals(main.getString(R.string.different_medication), text(after, R.id.addMedicationReminderTextView));

		// Ticks and notes in the after tab are asserted in the database right away, without
		// leaving the screen.
		click(child(after, R.id.behandelItemList, 0), R.id.listEntryCheckbox);
		assertEquals("1", str("SELECT checked FROM behandelplanitem"));
		type(after.findViewById(R.id.notes), "Gaat beter");
		assertEquals("Gaat beter", str("SELECT notities FROM consult"));
		long next = pickDateTime(after, 2031, Calendar.MAY, 2, 11, 30);
		assertEquals(String.valueOf(next), str("SELECT datetime FROM afspraak JOIN consult ON vervolgafspraak_id = afspraak._id"));

		click(after, R.id.callGP);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The general number is dialed as a tel URI.
		assertEquals("tel:020-1234567", dial.getData().toString());

		// Tapping the medication opens its reminder screen, and back returns to the after tab.
		child(after, R.id.medicationListAfter, 0).performClick();
		idle();
		assertEquals("Paracetamol", text(fragment(MainActivity.FRAGMENT_TAG_MEDICATION_REMINDER).getView(), R.id.nameMedicine));
		main.onBackPressed();
		idle();
		child(tab(TAG_TAB_AFTER).getView(), R.id.searchTermList, 0).performClick();
		idle();
		// The search result title ends with the quoted term.
		assertTrue(text(fragment(MainActivity.FRAGMENT_TAG_SEARCH_RESULT).getView(), R.id.titleTextView).endsWith("'rugpijn'"));
	}

	@Test
	public void rowsShownAgainKeepTheirOwnTextAndTick() {
		View before = open(TAG_TAB_BEFORE).getView();
		click(before, R.id.addSymptom);
		type(child(before, R.id.symptomList, 0), "Duizelig bij opstaan");
		click(before, R.id.addSymptom);
		type(child(before, R.id.symptomList, 1), "Oorsuizen links");
		click(before, R.id.addQuestion);
		type(child(before, R.id.questionsList, 0), "Mag ik autorijden?");
		// One question is ticked in the during tab. After switching back and forth, each row must
		// still show its own text and tick.
		click(child(switchTab(TAG_TAB_DURING), R.id.questionsList, 0), R.id.listEntryCheckbox);
		switchTab(TAG_TAB_BEFORE);
		switchTab(TAG_TAB_DURING);
		before = switchTab(TAG_TAB_BEFORE);
		assertEquals(asList("Duizelig bij opstaan", "Oorsuizen links"),
				asList(text(child(before, R.id.symptomList, 0)), text(child(before, R.id.symptomList, 1))));
		View during = switchTab(TAG_TAB_DURING);
		assertEquals(asList(false, false, true), asList(ticked(child(during, R.id.symptomList, 0)),
				ticked(child(during, R.id.symptomList, 1)), ticked(child(during, R.id.questionsList, 0))));

		writeDownPlan(during);
		click(during, R.id.addBehandelItem);
		type(child(during, R.id.behandelItemList, 1), "Niet autorijden");
		View after = switchTab(TAG_TAB_AFTER);
		// Only the second treatment item is ticked, then the test goes to the reminder screen and
		// back.
		click(child(after, R.id.behandelItemList, 1), R.id.listEntryCheckbox);
		child(after, R.id.medicationListAfter, 0).performClick();
		idle();
		main.onBackPressed();
		idle();
		after = tab(TAG_TAB_AFTER).getView();
		assertEquals(asList(false, true), asList(ticked(child(after, R.id.behandelItemList, 0)), ticked(child(after, R.id.behandelItemList, 1))));
		switchTab(TAG_TAB_BEFORE);
		// One query over the three tables in UNION order (question, symptoms, treatment items),
		// where a missing checked value counts as 0.
		assertEquals("Mag ik autorijden?|1;Duizelig bij opstaan|0;Oorsuizen links|0;Twee weken rust|0;Niet autorijden|1",
				str("SELECT group_concat(text || '|' || coalesce(checked, 0), ';') FROM (SELECT text, checked FROM vraag"
						+ " UNION ALL SELECT text, checked FROM klacht UNION ALL SELECT text, checked FROM behandelplanitem)"));
	}

	@Test
	public void aSavedVisitShowsUnderPreviousVisitsReadOnlyAndTheNextVisitStartsEmpty() {
		View before = open(TAG_TAB_BEFORE).getView();
		click(before, R.id.addSymptom);
		type(child(before, R.id.symptomList, 0), "Hoofdpijn");
		long when = pickDateTime(before, 2031, Calendar.MARCH, 14, 9, 45);
		type(switchTab(TAG_TAB_DURING).findViewById(R.id.notes), "Rust nemen");
		long visit = currentVisit();
		// Saving returns to the navigation screen and sets the save time.
		save();
		assertTrue(fragment(MainActivity.FRAGMENT_TAG_NAVIGATION).isVisible());
		assertNotNull(str("SELECT datum_opgeslagen FROM consult"));

		// Opening the visit screen after a save gives a new, empty visit with a higher id and no
		// date section.
		View empty = open(TAG_TAB_BEFORE).getView();
		assertTrue(currentVisit() != visit);
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.symptomList)).getChildCount());
		assertEquals(View.GONE, empty.findViewById(R.id.dateSection).getVisibility());

		ListView list = previousVisits();
		assertEquals(1, list.getAdapter().getCount());
		// A visit with an appointment is listed with the appointment prefix and the appointment
		// time, with the weekday added.
		assertEquals(main.getString(R.string.previous_visits_list_prefix_appointment) + " "
				+ DateUtils.formatDateTime(main, when, DATE_TIME | DateUtils.FORMAT_SHOW_WEEKDAY), listRow(list, 0));
		shadowOf(list).performItemClick(0);
		idle();
		Fragment shown = fragment(MainActivity.FRAGMENT_TAG_PREVIOUS_VISIT);
		assertEquals("Hoofdpijn", text(child(shown.getView(), R.id.symptomList, 0), R.id.listEntryTextView));
		// The read-only view shows the no-questions message because no question was asked.
		assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.questionsListMessage).getVisibility());
		assertEquals(DateUtils.formatDateTime(main, when, DATE_TIME), text(shown.getView(), R.id.visitHeaderTime));
		assertEquals("Rust nemen", text(shown.getView(), R.id.notes));

		// Deleting from the read-only view, confirmed with the positive button, removes the visit
		// row and empties the list.
		shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(str("SELECT _id FROM consult WHERE _id = " + visit));
		assertEquals(0, ((ListView) fragment(MainActivity.FRAGMENT_TAG_PREVIOUS_VISITS).getView().findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void previousVisitsListOneDatedRowEachAndASwipeAsksBeforeDeleting() {
		open(TAG_TAB_BEFORE);
		save();
		// the first was saved an hour before the second
		db().execSQL("UPDATE consult SET datum_opgeslagen = datum_opgeslagen - 3600000");
		open(TAG_TAB_BEFORE);
		save();
		// Neither visit has an appointment, so rows use the save prefix, and the newest save is
		// listed first.
		String saved = str("SELECT max(datum_opgeslagen) FROM consult");
		ListView list = previousVisits();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.previous_visits_list_prefix_save) + " " + DateUtils.formatDateTime(main,
				Long.parseLong(saved), DATE_TIME | DateUtils.FORMAT_SHOW_WEEKDAY), listRow(list, 0));

		// For a list row, swipe dispatches to the ListView, and the negative button keeps both
		// visits.
		swipe(list.getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("2", str("SELECT count(*) FROM consult WHERE datum_opgeslagen IS NOT NULL"));
		swipe(list.getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", str("SELECT count(*) FROM consult WHERE datum_opgeslagen IS NOT NULL"));
		assertEquals(1, list.getAdapter().getCount());
	}

	// ---- the app, as a user drives it

	private Fragment open(String tabTag) {
		// Each tab has its own navigation entry. tab() then requires that tab to be both visible
		// and current.
		if (tabTag.equals(TAG_TAB_BEFORE)) {
			main.navBeforeVisit(null);
		} else if (tabTag.equals(TAG_TAB_DURING)) {
			main.navDuringVisit(null);
		} else {
			main.navAfterVisit(null);
		}
		idle();
		return tab(tabTag);
	}

	/**
	 * Home is sent through the options menu as the up item.
	 */
	private void home() {
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
	}

	/**
	 * Save is a menu item of the visit fragment itself, not of the activity.
	 */
	private void save() {
		visitScreen().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		idle();
	}

	private Fragment fragment(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private VisitFragment visitScreen() {
		return (VisitFragment) fragment(MainActivity.FRAGMENT_TAG_VISIT);
	}

	/**
	 * Fails unless the tab's fragment is visible and the TabHost's current tag matches, so no
	 * helper ever returns a hidden tab.
	 */
	private Fragment tab(String tag) {
		Fragment f = visitScreen().getChildFragmentManager().findFragmentByTag(tag);
		assertTrue(tag + " shown", f.isVisible());
		assertEquals(tag, ((TabHost) visitScreen().getView()).getCurrentTabTag());
		return f;
	}

	/** Robolectric's TabHost stand-in has no tab widget to tap: choosing the tab is what a tap does. */
	private View switchTab(String tag) {
		((TabHost) visitScreen().getView()).setCurrentTabByTag(tag);
		idle();
		return tab(tag).getView();
	}

	private ListView previousVisits() {
		main.navPreviousVisits(null);
		idle();
		return (ListView) fragment(MainActivity.FRAGMENT_TAG_PREVIOUS_VISITS).getView().findViewById(R.id.listView);
	}

	/**
	 * Builds a fresh row view from the adapter, so the text can be read for any position, on
	 * screen or not.
	 */
	private static String listRow(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.textView);
	}

	private void writeDownPlan(View during) {
		click(during, R.id.addBehandelItem);
		type(child(during, R.id.behandelItemList, 0), "Twee weken rust");
		click(during, R.id.addMedicationItem);
		type(child(during, R.id.medicationList, 0), "Paracetamol");
		click(during, R.id.addSearchTermItem);
		type(child(during, R.id.searchTermList, 0), "rugpijn");
	}

	/** The date picker, then the time picker; returns the time the screen shows. */
	private long pickDateTime(View screen, int year, int month, int day, int hour, int minute) {
		// The date button opens the date dialog, and OK there opens the time dialog. The month is
		// zero-based.
		click(screen, R.id.addDateForNextVisit);
		idle();
		AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(year, month, day);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) time.findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The result is read from the screen's date view, so it is the time the app took over, not
		// just the numbers passed in.
		return ((DateTimeFormatTextView) screen.findViewById(R.id.dateSetDate)).getTimeInMillis();
	}

	/** The answer to the permission request, handed back to the activity as the host does. */
	private void answerPermissions(boolean grant) {
		// Both permissions get the same answer.
		String[] asked = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
		int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Granted permissions are also set on the application so that later permission checks see
		// them. A denial leaves the application unchanged.
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		}
		// The request is received as a started activity, and its result carries the permission
		// names and answers in the extras the activity reads.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer, answer}));
		idle();
	}

	private static void click(View screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static View child(View screen, int listId, int index) {
		return ((ViewGroup) screen.findViewById(listId)).getChildAt(index);
	}

	private static void type(View field, String text) {
		// Focus moves in and then out, so whatever the app does when a row loses focus runs as it
		// would when the user moves on.
		field.requestFocus();
		((TextView) field).setText(text);
		field.clearFocus();
	}

	/** A finger drawn 300 px to the right across the view (for a list row: across its list). */
	private static void swipe(View view) {
		// Four events 300 ms apart: down at 10 px right of the view's left edge and 5 px down,
		// then moves to +160 and +310 px, and up at +310 px.
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// A list row is handed to its ListView, which routes the touch by position.
		View target = view.getParent() instanceof ListView ? (View) view.getParent() : view;
		int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}};
		for (int i = 0; i < steps.length; i++) {
			target.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 * i, steps[i][0], at[0] + 10 + steps[i][1], at[1] + 5, 0));
		}
		// One second of looper time lets the work posted by the gesture run.
		idleFor(1000);
	}

	private static boolean ticked(View row) {
		return ((CheckBox) row.findViewById(R.id.listEntryCheckbox)).isChecked();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(View screen, int id) {
		return text(screen.findViewById(id));
	}

	private static List<Long> times(ContentValues event) {
		return asList(event.getAsLong(CalendarContract.Events.DTSTART), event.getAsLong(CalendarContract.Events.DTEND));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// ---- the database

	private static SQLiteDatabase db() {
		return DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
	}

	private static String str(String sql) {
		try (Cursor c = db().rawQuery(sql, null)) {
			// Returns null when the query gives no rows, and also when the value is SQL NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static long currentVisit() {
		// The newest visit has the highest id. An empty table makes max NULL, and parsing that
		// throws.
		return Long.parseLong(str("SELECT max(_id) FROM consult"));
	}

	private static List<String> texts(String table, long visit) {
		List<String> texts = new ArrayList<>();
		// Rows of one visit in insert order by _id. The table name is joined into the SQL, so only
		// the literal names used in this class are passed.
		try (Cursor c = db().rawQuery("SELECT text FROM " + table + " WHERE consult_id = ? ORDER BY _id", new String[] {String.valueOf(visit)})) {
			while (c.moveToNext()) {
				texts.add(c.getString(0));
			}
		}
		return texts;
	}
}
