/*
 * Drives the My details screen of MainActivity under Robolectric. It opens the screen from the
 * navigation, turns picker dialogs, adds and swipes list rows, then checks the shown texts and the
 * rows of the app's SQLite tables. setUp calls AppHost.newProcess and AppHost.service before each
 * test, and AppHost.runHost follows each action before views or dialogs are read. reopen goes home
 * and back, so a check after it reads the values the screen loads again. One test points the
 * service URL at its own content service fed from a temporary JSON file, and tearDown puts the
 * shared URL back.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentservice.ContentService;
import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.BMI;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.AbstractViewDataChangeHandler.DataChangeStage;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.views.TextToEditSwitcher;
import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingDetector;
import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDetailsTest {
	/**
	 * The activity under test; pickAcrossRecreation replaces it with the recreated activity that
	 * owns the dialog.
	 */
	private MainActivity main;
	/**
	 * Set only by useServiceWithOverweightSubject; tearDown treats a non-null value as the sign
	 * that there is a service to stop and a file to delete.
	 */
	private ContentService ownService;
	private Path ownData;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@After
	public void tearDown() throws Exception {
		if (ownService != null) {
			ownService.stop();
			// Points the property back at AppHost's shared service, so later tests do not use the
			// stopped one.
			System.setProperty("thuisarts.service.url", AppHost.service().getUrl());
			Files.delete(ownData);
		}
	}

	@Test
	public void genderAndPickedValuesAreShownFormattedStoredAndShownAgain() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		// Female then male: the database check below expects man 1 and vrouw 0, so the second
		// choice replaces the first.
		v.findViewById(R.id.gender_female).performClick();
		v.findViewById(R.id.gender_male).performClick();
		pick(v, R.id.setBirthyearRow, 1980);
		pick(v, R.id.setBloodtypeRow, 2);
		// Two values go to the left and right wheels: 1 metre and 75 centimetres, stored as 175
		// and shown as 1m 75cm.
		pick(v, R.id.setLengthRow, 1, 75);
		pick(v, R.id.setWeightRow, 70);

		assertEquals("1980 A+ 1m 75cm 70 kilo", shown(v));
		assertEquals("1 0 1980 2 175 70", user("man || ' ' || vrouw || ' ' || geboortejaar || ' ' || bloedgroep || ' ' || lengte || ' ' || gewicht"));

		v = reopen();
		assertTrue(((CheckBox) v.findViewById(R.id.gender_male)).isChecked());
		assertFalse(((CheckBox) v.findViewById(R.id.gender_female)).isChecked());
		assertEquals("1980 A+ 1m 75cm 70 kilo", shown(v));
		// 70 / 1.75² = 70 / 3.0625 ≈ 22.9, shown rounded as 23 in the normal class.
		assertEquals("23 (gezond gewicht)", text(v, R.id.bmiTextView));
	}

	@Test
	public void overweightBmiRowOpensTheOverweightSubject() throws Exception {
		useServiceWithOverweightSubject();
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		pick(v, R.id.setLengthRow, 1, 70);
		pick(v, R.id.setWeightRow, 80);
		// 80 / 1.70² = 80 / 2.89 ≈ 27.7, shown as 28; 27.0 to 29.99 is MODERATE, whose showMessage
		// is true, so the arrow appears.
		assertEquals("28 (matig overgewicht)", text(v, R.id.bmiTextView));
		assertEquals(View.VISIBLE, v.findViewById(R.id.bmiArrowImage).getVisibility());

		v.findViewById(R.id.bmiRow).performClick();
		AppHost.runHost();
		SubjectWebFragment page = (SubjectWebFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SUBJECT_WEBVIEW);
		// The opened page must carry the _id of the subject titled Overgewicht, which only exists
		// because of the temporary service data.
		assertEquals(query("SELECT _id FROM onderwerp WHERE titel = 'Overgewicht'"),
				String.valueOf(page.getArguments().getLong(SubjectWebFragment.BUNDLE_KEY_SUBJECT_ID)));
	}

	@Test
	public void addedListEntriesAreStoredAndShownAgain() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		addEntry(v, R.id.addDisease, R.id.diseasesList, "Astma");
		addEntry(v, R.id.addMedicine, R.id.medicationList, "Ventolin");
		addEntry(v, R.id.addAllergy, R.id.allergiesList, "Pinda");
		// A last click adds an empty row; after reopen the diseases list shows only Astma, so that
		// empty row is not kept.
		v.findViewById(R.id.addDisease).performClick();

		v = reopen();
		assertEquals("Astma", rows(v, R.id.diseasesList));
		assertEquals("Ventolin", rows(v, R.id.medicationList));
		assertEquals("Pinda", rows(v, R.id.allergiesList));
		assertEquals("Astma Ventolin Pinda", query("SELECT group_concat(text, ' ') FROM (SELECT text FROM ziekte UNION ALL SELECT text FROM medicijn UNION ALL SELECT text FROM allergie)"));
	}

	@Test
	public void swipedEntryCanBeUndoneAndIsDeletedWhenNotUndone() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		addEntry(v, R.id.addDisease, R.id.diseasesList, "Astma");
		addEntry(v, R.id.addDisease, R.id.diseasesList, "Jicht");
		ViewGroup list = (ViewGroup) v.findViewById(R.id.diseasesList);

		// The swipe turns the first row into an undo popup that reads Verwijderd.
		swipe(list.getChildAt(0));
		assertEquals("Verwijderd", ((TextView) list.getChildAt(0).findViewById(R.id.undo_popup_text)).getText().toString());
		list.getChildAt(0).findViewById(R.id.undo_popup_button).performClick();
		// Waits well past the popup's time so any pending delete would have run; undo must leave
		// both rows and both records.
		idle(6000);
		assertEquals("Astma Jicht", rows(v, R.id.diseasesList));
		assertEquals("2", query("SELECT count(*) FROM ziekte"));

		swipe(list.getChildAt(0));
		// Without undo, the wait ends in Astma being removed from both the list and the ziekte
		// table.
		idle(6000);
		assertEquals("Jicht", rows(v, R.id.diseasesList));
		assertEquals("Jicht", query("SELECT group_concat(text) FROM ziekte"));
	}

	@Test
	public void bmiCategoriesAndTheirBounds() {
		// Each lower bound belongs to the higher class, e.g. 24.99 is NORMAL and 25.0 is LIGHT;
		// 1000.0 falls outside every class and yields null.
		Object[][] cases = { { 17.99, BMI.BELOW }, { 18.0, BMI.NORMAL }, { 24.99, BMI.NORMAL }, { 25.0, BMI.LIGHT },
				{ 26.99, BMI.LIGHT }, { 27.0, BMI.MODERATE }, { 29.99, BMI.MODERATE }, { 30.0, BMI.SERIOUS },
				{ 39.99, BMI.SERIOUS }, { 40.0, BMI.MORBID }, { 999.99, BMI.MORBID }, { 1000.0, null } };
		for (Object[] c : cases) {
			assertEquals("BMI " + c[0], c[1], BMI.getWeightClass((Double) c[0]));
		}
		assertFalse(BMI.BELOW.showMessage() || BMI.NORMAL.showMessage());
		assertTrue(BMI.LIGHT.showMessage() && BMI.MODERATE.showMessage() && BMI.SERIOUS.showMessage() && BMI.MORBID.showMessage());
	}

	@Test
	public void lengthPickerSplitsAndJoinsCentimetresAndABmiBelowOverweightOpensNothing() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		pick(v, R.id.setWeightRow, 50);
		// 50 / 1.05² = 50 / 1.1025 ≈ 45.4, shown as 45 in the morbid class.
		pick(v, R.id.setLengthRow, 1, 5);
		assertEquals("1m 5cm 45 (ziekelijk overgewicht)", text(v, R.id.lengthTextView) + " " + text(v, R.id.bmiTextView));
		// 50 / 2.00² = 12.5, shown as 13; the class is below, which shows no message, so the arrow
		// is invisible and the click opens no subject.
		pick(v, R.id.setLengthRow, 2, 0);
		assertEquals("13 (ondergewicht)", text(v, R.id.bmiTextView));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.bmiArrowImage).getVisibility());
		v.findViewById(R.id.bmiRow).performClick();
		AppHost.runHost();
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SUBJECT_WEBVIEW));

		// Opening the picker again must split the stored 200 back into 2 metres and 0 centimetres.
		v.findViewById(R.id.setLengthRow).performClick();
		AppHost.runHost();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, ((NumberPicker) d.findViewById(R.id.numberPickerLeft)).getValue());
		assertEquals(0, ((NumberPicker) d.findViewById(R.id.numberPickerRight)).getValue());
	}

	@Test
	public void pickersShownAgainOnARecreatedScreenKeepTheTurnedValueAndTheirRow() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		// Each call returns the view of the recreated screen, so v must be reassigned before the
		// next pick.
		v = pickAcrossRecreation(v, R.id.setBirthyearRow, 1980);
		v = pickAcrossRecreation(v, R.id.setLengthRow, 1, 75);
		assertEquals("1980 1m 75cm", text(v, R.id.birthyearTextView) + " " + text(v, R.id.lengthTextView));
		assertEquals("1980 175", user("geboortejaar || ' ' || lengte"));
	}

	@Test
	public void aBoundViewTellsItsListenerAfterAStoredChangeAndARadioGroupCanBeCleared() {
		main = AppHost.launch(MainActivity.class);
		openMyDetails();
		// A data source over the gebruiker table keyed by _id, used to bind a view built here
		// instead of one from the layout.
		HandledDataSource users = new HandledDataSource(DatabaseHelper.getInstance(main), "gebruiker", "_id", null, null);
		Cursor c = users.getRecord(Long.valueOf(user("_id")));
		RadioGroup gender = new RadioGroup(main);
		for (String label : new String[] { "0", "1" }) {
			RadioButton b = new RadioButton(main);
			b.setId(View.generateViewId());
			b.setText(label);
			gender.addView(b);
		}
		List<DataChangeStage> stages = new ArrayList<>();
		// Binds the radio group to the man column; the listener records every stage it is told
		// about.
		ViewDataHandlerFactory.handle(gender, c, users, "man", null, (handler, view, stage, silent) -> stages.add(stage));
		c.close();

		gender.check(gender.getChildAt(1).getId());
		assertTrue(stages.contains(DataChangeStage.AFTER_DATABASE));
		// Clearing the check must leave the stored 1 in place, as the next assertion shows.
		gender.clearCheck();
		assertEquals("1", user("man"));
	}

	@Test
	public void listRowsStayBesideTheirRecordsWhenOneGoesInFirstAndWhenTheListLoadsAgain() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		addEntry(v, R.id.addDisease, R.id.diseasesList, "Astma");
		HandledDataListView list = (HandledDataListView) v.findViewById(R.id.diseasesList);
		// Inserts an empty row at position 0, so the text reads " Astma" and Astma's record moves
		// to position 1.
		list.addEntry(0);
		assertEquals(" Astma", rows(v, R.id.diseasesList));
		assertEquals("Astma", query("SELECT text FROM ziekte WHERE _id = " + list.getDatabaseRecord(1).get_id()));

		// After the list is loaded again with _id as its order column, Astma comes first and the
		// empty row last.
		list.handle(new HandledDataSource(DatabaseHelper.getInstance(main), "ziekte", "_id", null, null), "_id",
				R.layout.list_entry_edittext, new int[] { R.id.listEntryEditText }, new String[] { "text" }, null);
		assertEquals("Astma ", rows(v, R.id.diseasesList));
	}

	@Test
	public void aDragOrFlingMostlyUpOrDownIsNotTakenForASidewaysOne() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyDetails();
		addEntry(v, R.id.addDisease, R.id.diseasesList, "Astma");
		View row = ((ViewGroup) v.findViewById(R.id.diseasesList)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// The drag moves 10 px sideways and 150 px up, mostly vertical, so the row must not be
		// shifted sideways.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 110, 150, 0));
		assertEquals(0f, row.getTranslationX(), 0f);

		final List<String> flings = new ArrayList<>();
		row.setOnTouchListener(new ClickSwipeFlingDetector(main, new ClickSwipeFlingListener() {
			@Override
			public void onRightFling(View view, float velocityX, float absoluteDeltaX) {
				flings.add("right");
			}

			@Override
			public void onLeftFling(View view, float velocityX, float absoluteDeltaX) {
				flings.add("left");
			}
		}));
		// A stroke 200 px up with 10 px sideways gives no fling, while 200 px left with 10 px down
		// gives one leftward fling.
		fling(row, 10, -200);
		fling(row, -200, 10);
		assertEquals(Arrays.asList("left"), flings);
	}

	@Test
	public void aTextSwitcherWithTwoEditFieldsShowsTheSecondUnlessEditFirst() {
		main = AppHost.launch(MainActivity.class);
		TextToEditSwitcher switcher = new TextToEditSwitcher(main);
		switcher.addView(new EditText(main));
		switcher.addView(new EditText(main));
		// With two edit fields added, the second one is the current view.
		assertEquals(switcher.getChildAt(1), switcher.getCurrentView());
	}

	private View openMyDetails() {
		main.navMyDetails(null);
		AppHost.runHost();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_MY_DETAILS).getView();
	}

	private View reopen() {
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppHost.runHost();
		return openMyDetails();
	}

	/** Opens a picker by its row, turns its wheels to the values and presses OK. */
	private static void pick(View v, int row, int... values) {
		v.findViewById(row).performClick();
		AppHost.runHost();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] wheels = values.length == 1 ? new int[] { R.id.numberPicker } : new int[] { R.id.numberPickerLeft, R.id.numberPickerRight };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) d.findViewById(wheels[i])).setValue(values[i]);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runHost();
	}

	/**
	 * As pick, but the activity is recreated, as on turning the device, before OK; returns the
	 * recreated My details.
	 */
	private View pickAcrossRecreation(View v, int row, int... values) {
		v.findViewById(row).performClick();
		AppHost.runHost();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] wheels = values.length == 1 ? new int[] { R.id.numberPicker } : new int[] { R.id.numberPickerLeft, R.id.numberPickerRight };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) d.findViewById(wheels[i])).setValue(values[i]);
		}
		// The dialog shown after recreation is fetched again, and main is taken from its owner,
		// because the old activity and dialog are no longer the ones on screen.
		main.recreate();
		AppHost.runHost();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		main = (MainActivity) d.getOwnerActivity();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runHost();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_MY_DETAILS).getView();
	}

	/** A quick stroke by the given distance, released while moving. */
	private static void fling(View row, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2f, 300 + dy / 2f, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}

	private static void addEntry(View v, int button, int list, String text) {
		v.findViewById(button).performClick();
		AppHost.runHost();
		// The new row is the list's last child; the assertion checks that adding it gave it focus.
		TextView row = (TextView) ((ViewGroup) v.findViewById(list)).getChildAt(((ViewGroup) v.findViewById(list)).getChildCount() - 1);
		assertTrue(row.hasFocus());
		row.setText(text);
		// The row then loses focus, and the tests check afterwards that the typed text was stored.
		row.clearFocus();
	}

	/**
	 * Joins the row texts with single spaces, so an empty row shows up as a leading or trailing
	 * space.
	 */
	private static String rows(View v, int list) {
		ViewGroup g = (ViewGroup) v.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			sb.append(i > 0 ? " " : "").append(((TextView) g.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	private static void swipe(View row) {
		long t = SystemClock.uptimeMillis();
		// Five 50 px moves to the right at mid height cover 250 px in 300 ms before release.
		float y = row.getHeight() / 2f;
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 5; i++) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 10 + i * 50, y, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 260, y, 0));
		// Advances the main looper by 500 ms so work posted by the swipe runs before the caller
		// checks the row.
		idle(500);
	}

	private static void idle(long millis) {
		// Moves Robolectric's main-looper clock forward and runs the tasks that come due within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String shown(View v) {
		return text(v, R.id.birthyearTextView) + " " + text(v, R.id.bloodtypeTextView) + " " + text(v, R.id.lengthTextView)
				+ " " + text(v, R.id.weightTextView);
	}

	private String user(String expr) {
		// Reads from the one gebruiker row marked is_eerstegebruiker = 1.
		return query("SELECT " + expr + " FROM gebruiker WHERE is_eerstegebruiker = 1");
	}

	private String query(String sql) {
		Cursor c = DatabaseHelper.getDatabase(main).rawQuery(sql, null);
		try {
			// Returns the first column of the first row as a string, or null when the query finds
			// no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void useServiceWithOverweightSubject() throws Exception {
		ownData = Files.createTempFile("overweight", ".json");
		// The JSON is written with single quotes for readability and turned into double quotes
		// before it is saved.
		Files.write(ownData, ("{'subjects': [{'nid': 901, 'timestamp': 1700000100, 'title': 'Overgewicht', 'summary': '',"
				+ " 'links': [], 'keywords': [], 'synonyms': [], 'gender': ['male', 'female'], 'anatomical': [],"
				+ " 'situations': [], 'situations_extra': []}], 'situations': [], 'textboxes': [], 'news': [],"
				+ " 'deleted_subjects': [], 'deleted_situations': []}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		ownService = ContentService.start(0, ownData);
		// Calls made after this point reach the new service; tearDown restores the shared URL.
		System.setProperty("thuisarts.service.url", ownService.getUrl());
	}
}
