/*
 * Keeps the main user row in the database and its password, checks screen size and telephony,
 * sends analytics hits through the application's tracker, and stores the sync settings in private
 * shared preferences. The user and password methods all pick the main user by the same query: the
 * lowest _id among rows whose main-user column is 1. SplashScreen relies on appIsPassworded,
 * passwordIsOk and getLastSyncTime to decide whether it may open MainActivity.
 */
package nl.evvilio.android.thuisarts.general;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.table.User;

/**
 * App-wide helpers: the main user and its password, screen and device checks, analytics and the
 * stored sync settings.
 */
public class AppLogic {
    /**
     * Both sync values share this one preferences file, reached through the application context,
     * so any Context passed in gives the same store.
     */
    private static final String PREFERENCES = "thuisarts_settings";
    private static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    private static final String PREF_SERVER_TIME_DIFF = "server_time_diff";

    /**
     * The _id of the main user; the row is created when it does not exist yet.
     */
    public static synchronized long getUserId(Context context) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // Ordering by _id with limit 1 makes the oldest row win when more than one row is marked
        // as main user.
        Cursor c = db.query(User.TABLE, new String[]{User.COLUMN_ID}, User.COLUMN_MAIN_USER + " = ?",
                new String[]{"1"}, null, null, User.COLUMN_ID, "1");
        // The finally closes the cursor even when the found id is returned from inside the try.
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        // No main user yet: one is inserted with an empty name, and insertOrThrow throws on
        // failure rather than returning -1. The method is synchronized, so two threads in it
        // cannot both miss the row and insert two main users.
        ContentValues values = new ContentValues();
        values.put(User.COLUMN_NAME, "");
        values.put(User.COLUMN_MAIN_USER, 1);
        return db.insertOrThrow(User.TABLE, null, values);
    }

    private static String getPassword(Context context) {
        // Null when there is no main-user row or its password column is null.
        Cursor c = DatabaseHelper.getDatabase(context).query(User.TABLE, new String[]{User.COLUMN_PASSWORD},
                User.COLUMN_MAIN_USER + " = ?", new String[]{"1"}, null, null, User.COLUMN_ID, "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static boolean appIsPassworded(Context context) {
        String password = getPassword(context);
        // An empty stored password counts as no password.
        return password != null && !password.isEmpty();
    }

    public static boolean passwordIsOk(Context context, String password) {
        String stored = getPassword(context);
        // With no stored password every input fails, the empty string too, so the caller checks
        // appIsPassworded first.
        return stored != null && !stored.isEmpty() && stored.equals(password);
    }

    /**
     * Stores the password of the given user; null removes it.
     */
    public static void setPassword(Context context, String password, long userId) {
        // The row is chosen by the given id, which need not be the main user's; an id with no row
        // changes nothing. An empty string is stored as is, and appIsPassworded then reports no
        // password.
        ContentValues values = new ContentValues();
        if (password == null) {
            values.putNull(User.COLUMN_PASSWORD);
        } else {
            values.put(User.COLUMN_PASSWORD, password);
        }
        DatabaseHelper.getDatabase(context).update(User.TABLE, values, User.COLUMN_ID + " = ?",
                new String[]{String.valueOf(userId)});
    }

    public static void restartActivity(Activity activity) {
        activity.recreate();
    }

    public static boolean hasLargeScreen(Context context) {
        // The mask keeps only the size bits, so LARGE and XLARGE pass while SMALL, NORMAL and
        // UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean deviceIsPhone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void sendAnalyticsEvent(Application application, String category, String action, String label) {
        // Without the app's own Application class there is no tracker, and the hit is dropped.
        Tracker tracker = getTracker(application);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public static void sendAnalyticsPageView(Application application, String screenName) {
        Tracker tracker = getTracker(application);
        if (tracker != null) {
            // The screen name stays set on the shared tracker, so later hits also carry it.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private static Tracker getTracker(Application application) {
        return application instanceof ThuisartsApplication ? ((ThuisartsApplication) application).getDefaultTracker() : null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Epoch seconds at the start of the last successful sync; 0 means never synced.
     */
    public static long getLastSyncTime(Context context) {
        // SplashScreen reads any value above 0 as content having been synced before.
        return getPreferences(context).getLong(PREF_LAST_SYNC_TIME, 0L);
    }

    public static void setLastSyncTime(Context context, long lastSyncTime) {
        // apply writes to disk in the background; the in-memory value is visible to the next read
        // at once.
        getPreferences(context).edit().putLong(PREF_LAST_SYNC_TIME, lastSyncTime).apply();
    }

    /**
     * Milliseconds added to the local clock for the web service timestamps.
     */
    public static long getServerTimeDiff(Context context) {
        // 0 by default, which leaves the local clock as it is.
        return getPreferences(context).getLong(PREF_SERVER_TIME_DIFF, 0L);
    }

    public static void setServerTimeDiff(Context context, long serverTimeDiff) {
        getPreferences(context).edit().putLong(PREF_SERVER_TIME_DIFF, serverTimeDiff).apply();
    }
}
