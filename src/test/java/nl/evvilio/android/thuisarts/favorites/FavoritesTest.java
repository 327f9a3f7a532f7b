/*
 * Runs favourites, recently viewed and sharing through MainActivity, then checks both the screen
 * and the favorite_recent_situation table. Tests name synced content by nid; situation and subject
 * turn that into the local _id that the activity methods and the table use. Every user action is
 * followed by AppHost.runFor, so posted work is done before anything is asserted. menu rebuilds
 * and prepares the options menu on each call, so item visibility always follows the current
 * screen. openLink resolves a view intent through the package manager and follows it on to
 * MainActivity.
 */
package nl.evvilio.android.thuisarts.favorites;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evvilio.android.thuisarts.AppHost;
import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.FavoritesAndRecentsDatabaseHelper;
import nl.evvilio.android.thuisarts.fragment.FavoritesTabFragment;
import nl.evvilio.android.thuisarts.fragment.SituationWebFragment;
import nl.evvilio.android.thuisarts.fragment.SubjectWebFragment;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, recently viewed and sharing, driven through the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/**
	 * Each test starts from AppHost.newProcess and AppHost.service. The tests then look up synced
	 * rows such as situation nid 203, and id fails its moveToFirst assert if such a row is
	 * missing.
	 */
	@Before
	public void setUp() {
		AppHost.newProcess();
		AppHost.service();
	}

	@Test
	public void situationMenuAddsFavouriteWhichTheListShowsAndOpens() {
		MainActivity main = AppHost.launch(MainActivity.class);
		open(main, situation(202)); // viewed only, so the favourite's row id differs from its situation id
		long earache = situation(203);
		open(main, earache);
		// Before the page is added, its menu shows only the add item.
		assertFalse(menu(main).findItem(R.id.action_remove_from_favorites).isVisible());
		// pick asserts that the item is visible before selecting it, so picking a hidden item
		// fails the test.
		pick(main, R.id.action_add_to_favorites);
		assertTrue(menu(main).findItem(R.id.action_remove_from_favorites).isVisible());
		assertFalse(menu(main).findItem(R.id.action_add_to_favorites).isVisible());

		// home pops the whole back stack, so the navigation screen with its Favorieten button is
		// on top.
		home(main);
		click(main, "Favorieten");
		ListView list = list(main, FavoritesTabFragment.TAG_TAB_FAVORITES);
		assertEquals("[Mijn kind heeft oorpijn]", rows(list).toString());
		// The click carries the adapter's id for row 0. shownSituation then identifies the page by
		// its h1 title, so a wrong id mapping shows up as another id or -1.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.runFor(200);
		assertEquals(earache, shownSituation(main));

		pick(main, R.id.action_remove_from_favorites);
		assertTrue(menu(main).findItem(R.id.action_add_to_favorites).isVisible());
		// The condition has no user filter, so no row at all may still be a favourite.
		assertEquals(0, count("is_favorite = 1"));
	}

	@Test
	public void favouritesScreenSurvivesTheActivityBeingRecreated() {
		MainActivity main = AppHost.launch(MainActivity.class);
		open(main, situation(201));
		pick(main, R.id.action_add_to_favorites);
		home(main);
		click(main, "Favorieten");
		// Collects activities created after registration. recreate builds a new MainActivity
		// instance, and that instance is the first entry.
		final List<Activity> created = new ArrayList<>();
		main.getApplication().registerActivityLifecycleCallbacks(new EmptyActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
				created.add(activity);
			}
		});
		main.recreate(); // as AppLogic.restartActivity does after a password change
		AppHost.runFor(200);
		// main is destroyed by recreate, so the rest of the test goes through the new instance.
		MainActivity again = (MainActivity) created.get(0);
		click(again, "Favorieten");
		// Situation 201's title, so the favourite added before the recreate is still listed.
		assertEquals("[Ik heb keelpijn]", rows(list(again, FavoritesTabFragment.TAG_TAB_FAVORITES)).toString());
	}

	@Test
	public void swipingAFavouriteRemovesItWithUndo() {
		MainActivity main = AppHost.launch(MainActivity.class);
		// Adds 201 and then 202 as favourites. The list below shows them in that order.
		for (long nid : new long[]{201, 202}) {
			open(main, situation(nid));
			pick(main, R.id.action_add_to_favorites);
		}
		home(main);
		click(main, "Favorieten");
		ListView list = list(main, FavoritesTabFragment.TAG_TAB_FAVORITES);
		// The swiped row's title is hidden behind the undo bar, so rows leaves it out.
		swipe(list, 0);
		assertEquals("[Ik heb koorts]", rows(list).toString());
		main.findViewById(R.id.undo_popup_button).performClick();
		AppHost.runFor(100);
		// Undo brings back the row and the order it had.
		assertEquals("[Ik heb keelpijn, Ik heb koorts]", rows(list).toString());

		swipe(list, 1);
		swipe(list, 0); // a second swipe settles the first
		// Row 1 was 202: it was swiped first and has now been deleted. Row 0, 201, is only
		// pending, so its database row is still a favourite.
		assertEquals(1, count("is_favorite = 1 AND situatie_id = " + situation(201)));
		assertEquals(0, count("is_favorite = 1 AND situatie_id = " + situation(202)));
		main.onBackPressed(); // leaving the screen settles the pending one
		AppHost.runFor(200);
		assertEquals(0, count("is_favorite = 1"));
	}

	@Test
	public void recentlyViewedListsNewestFirstOpensAndSwipesAway() throws InterruptedException {
		MainActivity main = AppHost.launch(MainActivity.class);
		open(main, situation(202));
		// Opening 202 and then 203 a second apart gives them different timestamps.
		Thread.sleep(1100); // the app stamps views in whole seconds
		open(main, situation(203));
		home(main);
		click(main, "Favorieten");
		// What a tap on the tab does; Robolectric's TabHost stand-in puts the tab buttons outside
		// the TabWidget, where they take no taps.
		((TabHost) main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_MY_FAVORITES).getView())
				.setCurrentTabByTag(FavoritesTabFragment.TAG_TAB_RECENT);
		AppHost.runFor(200);
		ListView list = list(main, FavoritesTabFragment.TAG_TAB_RECENT);
		// Newest first: 203, which was opened last, comes before 202.
		assertEquals("[Mijn kind heeft oorpijn, Ik heb koorts]", rows(list).toString());

		// Swipe, undo, then swipe again: 203 ends up pending removal while its row still takes
		// position 0.
		swipe(list, 0);
		main.findViewById(R.id.undo_popup_button).performClick();
		AppHost.runFor(100);
		swipe(list, 0);
		// Child 1 is 202, because position 0 still holds the undo bar of the swiped 203.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		AppHost.runFor(200);
		assertEquals(situation(202), shownSituation(main));
		// Opening another page settled the pending removal: no row for 203 is still marked recent.
		assertEquals(0, count("is_recent = 1 AND situatie_id = " + situation(203)));
	}

	@Test
	public void sharedLinkOfASituationOpensItInTheAppAndALinkToAPageNotHereTheHome() {
		MainActivity main = AppHost.launch(MainActivity.class);
		// Each entry is a package and an activity class; install registers each one as taking SEND
		// text/plain.
		install(new String[]{"com.whatsapp", "com.whatsapp.ContactPicker"}, new String[]{"com.example.notes", "com.example.notes.Share"});
		long earache = situation(203);
		open(main, earache);
		Map<String, Intent> offered = share(main);
		// One intent per installed app: share fails on a package that appears twice.
		assertEquals(2, offered.size());
		// Takes the first app link from the plain-text message of the first package; find fails if
		// the message has none.
		Matcher link = Pattern.compile("thuisarts://\\w+").matcher(offered.get("com.whatsapp").getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(link.find());

		// The link goes through whatever activity the manifest registers for it, and ends on a new
		// MainActivity.
		MainActivity shown = openLink(link.group());
		assertEquals(earache, shownSituation(shown));
		// such a link may come from another device
		for (String elsewhere : new String[]{"thuisarts://o505", "thuisarts://s506"}) {
			shown = openLink(elsewhere);
			// Links the local data cannot resolve end on the navigation screen instead of an empty
			// page.
			assertTrue(shown.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_NAVIGATION).isVisible());
		}
	}

	@Test
	public void shareMessageFitsTheApp() {
		MainActivity main = AppHost.launch(MainActivity.class);
		// Five apps, each expected to get its own form of the message below.
		install(new String[]{"com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"},
				new String[]{"com.android.mms", "com.android.mms.ui.ComposeMessageActivity"},
				new String[]{"com.twitter.android", "com.twitter.android.composer.ComposerActivity"},
				new String[]{"com.google.android.apps.plus", "com.google.android.apps.plus.GatewayActivity"},
				new String[]{"com.example.notes", "com.example.notes.Share"});
		long throat = subject(101);
		main.showSubjectWebView(throat);
		AppHost.runFor(300);
		Map<String, Intent> offered = share(main);
		// One intent per app, each package once.
		assertEquals(5, offered.size());
		String web = "http://www.health-info.example/keelpijn";

		Intent mail = offered.get("com.google.android.gm");
		assertEquals("text/html", mail.getType());
		assertEquals("Keelpijn | health-info.example", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// For the HTML intent, EXTRA_TEXT is a Spanned, so it is read as a CharSequence and its
		// URLSpans are checked.
		Spanned html = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(html.toString().contains("Keelpijn | health-info.example"));
		assertTrue(links(html).contains("thuisarts://o" + throat));
		assertTrue(links(html).contains(web));

		Intent sms = offered.get("com.android.mms");
		assertEquals("text/plain", sms.getType());
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("Keelpijn | health-info.example\n"));
		// In the plain-text message, the app link is followed directly by a period.
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("thuisarts://o" + throat + "."));
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + web));

		// These two packages get only the web address, with no subject.
		for (String urlOnly : new String[]{"com.twitter.android", "com.google.android.apps.plus"}) {
			assertEquals(web, offered.get(urlOnly).getStringExtra(Intent.EXTRA_TEXT));
			assertFalse(offered.get(urlOnly).hasExtra(Intent.EXTRA_SUBJECT));
		}
		// Any other app gets the subject and the web address.
		Intent other = offered.get("com.example.notes");
		assertEquals("Keelpijn | health-info.example", other.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(web, other.getStringExtra(Intent.EXTRA_TEXT));

		// The same app link opens the subject page itself, not the navigation screen.
		MainActivity shown = openLink("thuisarts://o" + throat);
		Fragment page = shown.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SUBJECT_WEBVIEW);
		assertTrue(page instanceof SubjectWebFragment && page.isVisible());
		assertTrue(html(page).contains("Keelpijn"));
	}

	@Test
	public void recentItemsKeepTheFifteenNewestAndFavourites() {
		// Works on the database directly, with no activity launched.
		SQLiteDatabase db = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
		long user = AppLogic.getUserId(RuntimeEnvironment.getApplication());
		// Gives _id values 1..17 explicitly, so the recent rows below can refer to them. The nids
		// 9001..9017 are only there to fill the column.
		for (int i = 1; i <= 17; i++) {
			db.execSQL("INSERT INTO situatie (_id, titel, nid) VALUES (?, ?, ?)", new Object[]{i, "s" + i, 9000 + i});
		}
		// earlier views: situations 1..15, 1 the oldest; 16 a favourite no longer in recents
		for (int i = 1; i <= 15; i++) {
			// Timestamps 1001..1015, so situation 1 is the oldest view.
			db.execSQL("INSERT INTO favorite_recent_situation (gebruiker_id, situatie_id, situation_title, timestamp) VALUES (?, ?, ?, ?)",
					new Object[]{user, i, "s" + i, 1000 + i});
		}
		// Row 16 is a favourite with is_recent 0, so it takes no place among the recents.
		db.execSQL("INSERT INTO favorite_recent_situation (gebruiker_id, situatie_id, situation_title, is_favorite, is_recent) VALUES (?, 16, 's16', 1, 0)",
				new Object[]{user});

		// Adding 17 makes 16 recents. Keeping 15 drops the oldest, situation 1, entirely, while 16
		// stays because it is a favourite.
		new FavoritesAndRecentsManager(RuntimeEnvironment.getApplication()).addRecent(17);
		assertEquals(15, count("is_recent = 1"));
		assertEquals(0, count("situatie_id = 1"));
		assertEquals(1, count("situatie_id = 16 AND is_favorite = 1"));
		// getUserRecents lists newest first, so its first row is the situation just added.
		Cursor c = new FavoritesAndRecentsDatabaseHelper(RuntimeEnvironment.getApplication()).getUserRecents();
		c.moveToFirst();
		assertEquals(17, c.getLong(c.getColumnIndex("situatie_id")));
		c.close();
	}

	// --- helpers ---

	private static class EmptyActivityLifecycleCallbacks implements android.app.Application.ActivityLifecycleCallbacks {
		/**
		 * Empty bodies, so the test's anonymous subclass only needs to override onActivityCreated.
		 */
		public void onActivityCreated(Activity a, Bundle b) { }
		public void onActivityStarted(Activity a) { }
		public void onActivityResumed(Activity a) { }
		public void onActivityPaused(Activity a) { }
		public void onActivityStopped(Activity a) { }
		public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		public void onActivityDestroyed(Activity a) { }
	}

	/**
	 * Binds the nid as the query's single parameter and returns column 0 of the first row. The
	 * cursor is closed in finally even when the moveToFirst assert fails.
	 */
	private static long id(String sql, long nid) {
		Cursor c = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, new String[]{String.valueOf(nid)});
		try {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private static long situation(long nid) {
		return id("SELECT _id FROM situatie WHERE nid = ?", nid);
	}

	private static long subject(long nid) {
		return id("SELECT _id FROM onderwerp WHERE nid = ?", nid);
	}

	/**
	 * The condition is appended to the SQL as it stands, so callers pass literal conditions with
	 * the ids already filled in.
	 */
	private static int count(String where) {
		Cursor c = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication())
				.rawQuery("SELECT COUNT(*) FROM favorite_recent_situation WHERE " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static void open(MainActivity main, long situationId) {
		main.showSituationWebView(situationId);
		// Gives the page 200 ms of host time to load before any check.
		AppHost.runFor(200);
	}

	private static void home(MainActivity main) {
		// Pops one entry at a time and runs 60 ms after each, so the pop has finished before the
		// count is read again.
		while (main.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			main.onBackPressed();
			AppHost.runFor(60);
		}
	}

	/** The options menu as the host builds it: the activity's items and those of the shown fragments. */
	private static Menu menu(MainActivity main) {
		// Built fresh on each call. onCreatePanelMenu adds the items, and onPreparePanel sets
		// their visibility for what is on screen now.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void pick(MainActivity main, int itemId) {
		assertTrue(menu(main).findItem(itemId).isVisible());
		// A freshly prepared menu again, so the selected item reflects the current state and not a
		// menu built before the assert.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(itemId));
		AppHost.runFor(100);
	}

	/** Clicks the visible view showing the text. */
	private static void click(MainActivity main, String text) {
		// Searches the whole decor view, so the text may be in any shown fragment. The assert
		// message names the text that was not found.
		View v = AppHost.find(main.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		AppHost.runFor(200);
	}


	private static ListView list(MainActivity main, String tab) {
		Fragment tabs = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_MY_FAVORITES);
		// The tabs live in the favourites fragment's child fragment manager, under the tab's tag.
		Fragment shown = tabs.getChildFragmentManager().findFragmentByTag(tab);
		// A tab that is missing or not shown fails with the tab's tag as the message.
		assertTrue(tab, shown != null && shown.isVisible());
		return (ListView) shown.getView().findViewById(R.id.listView);
	}

	/** The titles the list shows (a row swiped away shows the undo bar instead). */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<>();
		// Only the rows currently laid out as children count, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textView);
			if (title.isShown()) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** A finger drags the row to the right across the list, as the list's touch listener receives it. */
	private static void swipe(ListView list, int row) {
		View child = list.getChildAt(row);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// Starts 10 px in from the list's left edge, halfway down the row.
		float x = at[0] + 10, y = at[1] + child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 10 ms apart, each 8 % of the width further: with a width of 1000 px the finger
		// reaches x+80, x+160 and on to x+800.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
		}
		// Lifts the finger at 80 % of the width, 110 ms after touching down.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
		// Idles the main looper for a second so the swipe's delayed work can run, then gives the
		// host its own time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.runFor(100);
	}

	private static long shownSituation(MainActivity main) {
		Fragment page = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_SITUATION_WEBVIEW);
		// Fails unless a situation page is the visible fragment.
		assertTrue(page instanceof SituationWebFragment && page.isVisible());
		Cursor c = DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication())
				.rawQuery("SELECT _id, titel FROM situatie", null);
		long shown = -1;
		// Checks every situatie title against the page's h1. The result is -1 when none matches,
		// and the last match in cursor order when several do.
		while (c.moveToNext()) {
			if (html(page).contains("<h1>" + c.getString(1) + "</h1>")) {
				shown = c.getLong(0);
			}
		}
		c.close();
		return shown;
	}

	private static String html(Fragment page) {
		WebView web = (WebView) page.getView().findViewById(R.id.webView);
		// The HTML of the last loadDataWithBaseURL call the WebView recorded, so it can be a
		// previous page until the new load arrives.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Apps that take plain text sent to them, as the package manager lists them. */
	private static void install(String[]... apps) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String[] app : apps) {
			ComponentName cn = new ComponentName(app[0], app[1]);
			pm.addActivityIfNotPresent(cn);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				// addDataType declares a checked exception, which is wrapped here as unchecked.
				filter.addDataType("text/plain");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalStateException(e);
			}
			// With this filter, a chooser query for SEND text/plain lists the activity.
			pm.addIntentFilterForActivity(cn, filter);
		}
	}

	/** Picks the share item; returns the chooser's intents by app package, each app once. */
	private static Map<String, Intent> share(MainActivity main) {
		// Selects the share item directly, without the visibility check pick makes.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(R.id.action_share));
		// Sharing must start a chooser: EXTRA_INTENT holds the main intent and
		// EXTRA_INITIAL_INTENTS the others.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		List<Intent> all = new ArrayList<>();
		all.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			all.add((Intent) p);
		}
		Map<String, Intent> byApp = new HashMap<>();
		for (Intent i : all) {
			assertEquals(Intent.ACTION_SEND, i.getAction());
			// put returns the intent it replaced, so a second intent for the same package fails
			// the assert.
			assertNull(byApp.put(i.getPackage(), i));
		}
		return byApp;
	}

	private static List<String> links(Spanned html) {
		List<String> urls = new ArrayList<>();
		// Collects the target of every link span in the HTML, in the order getSpans returns them.
		for (URLSpan span : html.getSpans(0, html.length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		return urls;
	}

	/** Opens the link as Android would: the activity that takes it, then on to MainActivity. */
	private static MainActivity openLink(String link) {
		// VIEW with the BROWSABLE category, as a tapped link in another app sends it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// Names the resolved activity explicitly, so AppHost.start opens that one.
		view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		MainActivity main = AppHost.follow(AppHost.start(view), MainActivity.class);
		// Gives the activity 300 ms to show the linked page.
		AppHost.runFor(300);
		return main;
	}
}
