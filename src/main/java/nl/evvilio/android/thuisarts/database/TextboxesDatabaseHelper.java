/*
 * Serves a situation's text blocks, news lists and single news items to the UI, reading the local
 * SQLite database and falling back to the web service. Each public fetch method starts an
 * AsyncTask whose doInBackground does the blocking work and whose onPostExecute hands a result
 * object to the caller's listener on the main thread. When the background work throws, the
 * exception lands in the result's error field, so listeners check hasError before reading data.
 * Remotely fetched text blocks are rewritten by processTextbox, stored, linked to the situation
 * and read back from the database, so the listener gets a database cursor whether the data was
 * cached or fresh.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evvilio.android.thuisarts.sync.SearchTermIndexerService;
import nl.evvilio.android.thuisarts.sync.SlugHelper;
import nl.evvilio.android.thuisarts.webservice.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextboxesDatabaseHelper {
	
	public interface OnTextFieldFetchedListener {
		public void textfieldsFetched(FetchTextBlockResult result);
	}
	
	public interface OnNewsFetchedListener {
		public void newsFetched(FetchNewsResult result);
	}
	
	public interface OnNewsItemFetchedListener {
		public void newsItemFetched(FetchNewsItemResult result);
	}
	
	/**
	 * Joins the link table to subjects and keeps only the row flagged as main subject for the
	 * given situation id.
	 */
	private static final String SQL_SELECT_SUBJECT_OF_SITUATION = "SELECT * FROM situatie_in_onderwerp,onderwerp WHERE situatie_in_onderwerp.onderwerp_id = onderwerp._id AND situatie_in_onderwerp.situatie_id = ? AND situatie_in_onderwerp.is_main_subject = 1";
	
	private SQLiteDatabase mDb;
	private Context mContext;
	
	public TextboxesDatabaseHelper(Context context) {
		mDb = DatabaseHelper.getDatabase(context);
		mContext = context;
	}

	/**
	 * The returned cursor is already moved to its first row (or past the end if there is no
	 * match); the caller owns it and must close it.
	 */
	public Cursor getMainSubjectForSituation(long situationId) {
		Cursor c = mDb.rawQuery(SQL_SELECT_SUBJECT_OF_SITUATION, new String[] { String.valueOf(situationId) });
		c.moveToFirst();
		return c;
	}
	
	public void getOrRemoteFetchTekstblokken(long situationId, OnTextFieldFetchedListener listener) {
		FetchTextBlocksTask task = new FetchTextBlocksTask(listener);
		task.execute(situationId);
	}
	
	public void fetchNews(OnNewsFetchedListener listener) {
		FetchNewsTask task = new FetchNewsTask(listener);
		// Start of a 90-day window in Unix seconds: 60*60*24*90 = 7,776,000 seconds are subtracted
		// from the current time in seconds.
		Long since = (Calendar.getInstance().getTimeInMillis() / 1000) - (60 * 60 * 24 * 90);
		task.execute(since);
	}
	
	public void fetchNewsItem(Long nid, OnNewsItemFetchedListener listener) {
		FetchNewsItemTask task = new FetchNewsItemTask(listener);
		task.execute(nid);
	}
	
	/**
	 * Rewrites embedded video markup into plain links in three passes, each feeding the next:
	 * object embeds become a link to the episode with the start value as fragment, then Vimeo
	 * anchors get fixed link text inside a paragraph, then any anchor whose URL contains "youtu"
	 * gets fixed link text. For example an object whose inner link has aflID=ABC&start=30 becomes
	 * a link ending in ABC#30. Text with no matches is returned unchanged.
	 */
	public static String processTextbox(String text) {
		Pattern objectPattern = Pattern.compile(
			 "<object data.*?<a href='http://player\\.omroep\\.nl/.*?aflID=(.*?)&start=(.*?)&end=.*?>.*?</a>.*?</object>",
			 Pattern.CASE_INSENSITIVE
		);
		Matcher objectMatcher = objectPattern.matcher(text);
		StringBuffer objectResult = new StringBuffer();
		while (objectMatcher.find()) {
			String replaceString = "<p><a href='http://www.uitzendinggemist.nl/afleveringen/" 
					+ objectMatcher.group(1) 
					+ "#"
					+ objectMatcher.group(2) 
					+ "'>Bekijk video op Uitzending Gemist</a></p>";
			objectMatcher.appendReplacement(objectResult, replaceString);
		}
		objectMatcher.appendTail(objectResult);
		String result = objectResult.toString();
		Pattern vimeoPattern = Pattern.compile(
				 "(<A href=\"http://vimeo\\.com/.*?\">).*?</A>",
				 Pattern.CASE_INSENSITIVE
		);
		Matcher vimeoMatcher = vimeoPattern.matcher(result);
		StringBuffer vimeoResult = new StringBuffer();
		while (vimeoMatcher.find()) {
			String replaceString = "<p>" + vimeoMatcher.group(1) + "Bekijk video op Vimeo</a></p>";
			vimeoMatcher.appendReplacement(vimeoResult, replaceString);
		}
		vimeoMatcher.appendTail(vimeoResult);
		result = vimeoResult.toString();
		Pattern youtubePattern = Pattern.compile(
				 "(<A href=\".*?youtu.*?\">).*?</A>",
				 Pattern.CASE_INSENSITIVE
		);
		Matcher youtubeMatcher = youtubePattern.matcher(result);
		StringBuffer youtubeResult = new StringBuffer();
		while (youtubeMatcher.find()) {
			// $1 is a back-reference, so the original opening anchor tag with its href is kept and
			// only the link text is replaced.
			String replaceString = "$1Bekijk video op YouTube</a>";
			youtubeMatcher.appendReplacement(youtubeResult, replaceString);
		}
		youtubeMatcher.appendTail(youtubeResult);
		result = youtubeResult.toString();
		return result;
	}
	
	/**
	 * The table name is put into the query as given, while the slug is bound as an argument; the
	 * cursor is moved to its first row and the caller must close it.
	 */
	public Cursor getBySlug(String slug, String table) {
		Cursor c = mDb.query(table, null, "slug=?", new String[] { String.valueOf(slug) }, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	/* Tasks */
	public class WebtaskBaseResult {
		/**
		 * Null on success; set to the exception caught in doInBackground.
		 */
		public Exception error;
		
		public boolean hasError() {
			return (error != null);
		}
	}
	
	public class FetchNewsResult extends WebtaskBaseResult {
		public JSONArray jsonArray;
	}
	
	public class FetchNewsItemResult extends WebtaskBaseResult {
		public JSONObject jsonObject;
	}
	
	public class FetchTextBlockResult extends WebtaskBaseResult {
		public Cursor cursor;
	}
	
	private class FetchTextBlocksTask extends AsyncTask<Long, Void, FetchTextBlockResult> {
		
		private OnTextFieldFetchedListener mListener;

		FetchTextBlocksTask(OnTextFieldFetchedListener listener) {
			mListener = listener;
		}

		/**
		 * Reads the stored text blocks first and contacts the web service only when the situation
		 * has none, using the situation's nid as the remote key. If the response has no textboxes,
		 * the empty local cursor is returned as the result.
		 */
		protected FetchTextBlockResult doInBackground(Long... params) {
			Long situationId;
			FetchTextBlockResult result = new FetchTextBlockResult();
			Cursor situationCursor = null;
			Cursor textFields = null;
			try {
				situationId = params[0];
				Log.i(getClass().toString(), "Fetching remote textfields.");
				SyncDatabaseHelper dbHelper = SyncDatabaseHelper.getInstance(mContext);
				situationCursor = dbHelper.getServerObjectById(situationId, "situatie");
				textFields = dbHelper.getTextboxesForSituation(situationId);
				
				if (textFields.getCount() == 0) {
					Webservice ws = Webservice.getInstance(mContext);
					// The situation cursor is expected to be positioned on a row here, since its
					// nid is read without moving it.
					int situationNid = situationCursor.getInt(situationCursor.getColumnIndex("nid"));
					JSONObject textboxesJson = ws.retrieveTekstblokkenForSituationByNid(situationNid);
					if (textboxesJson != null && !textboxesJson.isNull("textboxes")) {
						// The empty cursor is closed because it is replaced by a fresh query once
						// the new rows are stored.
						textFields.close();
						JSONArray textboxes = textboxesJson.getJSONArray("textboxes");
						for (int i = 0; i < textboxes.length(); i++) {
							JSONObject textboxObject = textboxes.getJSONObject(i);
							String title = textboxObject.getString("title");
							String body = textboxObject.getString("body");
							String categories = textboxObject.getString("categories");
							String menu = textboxObject.getString("menu");
							String nid = textboxObject.getString("nid");
							String slug = SlugHelper.makeSlugForTitle(title);
							// A missing or null timestamp is stored as 0; the value is saved as a
							// string.
							Long timestamp = textboxObject.isNull("timestamp") ? 0L : textboxObject.getLong("timestamp");
							body =  processTextbox(body);
							ContentValues values = new ContentValues();
							values.put("titel", title);
							values.put("nid", nid);
							values.put("categorie", categories);
							values.put("menu", menu);
							values.put("tekst", body);
							values.put("slug", slug);
							values.put("timestamp", String.valueOf(timestamp));
							Cursor textboxCursor = dbHelper.addOrUpdateObjectByNid(values, "tekstblok");
							// Passes the index i from the remote array along with the link between
							// text block and situation.
							dbHelper.connectTextboxToSituation(situationCursor, textboxCursor, i);
							textboxCursor.close();
						}
						// Runs after all rows are stored so the indexing service sees the new text
						// blocks.
						mContext.startService(new Intent(mContext, SearchTermIndexerService.class));
						textFields = dbHelper.getTextboxesForSituation(situationId);
					}
				}
				
				situationCursor.close();
				result.cursor = textFields;
			} catch (Exception e) {
				result.error = e;
				if (situationCursor != null) {
					situationCursor.close();
				}
				if (textFields != null) {
					textFields.close();
				}
			}
			return result;
		}

		protected void onPostExecute(FetchTextBlockResult result) {
			Log.d(getClass().toString(), "AsyncTask finished");
			super.onPostExecute(result);
			// Runs on the main thread, so the listener can touch views; it also receives results
			// that carry an error.
			mListener.textfieldsFetched(result);
		}
	}
	
	private class FetchNewsTask extends AsyncTask<Long, Void, FetchNewsResult> {
		
		private OnNewsFetchedListener mListener;

		FetchNewsTask(OnNewsFetchedListener listener) {
			mListener = listener;
		}

		protected FetchNewsResult doInBackground(Long... params) {
			// The caller passes the start of the time window in seconds, as computed in fetchNews.
			Long since = params[0];
			FetchNewsResult result = new FetchNewsResult();
			try {
				Webservice ws = Webservice.getInstance(mContext);
				result.jsonArray = ws.getNews(since);
			} catch (Exception e) {
				result.error = e;
			}
			return result;
		}

		protected void onPostExecute(FetchNewsResult result) {
			super.onPostExecute(result);
			mListener.newsFetched(result);
		}
	}
	
	private class FetchNewsItemTask extends AsyncTask<Long, Void, FetchNewsItemResult> {
		
		private OnNewsItemFetchedListener mListener;

		FetchNewsItemTask(OnNewsItemFetchedListener listener) {
			mListener = listener;
		}

		protected FetchNewsItemResult doInBackground(Long... params) {
			FetchNewsItemResult result = new FetchNewsItemResult();
			try {
				Webservice ws = Webservice.getInstance(mContext);
				result.jsonObject = ws.getNewsItem(params[0]);
			} catch (Exception e) {
				result.error = e;
			}
			return result;
		}

		protected void onPostExecute(FetchNewsItemResult result) {
			super.onPostExecute(result);
			mListener.newsItemFetched(result);
		}
	}
}
