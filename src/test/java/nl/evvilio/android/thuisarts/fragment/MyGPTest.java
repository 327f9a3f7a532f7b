/*
 * Robolectric tests for the My GP screen. Each test launches MainActivity through AppHost and
 * opens the screen with navMyGP. It then drives the screen's fields and buttons and checks the
 * views, the started intents, the toasts or the database row. FIELDS and COLUMNS list the same
 * fourteen values in the same order, so the row read by storedGP can be compared with the typed
 * array index by index. Two tests set the telephony feature on the package manager before launch,
 * because whether the dial buttons work or show depends on it.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGPTest {
	/**
	 * Edit-text ids in the same order as COLUMNS. Reordering one list without the other breaks the
	 * array comparison against the stored row.
	 */
	private static final int[] FIELDS = { R.id.practice_name, R.id.name_gp, R.id.name_practice_nurse, R.id.address,
			R.id.postcode, R.id.city, R.id.phone_general, R.id.phone_emergency, R.id.phone_number_prescriptions,
			R.id.tel_fax, R.id.availability, R.id.emailAddress, R.id.websiteAddress, R.id.notes };
	/**
	 * The columns read by storedGP, in FIELDS order, so result column i belongs to FIELDS[i].
	 */
	private static final String COLUMNS = "practijknaam, naam, ondersteuner, adres, postcode, plaats, tel_algemeen,"
			+ " tel_spoed, tel_recept, tel_fax, bereikbaar_op, email, website, notities";

	private MainActivity main;

	/**
	 * Launch is left to each test, because two tests must set the telephony feature before the
	 * activity starts.
	 */
	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@Test
	public void everyFieldIsStoredAsTypedAndShownAgain() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyGP();
		// Each field gets a distinct value, from 'waarde 0' to 'waarde 13', so a value stored in
		// the wrong column shows up as a mismatch.
		String[] typed = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			typed[i] = "waarde " + i;
			type(v, FIELDS[i], typed[i]);
		}

		// The test leaves through the home item and reopens the screen. The fields must show the
		// typed values again, and the database row must hold them.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppHost.runHost();
		v = openMyGP();
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(typed[i], ((TextView) v.findViewById(FIELDS[i])).getText().toString());
		}
		// storedGP also checks that exactly one row belongs to the first user.
		assertArrayEquals(typed, storedGP());
	}

	@Test
	public void dialButtonsOpenTheDialerWithTheirNumber() {
		// Telephony is declared present before launch. The first click, with the general number
		// still empty, must start nothing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		main = AppHost.launch(MainActivity.class);
		View v = openMyGP();
		v.findViewById(R.id.dialGeneralNumber).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		type(v, R.id.phone_general, "020-1234567");
		type(v, R.id.phone_emergency, "020-7654321");
		type(v, R.id.phone_number_prescriptions, "020-1112223");
		// dialed clicks the button, checks for a dial intent with the tel scheme and returns the
		// part after the scheme, here '020-1234567'.
		assertEquals("020-1234567", dialed(v, R.id.dialGeneralNumber));
		assertEquals("020-7654321", dialed(v, R.id.dialEmergencyNumber));
		assertEquals("020-1112223", dialed(v, R.id.dialPrescriptionsNumber));
	}

	@Test
	public void mailAndWebsiteButtonsOpenAMailAppAndTheBrowser() {
		main = AppHost.launch(MainActivity.class);
		View v = openMyGP();
		type(v, R.id.emailAddress, "praktijk@example.nl");
		type(v, R.id.websiteAddress, "www.example.nl");

		// The mail intent is a send of type message/rfc822, with the address as the single element
		// of the EXTRA_EMAIL array.
		v.findViewById(R.id.sendEmail).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "praktijk@example.nl" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		v.findViewById(R.id.visitWebsite).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.nl", web.getDataString());
	}

	@Test
	public void emptyFieldsGiveTheirMessageAndAddressesWithSchemeAndNoPhoneStayAsTheyAre() {
		// Without telephony, all three dial buttons are expected to be GONE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		main = AppHost.launch(MainActivity.class);
		View v = openMyGP();
		assertEquals(View.GONE, v.findViewById(R.id.dialGeneralNumber).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.dialEmergencyNumber).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.dialPrescriptionsNumber).getVisibility());

		// With both fields empty, each button shows its own toast, and getNextStartedActivity
		// returning null shows that neither click started an activity.
		v.findViewById(R.id.sendEmail).performClick();
		assertEquals("Geen e-mailadres ingevuld", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.visitWebsite).performClick();
		assertEquals("Geen website ingevuld", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// An address that already has a scheme, here https, is passed on unchanged.
		type(v, R.id.websiteAddress, "https://huisarts.example.nl");
		v.findViewById(R.id.visitWebsite).performClick();
		assertEquals("https://huisarts.example.nl", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/**
	 * The host is run after navigating so that the fragment transaction has completed before the
	 * fragment is looked up by its tag.
	 */
	private View openMyGP() {
		main.navMyGP(null);
		AppHost.runHost();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_MY_GP).getView();
	}

	/** Types into a field as a user does: it gets the focus, which the field typed in before loses. */
	private static void type(View v, int id, String text) {
		TextView field = (TextView) v.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	private String dialed(View v, int button) {
		v.findViewById(button).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		return dial.getData().getSchemeSpecificPart();
	}

	/**
	 * Reads the GP row of the user flagged as first user, one string per COLUMNS entry and in that
	 * order.
	 */
	private String[] storedGP() {
		Cursor c = DatabaseHelper.getDatabase(main).rawQuery("SELECT " + COLUMNS + " FROM huisarts"
				+ " WHERE gebruiker_id = (SELECT _id FROM gebruiker WHERE is_eerstegebruiker = 1)", null);
		try {
			String[] values = new String[c.getColumnCount()];
			c.moveToFirst();
			for (int i = 0; i < values.length; i++) {
				values[i] = c.getString(i);
			}
			assertEquals(1, c.getCount());
			return values;
		} finally {
			// The cursor is closed in finally, so it is released even when the count assertion
			// fails.
			c.close();
		}
	}
}
