/*
 * Drives browsing from the home screen buttons: the body map, the A-Z list, subject and situation
 * pages, news and help. Each test checks the fragment in fragmentContainer, the HTML handed to its
 * WebView, or rows in the database. The field main holds the activity the helpers read, so it must
 * be set first, by home, by AppHost.launch or after a recreate. settle idles the main looper for
 * 500 ms. waitForPage also pumps AppHost.runHost until the page has stopped fetching. Links are
 * followed by calling the WebView client's shouldOverrideUrlLoading directly, as a tap in the page
 * would.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.ListAlphabetIndexer;
import nl.evvilio.android.thuisarts.views.AlphabetTable;
import nl.evvilio.android.thuisarts.views.ClickableZoneImageView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the synced content from the home screen: body map, A-Z, subject and situation pages, news, help. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
	/**
	 * Replaced whenever a new activity is launched or recreated; every helper reads it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@Test
	public void aLetterTableBuildsItsCellsFromTheLayoutItIsGiven() {
		main = AppHost.launch(MainActivity.class);
		// Six columns, and cells inflated from list_entry_textview.
		AlphabetTable table = new AlphabetTable(main, Robolectric.buildAttributeSet().addAttribute(R.attr.numCol, "6")
				.addAttribute(R.attr.resourceLayoutId, "@layout/list_entry_textview").build());
		TextView a = (TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		assertEquals("A", a.getText().toString());
		// The first cell has the same left padding as a freshly inflated list_entry_textview, so
		// cells come from the given layout.
		assertEquals(LayoutInflater.from(main).inflate(R.layout.list_entry_textview, null).getPaddingLeft(), a.getPaddingLeft());
	}

	@Test
	public void bodyMapNamesATouchedPartOpensItsPictureAndAtAnEndPointItsSubjects() {
		home("Lichaamsdelen");
		ClickableZoneImageView map = main.findViewById(R.id.zoneView);
		touch(MotionEvent.ACTION_DOWN, 80, 8); // the man's head
		assertEquals("Hoofd hals", text(R.id.navigationMessageText));
		// Exactly one overlay is visible: the touched part is highlighted.
		assertEquals(1, highlighted(map));
		touch(MotionEvent.ACTION_UP, 80, 8);
		// Releasing on a part that has its own picture swaps the picture instead of opening a
		// list.
		assertEquals(R.drawable.female_head, picture((ImageView) ((ViewGroup) main.findViewById(R.id.zoneView)).getChildAt(0)));
		touch(MotionEvent.ACTION_DOWN, 75, 74); // mouth and throat
		touch(MotionEvent.ACTION_UP, 75, 74);
		// Mouth and throat is an end point: releasing there opens the list of its subjects.
		assertTrue(shown() instanceof BodySituationsFragment);
		assertEquals("Mond keel", text(R.id.textView));
		assertEquals(R.drawable.female_mouth_throat, picture(main.findViewById(R.id.imageContainer)));
		ListView subjects = main.findViewById(R.id.listView);
		assertEquals("[Keelpijn]", titles(subjects).toString());
		shadowOf(subjects).performItemClick(0);
		settle();
		assertTrue(page().contains("<h1>Keelpijn</h1>"));
		// Up from the subject list returns to the body map with its first picture.
		up();
		assertTrue(shown() instanceof BodyNavigationFragment);
		assertEquals(R.drawable.all_anatomical_image_large, picture((ImageView) ((ViewGroup) main.findViewById(R.id.zoneView)).getChildAt(0)));
		up();
		assertTrue(shown() instanceof NavigationFragment);
	}

	@Test
	public void aToZOpensALetterAtItsPlaceInTheListAndARowOpensItsSubject() {
		home("Onderwerpen A-Z");
		// No synced subject starts with A, so its button is disabled; K has subjects.
		assertFalse(letter("A").isEnabled());
		assertTrue(letter("K").isEnabled());
		letter("K").performClick();
		settle();
		StickyListHeadersListView list = main.findViewById(R.id.subjectsList);
		assertEquals(14, list.getAdapter().getCount()); // 6 subjects, 8 synonyms
		// The list scrolled to K: position 3 is the letter's first entry, here a synonym row.
		assertEquals(3, list.getFirstVisiblePosition());
		assertEquals("Keelontsteking (zie Keelpijn)", list.getAdapter().getItem(3).toString());
		// The header for position 3 names the letter.
		TextView header = (TextView) list.getAdapter().getHeaderView(3, null, list);
		assertEquals("Onderwerpen met de letter K", header.getText().toString());
		// Opening the synonym row opens the subject it refers to, Keelpijn.
		shadowOf(list.getWrappedList()).performItemClick(3);
		settle();
		assertTrue(page().contains("<h1>Keelpijn</h1>"));
		up();
		assertTrue(shown() instanceof AllSubjectsAtoZFragment);
		// Up returns to the A-Z list with its letter buttons visible again.
		assertTrue(letter("K").isShown());
		up();
		assertTrue(shown() instanceof NavigationFragment);
	}

	@Test
	public void subjectPageShowsItsPartsAndASituationLinkOpensTheSituation() {
		home("Onderwerpen A-Z");
		// The first entry under H is Hoesten.
		openRow("H", 0);
		String page = page();
		assertTrue(page.contains("<h1>Hoesten</h1>"));
		assertTrue(page.contains("<div class='synoniemen labeled_field'>Kriebelhoest</div>"));
		assertTrue(page.contains("De hoest kan een paar weken duren."));
		// The subject page links its situations in this order.
		assertEquals(Arrays.asList("Ik hoest al langer dan 3 weken", "Ik heb koorts", "Ik heb keelpijn"), anchors(page, "sit:"));
		assertEquals(Arrays.asList("Hoesten"), anchors(page, "https://example.org/hoesten"));
		// An outside link is taken by the app, which hands it to another app as an ACTION_VIEW
		// intent.
		link("https://example.org/hoesten");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/hoesten", browser.getDataString());
		link(hrefs(page, "sit:").get(0));
		waitForPage();
		assertTrue(page().contains("<h1>Ik hoest al langer dan 3 weken</h1>"));
		up();
		assertTrue(shown() instanceof AllSubjectsAtoZFragment);
	}

	@Test
	public void situationPageFetchesAndStoresItsTextBlocksJumpsToOneAndLinksItsSubject() {
		home("Onderwerpen A-Z");
		openRow("K", 1); // Keelpijn
		// Local _id of situation nid 201, used in the query below.
		long situation = id("situatie", 201);
		link(hrefs(page(), "sit:").get(0));
		waitForPage();
		String page = page();
		assertTrue(page.contains("<h1>Ik heb keelpijn</h1>"));
		// After the fetch, the situation's text blocks are stored, and in rank order their titles
		// read as shown.
		assertEquals("Wat is keelpijn?|Wat kunt u zelf doen?|Wanneer belt u de huisarts?", rows("SELECT titel FROM tekstblok_in_situatie, tekstblok"
				+ " WHERE tekstblok._id = tekstblok_id AND situatie_id = " + situation + " ORDER BY rank"));
		// The block headings appear in the same order in the page.
		assertTrue(page.indexOf("<h2 id='tb:301'>Wat is keelpijn?</h2>") < page.indexOf("<h2 id='tb:302'>")
				&& page.indexOf("<h2 id='tb:302'>") < page.indexOf("<h2 id='tb:399'>"));
		Spinner blocks = main.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		// A placeholder entry first, then one entry per text block.
		assertEquals("[Kies..., Informatie, Zelf doen, Huisarts bellen]", items(blocks));
		// Index 2 is the second block, Zelf doen, so the page is told to scroll to tb:302.
		blocks.setSelection(2);
		settle();
		assertEquals("javascript:scrollToElement('tb:302')", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(Arrays.asList("Keelpijn"), anchors(page, "ond:"));
		link(hrefs(page, "ond:").get(0));
		assertTrue(page().contains("<h1>Keelpijn</h1>"));
		// Up skips the pages opened by links and returns to the A-Z list.
		up();
		assertTrue(shown() instanceof AllSubjectsAtoZFragment);
	}

	@Test
	public void aSituationBackFromTheBackStackHasItsSynonymsOnceAndJumpsWithItsOwnSpinner() {
		home("Onderwerpen A-Z");
		openRow("K", 1); // Keelpijn
		// Keelpijn, then its first situation, that situation's subject and that subject's second
		// situation. Two backs then restore the first situation from the back stack.
		link(hrefs(page(), "sit:").get(0));
		waitForPage();
		link(hrefs(page(), "ond:").get(0));
		link(hrefs(page(), "sit:").get(1));
		waitForPage();
		main.onBackPressed();
		settle();
		main.onBackPressed();
		waitForPage();
		assertTrue(page().contains("<h1>Ik heb keelpijn</h1>"));
		// The restored page still carries its synonyms.
		assertTrue(page().contains("<div class=\"synoniemen labeled_field\">Zere keel, Keelontsteking</div>"));
		Spinner blocks = main.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		assertEquals("[Kies..., Informatie, Zelf doen, Huisarts bellen]", items(blocks));
		// The restored page's own spinner jumps within that page.
		blocks.setSelection(2);
		settle();
		assertEquals("javascript:scrollToElement('tb:302')", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void aSituationFetchedWithoutConnectionSaysSoAndCanBeScrolled() {
		home("Onderwerpen A-Z");
		openRow("K", 1); // Keelpijn
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so fetching the situation fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		link(hrefs(page(), "sit:").get(0));
		waitForPage();
		assertTrue(page().contains(main.getString(R.string.no_connection)));
		// Scrolling afterwards keeps the no-connection message on the page.
		webView().scrollTo(0, 40);
		settle();
		assertTrue(page().contains(main.getString(R.string.no_connection)));
	}

	@Test
	public void aRecreatedScreenKeepsItsPagesAndGoesBackThroughThem() {
		// A first launch through AppHost, then a screen built with a controller so it can be
		// recreated.
		AppHost.launch(MainActivity.class);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		AppHost.find(main.getWindow().getDecorView(), "Onderwerpen A-Z").performClick();
		settle();
		letter("K").performClick();
		settle();
		// recreate returns a new activity, and main must point to it.
		main = screen.recreate().get();
		settle();
		assertTrue(shown() instanceof AllSubjectsAtoZFragment);
		assertTrue(main.findViewById(R.id.subjectsList) != null);
		main.onBackPressed();
		settle();
		assertTrue(letter("K").isShown());
		main.onBackPressed();
		settle();
		assertTrue(shown() instanceof NavigationFragment);
		// After going back twice, only the navigation fragment is left.
		assertEquals(1, main.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void newsShowsTheItemsOfTheLast90DaysAndAnItemLinkOpensTheItem() {
		home("Nieuws");
		waitForPage();
		String list = page();
		// Three news items in page order; the old item falls outside the 90 days and is left out.
		assertEquals(Arrays.asList("nws:501", "nws:502", "nws:503"), hrefs(list, "nws:"));
		assertFalse(list.contains("Oud bericht"));
		link("nws:502");
		waitForPage();
		assertTrue(page().contains("<h1>Let op bij warm weer</h1>"));
		assertTrue(page().contains("Blijf uit de zon tussen 12 en 15 uur"));
		up();
		waitForPage();
		// Up reloads the news list with exactly the same HTML.
		assertEquals(list, page());
		up();
		assertTrue(shown() instanceof NavigationFragment);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void onATabletANewsItemOpensAfterTheNewsButtonWasPressedTwice() {
		home("Nieuws");
		// The second press on the Nieuws button, this time inside the fragment container.
		AppHost.find(main.findViewById(R.id.fragmentContainer), "Nieuws").performClick();
		WebView news = tabletPage().getWebView();
		// true means the app handles the nws: link itself.
		assertTrue(shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "nws:502"));
		assertTrue(shadowOf(tabletPage().getWebView()).getLastLoadDataWithBaseURL().data.contains("<h1>Let op bij warm weer</h1>"));
	}

	/**
	 * Like waitForPage, but for the page in the tablet's second container, with the same 500-round
	 * limit.
	 */
	private WebViewBaseFragment tabletPage() {
		settle();
		WebViewBaseFragment page = (WebViewBaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.otherFragmentContainer);
		for (int round = 0; page.isFetching(); round++) {
			assertTrue("page not fetched", round < 500);
			AppHost.runHost();
		}
		settle();
		return page;
	}

	@Test
	public void helpShowsTheGeneralPageFromTheAssets() {
		home("Uitleg");
		assertTrue(page().contains("<div class='help help_general'><h1>Uitleg</h1>"));
		assertTrue(page().contains("De laatste 15 bekeken"));
		// The help page shows the up arrow, and the navigation screen does not.
		assertTrue(upShown());
		up();
		assertTrue(shown() instanceof NavigationFragment);
		assertFalse(upShown());
	}

	@Test
	public void theSmallestZoneUnderTheFingerIsTheOneTouchedAndReleasingOutsideAllZonesGoesNowhere() {
		home("Lichaamsdelen");
		ClickableZoneImageView map = main.findViewById(R.id.zoneView);
		touch(MotionEvent.ACTION_DOWN, 88, 30); // the man's arm, inside his chest's zone
		assertEquals("Arm", text(R.id.navigationMessageText));
		// The arm zone lies inside the chest zone, yet only one overlay lights: the smallest zone
		// under the finger.
		assertEquals(1, highlighted(map));
		touch(MotionEvent.ACTION_MOVE, 80, 8); // on to his head
		assertEquals("Hoofd hals", text(R.id.navigationMessageText));
		assertEquals(1, highlighted(map));
		touch(MotionEvent.ACTION_MOVE, 50, 10); // between the figures
		// Between the figures no zone is under the finger, so nothing is highlighted.
		assertEquals(0, highlighted(map));
		touch(MotionEvent.ACTION_UP, 50, 10);
		// Releasing outside every zone puts the hint back and stays on the body map.
		assertEquals(main.getString(R.string.bodypart_navigation_hint), text(R.id.navigationMessageText));
		assertTrue(shown() instanceof BodyNavigationFragment && map.isAttachedToWindow());
		touch(MotionEvent.ACTION_DOWN, 50, 60); // the child: an end point on the first picture
		assertEquals("Kind", text(R.id.navigationMessageText));
		touch(MotionEvent.ACTION_UP, 50, 60);
		// The child is an end point on the first picture and opens its list straight away.
		assertEquals("Kind", text(R.id.textView));
		assertEquals("[Koorts bij kinderen, Oorpijn bij kinderen]", titles(main.findViewById(R.id.listView)).toString());
		up();
		assertTrue(shown() instanceof BodyNavigationFragment);
	}

	@Test
	public void lettersAreIndexedByTheFirstCharacterOfEachRow() {
		List<String> rows = Arrays.asList("1e hulp", "Arm", "astma", "Been", "Buik", "Bult", "Hoofd", "Oor", "Zwanger");
		// The section letters include a space and the digits. Only characters that start a row
		// become sections, and astma counts under A.
		ListAlphabetIndexer<String> index = new ListAlphabetIndexer<>(rows, " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		assertEquals("[1, A, B, H, O, Z]", Arrays.toString(index.getSections()));
		assertTrue(index.sectionIsEmpty("C") && !index.sectionIsEmpty("B"));
		// asked out of order, so that known positions bound the later searches
		for (String[] expected : new String[][] { { "H", "6" }, { "B", "3" }, { "Z", "8" }, { "A", "1" }, { "O", "7" }, { "1", "0" }, { "B", "3" } }) {
			// Expected positions follow from the row list: Hoofd is row 6, Been 3, Zwanger 8, Arm
			// 1, Oor 7 and 1e hulp 0.
			assertEquals(expected[0], Integer.parseInt(expected[1]), index.getPositionForSectionName(expected[0]));
		}
		// Section indexes: 0 is 1, 1 is A and 2 is B. Row 5, Bult, is under B, and row 8, Zwanger,
		// is under Z at index 5.
		assertEquals(1, index.getSectionForPosition(2)); // "astma" is under A
		assertEquals(2, index.getSectionForPosition(5));
		assertEquals(5, index.getSectionForPosition(8));
	}

	@Test
	public void pagesLeaveOutWhatASubjectOrSituationLacks() {
		main = AppHost.launch(MainActivity.class);
		ContentValues bare = new ContentValues();
		bare.putNull("synoniemen");
		bare.putNull("links");
		bare.putNull("intro"); // a subject the service sent without a summary
		// Clears the subject's synonyms, links and intro in the stored row before its page is
		// shown.
		db().update("onderwerp", bare, "nid = ?", new String[] { "104" });
		main.showSubjectWebView(id("onderwerp", 104));
		settle();
		String kniepijn = page();
		assertTrue(kniepijn.contains("<h1>Kniepijn</h1>") && kniepijn.contains("Wat is uw situatie?"));
		// A missing intro leaves an empty intro div.
		assertTrue(kniepijn.contains("<div class=\"intro\"></div>"));
		// Without synonyms or links, their headings are left out.
		assertFalse(kniepijn.contains("Synoniemen") || kniepijn.contains("<h3>Links</h3>"));
		// "Ik heb koorts" is an extra situation of both its subjects: no main subject to link to
		main.showSituationWebView(id("situatie", 202));
		waitForPage();
		// The subject field shows only a non-breaking space, and the page has no ond: link.
		assertTrue(page().contains("<h1>Ik heb koorts</h1>") && page().contains("<div class=\"labeled_field\">&nbsp;</div>"));
		assertTrue(hrefs(page(), "ond:").isEmpty());
		// a stored text block's menu name is its entry in the spinner, before its category
		ContentValues menu = new ContentValues();
		// Sets a menu name on stored text block nid 304.
		menu.put("menu", "Thuis");
		db().update("tekstblok", menu, "nid = ?", new String[] { "304" });
		main.showSituationWebView(id("situatie", 202));
		waitForPage();
		Spinner blocks = main.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		// The spinner now shows Thuis for that block in the place where Zelf doen was.
		assertEquals("[Kies..., Informatie, Thuis, Huisarts bellen]", items(blocks));
	}

	// --- the user's side

	private void home(String button) {
		// Each call launches a fresh MainActivity and stores it in main.
		main = AppHost.launch(MainActivity.class);
		AppHost.find(main.getWindow().getDecorView(), button).performClick();
		settle();
	}

	/** Opens the A-Z list at a letter and the row that many places below it. */
	private void openRow(String letter, int below) {
		letter(letter).performClick();
		settle();
		StickyListHeadersListView list = main.findViewById(R.id.subjectsList);
		// The click lands below the letter's first visible row: with K at 3, below 1 clicks
		// position 4.
		shadowOf(list.getWrappedList()).performItemClick(list.getFirstVisiblePosition() + below);
		settle();
	}

	private TextView letter(String letter) {
		// Searches only the letter buttons, so a letter shown elsewhere on screen is not matched.
		return (TextView) AppHost.find(main.findViewById(R.id.alphabetButtons), letter);
	}

	/** Touches the body map at a point given in percent of its picture. */
	private void touch(int action, float xPercent, float yPercent) {
		ClickableZoneImageView map = main.findViewById(R.id.zoneView);
		ImageView image = (ImageView) map.getChildAt(0);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		int[] at = new int[2];
		map.getLocationOnScreen(at);
		// The map's screen origin, plus the image matrix's translation, plus percent of the scaled
		// picture size. With origin 0, translation 20, intrinsic width 400, scale 0.5 and 80 %, x
		// is 20 + 400 × 0.5 × 0.8 = 180.
		float x = at[0] + m[Matrix.MTRANS_X] + image.getDrawable().getIntrinsicWidth() * m[Matrix.MSCALE_X] * xPercent / 100;
		float y = at[1] + m[Matrix.MTRANS_Y] + image.getDrawable().getIntrinsicHeight() * m[Matrix.MSCALE_Y] * yPercent / 100;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		map.dispatchTouchEvent(event);
		// The event goes back to its pool once dispatched.
		event.recycle();
		settle();
	}

	private void link(String url) {
		WebView web = webView();
		// The client must take the link (return true); otherwise the assert fails with the link as
		// its message.
		assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		settle();
	}

	private void up() {
		// The home item is what the action bar's up arrow sends.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
	}

	private void settle() {
		// Runs main-looper work due within the next 500 ms of clock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void waitForPage() {
		settle();
		// Pumps the host until the shown page has stopped fetching, and fails after 500 rounds.
		for (int round = 0; ((WebViewBaseFragment) shown()).isFetching(); round++) {
			assertTrue("page not fetched", round < 500);
			AppHost.runHost();
		}
		settle();
	}

	// --- what is on screen

	private Fragment shown() {
		// The fragment in the main container, which the tests treat as the visible screen.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private WebView webView() {
		return ((WebViewBaseFragment) shown()).getWebView();
	}

	private String page() {
		// The page's last loaded HTML; a scroll command sent with loadUrl does not change it.
		return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
	}

	private boolean upShown() {
		// Tests the home-as-up bit in the action bar's display options.
		return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int picture(ImageView image) {
		// The drawable resource the picture was created from, compared with R.drawable ids.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static int highlighted(ViewGroup map) {
		int shown = 0;
		// Child 0 is the picture itself, so only the overlays from index 1 on are counted.
		for (int i = 1; i < map.getChildCount(); i++) {
			shown += map.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are cursors, read at their titel column.
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			titles.add(c.getString(c.getColumnIndex("titel")));
		}
		return titles;
	}

	private static String items(Spinner spinner) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Each spinner entry as its toString gives it.
			items.add(spinner.getAdapter().getItem(i).toString());
		}
		return items.toString();
	}


	/** The distinct link targets of a page that start with the given text, in page order. */
	private static List<String> hrefs(String html, String start) {
		List<String> found = new ArrayList<>();
		// Matches single-quoted href attributes only. A repeated target is kept once, at its first
		// place.
		Matcher m = Pattern.compile("href='(" + Pattern.quote(start) + "[^']*)'").matcher(html);
		while (m.find()) {
			if (!found.contains(m.group(1))) {
				found.add(m.group(1));
			}
		}
		return found;
	}

	/** The texts of a page's links whose target starts with the given text. */
	private static List<String> anchors(String html, String start) {
		List<String> found = new ArrayList<>();
		// Captures the link text up to the next tag, past an optional opening div. Only
		// single-quoted hrefs match.
		Matcher m = Pattern.compile("<a href='" + Pattern.quote(start) + "[^']*'>(?:<div[^>]*>)?([^<]*)<").matcher(html);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	// --- the database

	private static SQLiteDatabase db() {
		return DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
	}

	private static long id(String table, long nid) {
		// The table name is appended to the SQL; the nid is bound as a parameter. The cursor
		// closes when the block ends.
		try (Cursor c = db().rawQuery("SELECT _id FROM " + table + " WHERE nid = ?", new String[] { String.valueOf(nid) })) {
			assertTrue(table + " " + nid, c.moveToFirst());
			return c.getLong(0);
		}
	}

	private static String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				// Joins the first column of each row with a pipe, and gives an empty string when
				// there are no rows.
				sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0));
			}
		}
		return sb.toString();
	}
}
