/*
 * Robolectric tests for switching an app password on, changing it and switching it off, and for
 * how the splash screen and MainActivity ask for it again. Changes go through the password
 * fragment opened from the options menu. ok presses its button and reads the message dialog it
 * raises. confirm dismisses that dialog and returns the MainActivity that is resumed afterwards,
 * because a successful change restarts the activity. Results are checked against the password
 * column in the database and against the FLAG_SECURE window flag, which keeps the window out of
 * screenshots.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	/**
	 * enable() replaces this with the restarted activity, so later steps act on the live instance
	 * and not on the finished one.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@Test
	public void switchingOnWithANewPasswordTypedTwiceSetsItAndSecuresTheWindow() {
		main = AppHost.launch(MainActivity.class);
		assertFalse(secure(main));
		View v = openPassword();
		// The switch shows the new-password fields, and both must hold the same text.
		v.findViewById(R.id.passwordSwitch).performClick();
		type(v, R.id.newPassWord, "geheim");
		type(v, R.id.repeatNewPassWord, "geheim");
		assertEquals("Het wachtwoord is ingesteld", ok(v));

		// The old instance is not reused, and only the restarted one carries the secure flag.
		MainActivity restarted = confirm();
		assertNotSame(main, restarted);
		assertTrue(secure(restarted));
		assertEquals("geheim", storedPassword());
	}

	@Test
	public void changingNeedsTheCurrentPasswordAndTheNewOneTwice() {
		main = AppHost.launch(MainActivity.class);
		enable("geheim");
		View v = openPassword();
		// With a password set, the button carries the change label. After the first press, a
		// correct current password gives no message, and only the new password typed twice
		// completes the change.
		assertEquals("Wachtwoord wijzigen", ((TextView) v.findViewById(R.id.okButton)).getText().toString());
		v.findViewById(R.id.okButton).performClick();
		type(v, R.id.currentPassWord, "geheim");
		// null means no dialog appeared: a correct current password alone changes nothing yet.
		assertNull(ok(v));
		type(v, R.id.newPassWord, "nieuw");
		type(v, R.id.repeatNewPassWord, "nieuw");
		assertEquals("Het wachtwoord is gewijzigd", ok(v));
		assertTrue(secure(confirm()));
		assertEquals("nieuw", storedPassword());
	}

	@Test
	public void switchingOffNeedsTheCurrentPassword() {
		main = AppHost.launch(MainActivity.class);
		enable("geheim");
		View v = openPassword();
		v.findViewById(R.id.passwordSwitch).performClick();
		type(v, R.id.currentPassWord, "geheim");
		assertEquals("Het wachtwoord is verwijderd", ok(v));
		// Switching off also restarts the activity, now without the secure flag, and leaves the
		// stored password null.
		assertFalse(secure(confirm()));
		assertNull(storedPassword());
	}

	@Test
	public void atStartTheSplashScreenRefusesAWrongPasswordAndLetsTheRightOneIn() {
		main = AppHost.launch(MainActivity.class);
		enable("geheim");
		// A new process after the password is set, then the launcher intent aimed at SplashScreen,
		// as when the app is started from the home screen.
		AppHost.newProcess();
		Activity splash = AppHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashScreen.class));
		AppHost.runFor(2000);
		TextView field = (TextView) splash.findViewById(R.id.splashPassword);
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText("fout");
		splash.findViewById(R.id.splashOkButton).performClick();
		assertEquals("Onjuist wachtwoord", ShadowToast.getTextOfLatestToast());
		// A wrong password shows a toast and starts nothing, so runHost returns null.
		assertNull(AppHost.runHost());

		field.setText("geheim");
		splash.findViewById(R.id.splashOkButton).performClick();
		AppHost.follow(splash, MainActivity.class);
	}

	@Test
	public void afterTwoMinutesAwayTheSplashScreenAsksAgain() {
		main = AppHost.launch(MainActivity.class);
		enable("geheim");
		// 2 * 60 * 1000 ms is exactly two minutes, and that is already long enough: the activity
		// finishes and the next intent targets SplashScreen.
		Intent next = awayAndBack(2 * 60 * 1000);
		assertTrue(main.isFinishing());
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		Activity splash = AppHost.start(next);
		TextView field = (TextView) splash.findViewById(R.id.splashPassword);
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText("geheim");
		splash.findViewById(R.id.splashOkButton).performClick();
		AppHost.follow(splash, MainActivity.class);
	}

	@Test
	public void shorterAwayOrNoPasswordKeepsTheScreen() {
		main = AppHost.launch(MainActivity.class);
		// Ten minutes away without a password keeps the screen. With a password, 110 s, just under
		// the two minutes of the previous test, keeps it as well.
		assertNull(awayAndBack(10 * 60 * 1000));
		assertFalse(main.isFinishing());
		enable("geheim");
		assertNull(awayAndBack(110 * 1000));
		assertFalse(main.isFinishing());
	}

	@Test
	public void emptyDifferentOrWrongCurrentPasswordsShowTheirMessageAndChangeNothing() {
		main = AppHost.launch(MainActivity.class);
		View v = openPassword();
		v.findViewById(R.id.passwordSwitch).performClick();
		// Pressing OK with both new-password fields still empty.
		assertEquals("Vul een wachtwoord in", ok(v));
		// dismiss presses the dialog's positive button, as a user closes the message, before the
		// next attempt.
		dismiss();
		type(v, R.id.newPassWord, "een");
		type(v, R.id.repeatNewPassWord, "twee");
		assertEquals("De wachtwoorden zijn niet gelijk", ok(v));
		dismiss();
		// Neither failed attempt stored anything.
		assertNull(storedPassword());

		enable("geheim");
		v = openPassword();
		v.findViewById(R.id.okButton).performClick();
		type(v, R.id.currentPassWord, "fout");
		assertEquals("Onjuist wachtwoord", ok(v));
		dismiss();
		// After a wrong current password, the new-password fields stay hidden.
		assertEquals(View.GONE, v.findViewById(R.id.newPassWord).getVisibility());
		v.findViewById(R.id.passwordSwitch).performClick();
		type(v, R.id.currentPassWord, "fout");
		assertEquals("Onjuist wachtwoord", ok(v));
		dismiss();
		// Flipping the switch back after a refused switch-off hides the current-password field and
		// restores the change label. The password and the secure flag stay as they were.
		v.findViewById(R.id.passwordSwitch).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.currentPassWord).getVisibility());
		assertEquals("Wachtwoord wijzigen", ((TextView) v.findViewById(R.id.okButton)).getText().toString());
		assertEquals("geheim", storedPassword());
		assertTrue(secure(main));
	}

	/**
	 * The screen is opened through the actionPassword menu item, and the host is run so the
	 * fragment exists before the lookup by tag.
	 */
	private View openPassword() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionPassword));
		AppHost.runHost();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PASSWORD).getView();
	}

	/** Sets a password through the password screen; main is the restarted activity afterwards. */
	private void enable(String password) {
		View v = openPassword();
		v.findViewById(R.id.passwordSwitch).performClick();
		type(v, R.id.newPassWord, password);
		type(v, R.id.repeatNewPassWord, password);
		ok(v);
		main = confirm();
	}

	private static void type(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text);
	}

	/** Presses OK and returns the message shown, if any. */
	private static String ok(View v) {
		// The latest dialog from before the click is kept for comparison.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		v.findViewById(R.id.okButton).performClick();
		AppHost.runHost();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The comparison is by identity: getLatestAlertDialog keeps returning the earlier dialog
		// when the click raised none, and a dialog that is no longer showing also counts as no
		// message.
		return d == before || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static void dismiss() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runHost();
	}

	/** Presses OK on the message and returns the activity as it was restarted. */
	private MainActivity confirm() {
		dismiss();
		// The restarted activity is searched for among the resumed activities. The first
		// MainActivity found is returned, and finding none fails the test.
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (a instanceof MainActivity) {
				return (MainActivity) a;
			}
		}
		throw new AssertionError("no MainActivity resumed");
	}

	/** Leaves the screen for the given time and comes back; returns the activity started then, if any. */
	private Intent awayAndBack(long millis) {
		// The remembered time is moved back between pause and resume, so the resume sees the last
		// active moment millis earlier. For example, 120000 ms places it two minutes in the past
		// without any waiting.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		MainActivity.LAST_REMEMBERED_ACTIVE_TIME -= millis;
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		return AppHost.runHost();
	}

	private static boolean secure(Activity a) {
		// True when the FLAG_SECURE bit is set in the window's layout flags.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}

	private String storedPassword() {
		// Uses the application context, so it works whichever activity instance is current. The
		// result is null when the column holds no password, as after switching off.
		Cursor c = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication())
				.rawQuery("SELECT wachtwoord FROM gebruiker WHERE is_eerstegebruiker = 1", null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}
}
