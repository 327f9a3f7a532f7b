/*
 * Robolectric tests that drive the search from the home screen to the results fragment. Each test
 * calls home() to launch MainActivity and wait for the search index. It then types words into the
 * search field and reads the result rows and the list footer. Tests that need many hits first call
 * ownService, which serves a temporary JSON file through ContentService and points
 * thuisarts.service.url at it. network() swaps the active NetworkInfo on Robolectric's
 * connectivity shadow and broadcasts the change, so a test can watch the footer's paging wait and
 * resume. The polling helpers call AppHost.runHost in rounds and fail the test after a fixed
 * bound.
 */
package nl.evvilio.android.thuisarts.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import contentservice.ContentService;
import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.KeywordSearchDatabaseHelper;
import nl.evvilio.android.thuisarts.fragment.SituationWebFragment;
import nl.evvilio.android.thuisarts.fragment.SubjectWebFragment;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.sync.SearchTermIndexerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Footer text the tests expect once the service has sent its last page.
	 */
	private static final String NO_MORE = "Geen verdere resultaten";
	/**
	 * Footer text the tests expect while no connected network is active.
	 */
	private static final String NO_NETWORK = "Geen internetverbinding. Het zoeken gaat verder zodra er verbinding is.";
	/**
	 * Value of thuisarts.service.url at setUp, written back in tearDown so that an ownService
	 * address does not carry over into the next test.
	 */
	private String url;
	/**
	 * Set only by ownService; stays null in tests that use the configured address, and tearDown
	 * stops it when set.
	 */
	private ContentService own;
	/**
	 * Activity from the latest home() call; every view helper below reads through it, so home()
	 * must run first.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
		url = System.getProperty("thuisarts.service.url");
	}

	@After
	public void tearDown() {
		System.setProperty("thuisarts.service.url", url);
		if (own != null) {
			own.stop();
		}
	}

	@Test
	public void searchKeyOnTheHomeScreenShowsLocalSubjectsThenSituations() {
		home();
		EditText field = main.findViewById(R.id.navigation_screen_search_field);
		// The IME search action and the search button are both tried with an empty field; neither
		// may bring up a visible results fragment.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		main.findViewById(R.id.searchButton).performClick();
		AppHost.runHost();
		assertNull("an empty field searches nothing", results());

		field.setText("Keelpijn");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.runHost();
		// The title quotes the words as typed, while the local match below also holds for the
		// lower-case search in other tests.
		assertEquals("Zoekresultaten voor 'Keelpijn'", text(R.id.titleTextView));
		assertEquals(Arrays.asList("Keelpijn", "Ik heb keelpijn"), titles());
		// The message section stays hidden because local hits exist; compare the "rug" test, where
		// no local hit shows a message.
		assertEquals(View.INVISIBLE, results().getView().findViewById(R.id.messageSection).getVisibility());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void footerFetchesTheServicePageByPageUntilNoMore() throws Exception {
		// 40 hits: one subject and 39 situations, all with titles starting "Rug".
		ownService(40);
		home();
		search("rug");
		// The service's data is synced by now, yet "rug" has no local hit, so nothing is listed
		// until the footer asks the service.
		assertEquals("Geen resultaten gevonden voor 'rug'", text(R.id.messageTextView));
		assertEquals(0, titles().size());

		footerButton().performClick();
		// The first footer fetch brings 15 rows, and each scroll to the end brings the next page:
		// with 40 hits the pages are 15, 15 and 10.
		waitForItems(15);
		assertEquals(View.INVISIBLE, results().getView().findViewById(R.id.messageSection).getVisibility());
		assertEquals("Rugklachten", titles().get(0));
		scrollToEndAndWait(30);
		scrollToEndAndWait(40);
		List<String> expected = new ArrayList<>();
		expected.add("Rugklachten");
		// The subject comes first, then situations 01 to 39; %02d pads the number, giving "Rugpijn
		// situatie 01".
		for (int i = 1; i < 40; i++) {
			expected.add(String.format("Rugpijn situatie %02d", i));
		}
		assertEquals(expected, titles());
		assertEquals(NO_MORE, footerText());
	}

	@Test
	public void withoutConnectionTheFooterSaysSoAndTheSearchGoesOnWhenItReturns() {
		home();
		search("koorts");
		assertEquals(Arrays.asList("Koorts bij kinderen", "Ik heb koorts", "Mijn kind heeft koorts"), titles());

		network(null);
		footerButton().performClick();
		// With no active network the footer shows NO_NETWORK and no row is added to the three
		// local ones.
		AppHost.runFor(500);
		assertEquals(NO_NETWORK, footerText());
		assertEquals(3, titles().size());

		// Restoring a connected WiFi network resumes the pending fetch without another click; one
		// more row arrives, and then the footer reports no more.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		waitForItems(4);
		assertEquals("Mijn kind heeft oorpijn", titles().get(3));
		assertEquals(NO_MORE, footerText());
	}

	@Test
	public void resultsOpenTheirPagesAndTextBlockHitsShowAsTheirSituations() {
		home();
		search("keelpijn");
		click(0);
		Fragment subject = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SUBJECT_WEBVIEW);
		assertTrue(subject.isVisible());
		// The fragment takes the database _id, not the nid, so id() maps nid 101 to its _id before
		// comparing.
		assertEquals(id("onderwerp", 101), subject.getArguments().getLong(SubjectWebFragment.BUNDLE_KEY_SUBJECT_ID));
		main.onBackPressed();
		AppHost.runHost();
		click(1);
		Fragment situation = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SITUATION_WEBVIEW);
		assertTrue(situation.isVisible());
		assertEquals(id("situatie", 201), situation.getArguments().getLong(SituationWebFragment.BUNDLE_KEY_SITUATION_ID));

		// opening the situation fetched its text blocks, and the indexer took them up
		waitForIndex("SELECT count(*) FROM zoekindexterm WHERE other_table_type = 'TEKSTBLOK'");
		main.onBackPressed();
		main.onBackPressed();
		AppHost.runHost();
		// A hit on a text block is listed under its situation, here "Ik heb keelpijn", and not as
		// a row of its own.
		search("slijmvlies");
		assertEquals(Arrays.asList("Ik heb keelpijn"), titles());
	}

	@Test
	public void wordsAreSplitAsTheIndexerSplitsThemAndAnyOfThemMatches() {
		home();
		// Worked case: text is lower-cased, and "&nbsp;", tags, the hyphen, punctuation and line
		// breaks all split words. Runs of separators leave empty strings, here three between
		// "plaats" and "keel".
		assertArrayEquals(new String[] { "injectie", "en", "infusie", "plaats", "", "", "", "keel", "slikken" },
				SearchTermIndexerService.wordsForText("Injectie- en&nbsp;infusie<b>plaats</b>\n, KEEL?slikken"));
		KeywordSearchDatabaseHelper index = new KeywordSearchDatabaseHelper(main);
		// keywords and synonyms are stored as JSON arrays, the intro as HTML
		assertEquals("[<101:ONDERWERP>]", ids(index, "SLIKKEN, zere virus"));
		// Both words' hits are merged into one list, with one entry per record, in the order the
		// expected string shows.
		assertEquals("[<101:ONDERWERP>, <105:ONDERWERP>, <201:SITUATIE>, <202:SITUATIE>, <204:SITUATIE>]",
				ids(index, "koorts keelpijn"));
		// "de" and "u" give no hit, so the result list is empty.
		assertEquals("stop words and single letters are not indexed", "[]", ids(index, "de u"));
	}

	@Test
	public void wordsPartedOnlyByATagOrALineBreakAreFoundEachOnItsOwn() throws Exception {
		// ownService(1) gives the subject alone: its loop from 1 to below 1 adds no situation.
		ownService(1);
		home();
		// "spit" and "hernia" each find the subject, because the indexer splits "lende</p><p>Spit"
		// and "Spit\nHernia" into separate words.
		search("spit");
		assertEquals(Arrays.asList("Rugklachten"), titles());
		main.onBackPressed();
		AppHost.runHost();
		search("hernia");
		assertEquals(Arrays.asList("Rugklachten"), titles());
	}

	@Test
	public void autoLoadWithoutConnectionWaitsForAConnectedNetwork() throws Exception {
		// 20 hits: the footer fetch brings 15 rows, and the auto-load at the end of the list
		// should bring the remaining 5.
		ownService(20);
		home();
		search("rug");
		footerButton().performClick();
		waitForItems(15);

		network(null);
		scrollToEnd();
		AppHost.runFor(500);
		assertEquals(NO_NETWORK, footerText());
		// A network that is present but DISCONNECTED still counts as none: the footer keeps
		// NO_NETWORK and the rows stay at 15.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, NetworkInfo.State.DISCONNECTED));
		AppHost.runFor(500);
		assertEquals(NO_NETWORK, footerText());
		assertEquals(15, titles().size());

		// A connected mobile network is enough to resume the waiting load, which ends at 20 rows
		// (15 + 5).
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
		waitForItems(20);
		assertEquals(NO_MORE, footerText());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void onATabletUpFromAResultsPageGoesBackToTheResultsNotToTheListBefore() {
		home();
		// Opening the A-Z list first means a list screen sits before the search, which is where Up
		// must not return.
		AppHost.find(main.findViewById(R.id.fragmentContainer), "Onderwerpen A-Z").performClick();
		AppHost.runHost();
		search("keelpijn");
		click(0);
		// Up is sent as a menu item with android.R.id.home, which is the id the action bar uses.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppHost.runHost();
		assertTrue("results not shown", results() != null);
		assertEquals(Arrays.asList("Keelpijn", "Ik heb keelpijn"), titles());
	}

	/** Launches the app and waits until the indexer has indexed what the sync stored. */
	private void home() {
		main = AppHost.launch(MainActivity.class);
		// Any term in zoekindexterm is enough for this query; waitForIndex also waits until no row
		// is left unindexed.
		waitForIndex("SELECT count(*) FROM zoekindexterm");
	}

	private void waitForIndex(String termsQuery) {
		// Keeps running the host while the given terms query counts zero, or while any onderwerp,
		// situatie or tekstblok row still has indexed = 0. The three subqueries are added into one
		// value so that count() can read it as column 0.
		for (int round = 0; count(termsQuery) == 0 || count("SELECT (SELECT count(*) FROM onderwerp WHERE indexed = 0)"
				+ " + (SELECT count(*) FROM situatie WHERE indexed = 0) + (SELECT count(*) FROM tekstblok WHERE indexed = 0)") > 0; round++) {
			assertTrue("index not built", round < 1500);
			AppHost.runHost();
		}
	}

	/**
	 * Reads column 0 of the first row as a long. It suits single-value queries, and id() and ids()
	 * also use it to read an _id or a nid.
	 */
	private static long count(String sql) {
		Cursor c = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Maps a record's nid to its _id in the named table; the fragments and SearchResult use _id.
	 */
	private static long id(String table, long nid) {
		return count("SELECT _id FROM " + table + " WHERE nid = " + nid);
	}

	/** The results as record nids and types. */
	private static String ids(KeywordSearchDatabaseHelper index, String words) {
		List<String> out = new ArrayList<>();
		for (SearchResult r : index.searchWords(words)) {
			// The type name, lower-cased with Locale.ROOT, is also the table name: ONDERWERP gives
			// onderwerp. This makes the lookup independent of the default locale.
			String table = r.getTableType().toLowerCase(Locale.ROOT);
			// The result carries the _id, which is mapped back to its nid: subject 101 becomes
			// "<101:ONDERWERP>".
			out.add("<" + count("SELECT nid FROM " + table + " WHERE _id = " + r.getRecordId()) + ":" + r.getTableType() + ">");
		}
		return out.toString();
	}

	private void search(String words) {
		EditText field = main.findViewById(R.id.navigation_screen_search_field);
		field.setText(words);
		main.findViewById(R.id.searchButton).performClick();
		AppHost.runHost();
	}

	private Fragment results() {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SEARCH_RESULT);
		// Returns null when the fragment is missing or hidden, so the tests can assert that no
		// results are shown. The helpers below need a non-null result.
		return f != null && f.isVisible() ? f : null;
	}

	private ListView list() {
		return results().getView().findViewById(R.id.listView);
	}

	private String text(int id) {
		return ((TextView) results().getView().findViewById(id)).getText().toString();
	}

	/** The titles the result rows show, without the footer. */
	private List<String> titles() {
		ListView list = list();
		List<String> titles = new ArrayList<>();
		// The adapter's count includes the footer row, so footers are subtracted. getView with a
		// null convertView builds each row anew, which lets rows be read even when they are not on
		// screen.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.textItem)).getText().toString());
		}
		return titles;
	}

	private View footerButton() {
		// This searchButton is searched for inside the list, so it finds the footer's button, not
		// the one on the home screen.
		return list().findViewById(R.id.searchButton);
	}

	private String footerText() {
		ViewSwitcher switcher = list().findViewById(R.id.messageViewSwitcher);
		TextView message = list().findViewById(R.id.textView);
		// Returns "" while the switcher shows its other child, so a message counts only when it is
		// on display.
		return switcher.getCurrentView() == message ? message.getText().toString() : "";
	}

	private void click(int position) {
		ListView list = list();
		// The position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.runHost();
	}

	/** Scrolls as a finger would, a little at a time, until the footer is in view, and a bit further. */
	private void scrollToEnd() {
		ListView list = list();
		// Scrolls in steps of 40 pixels, at most 200 of them. getCount includes the footer, so the
		// last position is the footer itself.
		for (int step = 0; step < 200 && list.getLastVisiblePosition() < list.getCount() - 1; step++) {
			list.scrollListBy(40);
		}
		list.scrollListBy(40);
		list.scrollListBy(40);
	}

	private void scrollToEndAndWait(int items) {
		scrollToEnd();
		waitForItems(items);
	}

	private void waitForItems(int items) {
		// Polls until at least `items` rows show, and fails after 1500 rounds with the count
		// reached.
		for (int round = 0; titles().size() < items; round++) {
			assertTrue("only " + titles().size() + " results", round < 1500);
			AppHost.runHost();
		}
		// The extra run and the exact comparison catch a page that arrives beyond the expected
		// count.
		AppHost.runFor(300);
		assertEquals(items, titles().size());
	}

	/** Sets the active network (null: none) and tells the app, as Android does on a change. */
	private void network(NetworkInfo info) {
		Context app = RuntimeEnvironment.getApplication();
		// The shadow's active network is set directly, and null means no network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the host lets the broadcast's receivers act before the test checks the footer.
		AppHost.runHost();
	}

	/**
	 * Points the app at a service of its own on data with the given number of hits for "rug": one subject, the rest situations.
	 * The subject's summary has words parted only by a tag or a line break.
	 */
	private void ownService(int hits) throws Exception {
		JsonArray nids = new JsonArray();
		JsonArray situations = new JsonArray();
		// hits = 40 gives situations with nids 2001 to 2039, and the subject lists all of them.
		for (int i = 1; i < hits; i++) {
			JsonObject situation = new JsonObject();
			situation.addProperty("nid", 2000 + i);
			situation.addProperty("timestamp", 1700000000);
			situation.addProperty("title", String.format("Rugpijn situatie %02d", i));
			situations.add(situation);
			nids.add(2000 + i);
		}
		JsonObject subject = new JsonObject();
		subject.addProperty("nid", 1000);
		subject.addProperty("timestamp", 1700000000);
		subject.addProperty("title", "Rugklachten");
		// "lende</p><p>Spit" and "Spit\nHernia" join words only by a tag or a line break.
		subject.addProperty("summary", "<p>Pijn laag in de lende</p><p>Spit\nHernia</p>");
		subject.add("situations", nids);
		JsonArray subjects = new JsonArray();
		subjects.add(subject);
		JsonObject data = new JsonObject();
		data.add("subjects", subjects);
		data.add("situations", situations);
		Path file = Files.createTempFile("content", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
		// The service's own URL is set as the property, so a launch after this call, as in home(),
		// uses it.
		own = ContentService.start(0, file);
		System.setProperty("thuisarts.service.url", own.getUrl());
	}
}
