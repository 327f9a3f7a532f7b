/*
 * Robolectric tests of the content sync that runs on launch. Each test points the app at a service
 * through thuisarts.service.url and thuisarts.service.key, launches it through AppHost, and reads
 * the SQLite tables with rows(). rows() joins columns with "|" and rows with ";". serveCopy serves
 * an editable temp copy of the bundled content.json, so a test can change the JSON after a first
 * launch and check what a second launch in a new process updates. setUp saves both properties, and
 * tearDown restores or clears them, stops the service and deletes the temp file. awaitIndexer and
 * waitForTextBlocks poll the host until the indexer or a situation page has finished.
 */
package nl.evvilio.android.thuisarts.sync;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import contentservice.ContentService;
import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.fragment.SituationWebFragment;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.SplashScreen;
import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;
import nl.evvilio.android.thuisarts.webservice.Webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content sync that SplashScreen runs at start, against the content-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private static final String URL = "thuisarts.service.url";
	private static final String KEY = "thuisarts.service.key";
	/**
	 * Text blocks linked to situation 201, as nid|titel in link rank order. The expected value is
	 * checked before the second sync and after it.
	 */
	private static final String TEXTBOXES_OF_201 = "SELECT t.nid, t.titel FROM tekstblok t JOIN tekstblok_in_situatie l ON l.tekstblok_id = t._id"
			+ " JOIN situatie s ON s._id = l.situatie_id WHERE s.nid = 201 ORDER BY l.rank";
	private String mUrl;
	private String mKey;
	private ContentService mService;
	/**
	 * Temp JSON from serveCopy that tests edit in place; tearDown deletes it.
	 */
	private Path mData;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
		mUrl = System.getProperty(URL);
		mKey = System.getProperty(KEY);
	}

	@After
	public void tearDown() throws Exception {
		restore(URL, mUrl);
		restore(KEY, mKey);
		if (mService != null) {
			mService.stop();
		}
		if (mData != null) {
			Files.deleteIfExists(mData);
		}
	}

	@Test
	public void firstSyncStoresTheContentAndBuildsTheSearchIndex() throws Exception {
		// The launch is bracketed by epoch seconds, so the recorded last sync time must fall
		// within [before, after].
		long before = Instant.now().getEpochSecond();
		MainActivity main = AppHost.launch(MainActivity.class);
		long after = Instant.now().getEpochSecond();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_NAVIGATION).isVisible());

		assertEquals("101|Keelpijn;102|Oorpijn bij kinderen;103|Maagklachten;104|Kniepijn;105|Koorts bij kinderen;106|Hoesten",
				rows("SELECT nid, titel FROM onderwerp ORDER BY nid"));
		// Synonyms and keywords are stored as JSON array text.
		assertEquals("[\"Zere keel\",\"Keelontsteking\"]|[\"keel\",\"slikken\",\"verkoudheid\"]",
				rows("SELECT synoniemen, zoekwoorden FROM onderwerp WHERE nid = 101"));
		assertEquals("https://example.org/keelpijn",
				new JSONArray(rows("SELECT links FROM onderwerp WHERE nid = 101")).getJSONObject(0).getString("url"));
		assertEquals("9", rows("SELECT count(*) FROM situatie"));
		assertEquals("Ik hoest al langer dan 3 weken|ik-hoest-al-langer-dan-3-weken|1700001900",
				rows("SELECT titel, slug, timestamp FROM situatie WHERE nid = 209"));
		// Ordered by subject nid, bodypart nid and geslacht; subjects 102 and 105 link to bodypart
		// 0 as child.
		assertEquals("101|386|female;101|386|male;102|0|child;103|392|female;103|392|male;104|10|female;104|10|male;"
				+ "105|0|child;106|29|female;106|29|male", bodypartLinks());
		// Subject 106 lists its situations by rank: 209 at rank 0 is the one marked as main
		// subject.
		assertEquals("209|0|1;202|1|0;201|2|0", rows("SELECT s.nid, l.rank, l.is_main_subject FROM situatie_in_onderwerp l"
				+ " JOIN situatie s ON s._id = l.situatie_id JOIN onderwerp o ON o._id = l.onderwerp_id WHERE o.nid = 106 ORDER BY l.rank"));
		long lastSync = AppLogic.getLastSyncTime(main);
		assertTrue(lastSync + " not in [" + before + ", " + after + "]", lastSync >= before && lastSync <= after);
		// CREATE_INDEXES ran
		assertEquals("1", rows("SELECT count(*) FROM sqlite_master WHERE name = 'situatie_in_onderwerp_onderwerp_id_idx'"));

		awaitIndexer();
		assertEquals("0", rows("SELECT (SELECT count(*) FROM onderwerp WHERE indexed = 0) + (SELECT count(*) FROM situatie WHERE indexed = 0)"));
		// coalesce takes the nid from whichever join matched the row's type. "keelpijn" is indexed
		// for subject 101 and situation 201, and for no other record.
		assertEquals("ONDERWERP|101;SITUATIE|201", rows("SELECT t.other_table_type, coalesce(o.nid, s.nid) FROM zoekindexterm t"
				+ " LEFT JOIN onderwerp o ON t.other_table_type = 'ONDERWERP' AND o._id = t.other_table_id"
				+ " LEFT JOIN situatie s ON t.other_table_type = 'SITUATIE' AND s._id = t.other_table_id"
				+ " WHERE t.zoekwoord = 'keelpijn' ORDER BY 1"));
	}

	@Test
	public void secondSyncTakesTheChangesOnTheService() throws Exception {
		serveCopy();
		// a share link opens situation 201 (the first stored, _id 1), whose text blocks are then kept
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("thuisarts://s1")).setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
		MainActivity main = AppHost.follow(AppHost.start(link), MainActivity.class);
		SituationWebFragment page = (SituationWebFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SITUATION_WEBVIEW);
		waitForTextBlocks(page, 201);
		assertEquals("301|Wat is keelpijn?;302|Wat kunt u zelf doen?;399|Wanneer belt u de huisarts?", rows(TEXTBOXES_OF_201));
		// situation 202 shares text block 399
		showSituation(main, 202);
		long firstSync = AppLogic.getLastSyncTime(main);
		awaitIndexer();

		// One second after the recorded last sync, so every edited item carries a timestamp later
		// than it.
		long changed = firstSync + 1;
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(mData), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject subject = item(data, "subjects", 103);
		subject.addProperty("title", "Maagpijn");
		subject.addProperty("summary", "<p>Maagpijn is vervelend.</p>");
		subject.add("anatomical", JsonParser.parseString("[\"Buik\"]"));
		subject.addProperty("timestamp", changed);
		item(data, "situations", 205).addProperty("title", "Ik heb zuurbranden");
		item(data, "situations", 205).addProperty("timestamp", changed);
		// Situation 201 now lists 305 and 301: 302 and 399 drop out, and 305 comes first.
		item(data, "situations", 201).add("textboxes", JsonParser.parseString("[305, 301]"));
		item(data, "situations", 201).addProperty("timestamp", changed);
		item(data, "textboxes", 301).addProperty("title", "Wat is keelpijn precies?");
		item(data, "textboxes", 301).addProperty("body", "<p>Keelpijn voelt u in de hals.</p>");
		item(data, "textboxes", 301).addProperty("timestamp", changed);
		// Deletes situation 208. The check on subject 104 below shows it leaving that subject's
		// links.
		data.add("deleted_situations", JsonParser.parseString("[{\"nid\": 208, \"timestamp\": " + changed + "}]"));
		Files.write(mData, data.toString().getBytes(StandardCharsets.UTF_8));

		// A new process and a fresh launch run the second sync against the edited file.
		AppHost.newProcess();
		main = AppHost.launch(MainActivity.class);
		assertEquals("Maagpijn", rows("SELECT titel FROM onderwerp WHERE nid = 103"));
		// The "Buik" anatomical entry moves subject 103's links from bodypart 392 to 9.
		assertEquals("101|386|female;101|386|male;102|0|child;103|9|female;103|9|male;104|10|female;104|10|male;"
				+ "105|0|child;106|29|female;106|29|male", bodypartLinks());
		assertEquals("Ik heb zuurbranden|ik-heb-zuurbranden|" + changed, rows("SELECT titel, slug, timestamp FROM situatie WHERE nid = 205"));
		assertEquals("305|Waarom heeft mijn kind oorpijn?;301|Wat is keelpijn precies?", rows(TEXTBOXES_OF_201));
		assertEquals("<p>Keelpijn voelt u in de hals.</p>", rows("SELECT tekst FROM tekstblok WHERE nid = 301"));
		// Text block 399 stays, still linked to situation 202.
		assertEquals("202", rows("SELECT s.nid FROM tekstblok t JOIN tekstblok_in_situatie l ON l.tekstblok_id = t._id"
				+ " JOIN situatie s ON s._id = l.situatie_id WHERE t.nid = 399"));
		// Text block 302, which the edited data no longer links to 201, is removed.
		assertEquals("0", rows("SELECT count(*) FROM tekstblok WHERE nid = 302"));
		String html = showSituation(main, 201);
		// The page shows the new text of 301, places 305 before 301, and no longer shows 399.
		assertTrue(html.contains("Keelpijn voelt u in de hals.") && html.indexOf("'tb:305'") < html.indexOf("'tb:301'") && !html.contains("tb:399"));
		assertEquals(String.valueOf(changed), rows("SELECT timestamp FROM situatie WHERE nid = 201"));
		assertEquals("207", rows("SELECT s.nid FROM situatie_in_onderwerp l JOIN situatie s ON s._id = l.situatie_id"
				+ " JOIN onderwerp o ON o._id = l.onderwerp_id WHERE o.nid = 104"));
		// Subject 101 was not edited, so it keeps its original timestamp.
		assertEquals("Keelpijn|1700000100", rows("SELECT titel, timestamp FROM onderwerp WHERE nid = 101"));
		assertTrue(AppLogic.getLastSyncTime(main) >= firstSync);
		awaitIndexer();
		// the changed rows are indexed again, under their new words only
		assertEquals("ONDERWERP|103;TEKSTBLOK|301", rows("SELECT t.other_table_type, coalesce(o.nid, b.nid) FROM zoekindexterm t"
				+ " LEFT JOIN onderwerp o ON t.other_table_type = 'ONDERWERP' AND o._id = t.other_table_id"
				+ " LEFT JOIN tekstblok b ON t.other_table_type = 'TEKSTBLOK' AND b._id = t.other_table_id"
				+ " WHERE t.zoekwoord IN ('maagpijn', 'hals') ORDER BY 1"));
		// The old words are gone: "maagklachten" from the previous title of 103, and "slijmvlies".
		assertEquals("0", rows("SELECT count(*) FROM zoekindexterm WHERE zoekwoord IN ('maagklachten', 'slijmvlies')"));
	}

	@Test
	public void aBlankSynonymStaysEmptyAndTheSubjectIsStored() throws Exception {
		serveCopy();
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(mData), StandardCharsets.UTF_8)).getAsJsonObject();
		item(data, "subjects", 101).add("synonyms", JsonParser.parseString("[\"zere keel\", \" \"]"));
		Files.write(mData, data.toString().getBytes(StandardCharsets.UTF_8));
		AppHost.launch(MainActivity.class);
		// The blank synonym is stored as "" and the other with a capital first letter, as the
		// expected value shows.
		assertEquals("Keelpijn|[\"Zere keel\",\"\"]", rows("SELECT titel, synoniemen FROM onderwerp WHERE nid = 101"));
	}

	@Test
	public void aDataErrorWithoutAMessageIsAnUnexpectedResponse() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The handler gives every request the same body: a top-level #error of false, with a #data
		// object whose #error is true and which has no message.
		server.createContext("/", exchange -> {
			// The request body is read fully before the response is written.
			exchange.getRequestBody().readAllBytes();
			byte[] out = "{\"#error\": false, \"#data\": {\"#error\": true}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// The port is taken from the bound server, since it was created with port 0.
		System.setProperty(URL, "http://localhost:" + server.getAddress().getPort() + "/");
		try {
			assertThrows(WebServiceRequest.UnexpectedResponseException.class,
					() -> Webservice.getInstance(RuntimeEnvironment.getApplication()).getNews(0L));
		} finally {
			server.stop(0);
		}
	}

	private static String showSituation(MainActivity main, long nid) {
		// The page is opened by _id, so the nid is first mapped to it.
		main.showSituationWebView(Long.valueOf(rows("SELECT _id FROM situatie WHERE nid = " + nid)));
		AppHost.runFor(300);
		SituationWebFragment page = (SituationWebFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SITUATION_WEBVIEW);
		waitForTextBlocks(page, nid);
		AppHost.runFor(300);
		// Returns the HTML the page's WebView last loaded through loadDataWithBaseURL.
		return shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
	}

	private static void waitForTextBlocks(SituationWebFragment page, long situationNid) {
		String stored = "SELECT count(*) FROM tekstblok_in_situatie l JOIN situatie s ON s._id = l.situatie_id WHERE s.nid = " + situationNid;
		// Keeps running while the page is still fetching or no link to the situation is stored
		// yet, and fails after 500 rounds.
		for (int round = 0; page.isFetching() || rows(stored).equals("0"); round++) {
			assertTrue("text blocks not fetched", round < 500);
			AppHost.runHost();
		}
	}

	@Test
	public void refusedOrUnreachableServiceEndsTheSyncInErrorAndStillOpensTheHome() {
		// refused: the app signs with another key than the service checks
		System.setProperty(KEY, "not-the-service-key");
		assertErrorEndAtHome();

		// down: nothing listens at the address any more
		restore(KEY, mKey);
		// A service is started only to get an address, then stopped, so that nothing listens there
		// any more.
		mService = ContentService.start(0, null);
		System.setProperty(URL, mService.getUrl());
		mService.stop();
		mService = null;
		// A new process, so that the second launch syncs from the start again.
		AppHost.newProcess();
		assertErrorEndAtHome();
	}

	/** SplashScreen goes on without content only when the sync ended in ERROR (not DONE, not waiting for a network). */
	private static void assertErrorEndAtHome() {
		MainActivity main = AppHost.launch(MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_NAVIGATION).isVisible());
		// A failed sync leaves the last sync time at 0 and no subject or situation stored.
		assertEquals(0, AppLogic.getLastSyncTime(main));
		assertEquals("0|0", rows("SELECT (SELECT count(*) FROM onderwerp), (SELECT count(*) FROM situatie)"));
	}

	private void serveCopy() throws Exception {
		mData = Files.createTempFile("content", ".json");
		// The bundled content.json is copied, so edits to mData leave the resource untouched.
		try (InputStream in = ContentService.class.getResourceAsStream("/contentservice/content.json")) {
			Files.write(mData, in.readAllBytes());
		}
		// The service serves the temp copy, so edits written to mData feed the next sync.
		mService = ContentService.start(0, mData);
		System.setProperty(URL, mService.getUrl());
	}

	/**
	 * Scans the array under `key` for the nid and returns that same object, so edits to it change
	 * `data`. A missing nid fails with the key and nid.
	 */
	private static JsonObject item(JsonObject data, String key, long nid) {
		for (int i = 0; i < data.getAsJsonArray(key).size(); i++) {
			JsonObject item = data.getAsJsonArray(key).get(i).getAsJsonObject();
			if (item.get("nid").getAsLong() == nid) {
				return item;
			}
		}
		throw new AssertionError(key + " " + nid);
	}

	private static String bodypartLinks() {
		return rows("SELECT o.nid, b.nid, b.geslacht FROM lichaamsdeel_in_onderwerp l JOIN onderwerp o ON o._id = l.onderwerp_id"
				+ " JOIN lichaamsdeel b ON b._id = l.lichaamsdeel_id ORDER BY o.nid, b.nid, b.geslacht");
	}

	/** Runs the host until each search indexer run that the app started has gone through its last table. */
	private static void awaitIndexer() {
		// round == 0 forces at least one host run. Polling goes on while more "SearchTermIndexer
		// started." messages are logged than tekstblok end messages, so two starts and one end
		// keep it running.
		for (int round = 0; round == 0 || logs("SearchTermIndexer started.") > logs(" items from the tekstblok table."); round++) {
			assertTrue("search indexer did not finish", round < 500);
			AppHost.runHost();
		}
	}

	private static long logs(String end) {
		// Counts messages in Robolectric's captured log that end with the given text.
		return ShadowLog.getLogs().stream().filter(l -> l.msg.endsWith(end)).count();
	}

	/** The rows of a query as "a|b;c|d". */
	private static String rows(String sql) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// The first column of a row is preceded by ";" unless nothing has been written
					// yet, and every other column by "|". Rows (101, Keelpijn) and (102, x) give
					// "101|Keelpijn;102|x".
					sb.append(i == 0 ? (sb.length() > 0 ? ";" : "") : "|").append(c.getString(i));
				}
			}
		}
		return sb.toString();
	}

	private static void restore(String name, String value) {
		// System.setProperty rejects a null value, so a property that was unset is cleared
		// instead.
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}
}
