/*
 * Keeps per-situation favourite and recent flags in the "favorite_recent_situation" table. addNew
 * creates the row for a situation, copying its id and title from the synced "situatie" data and
 * tagging it with the current user. setFavorite, setRecent and updateTimestamp then change that
 * row. The query methods read favourites or recents back for the current user.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import nl.evvilio.android.thuisarts.general.AppLogic;

public class FavoritesAndRecentsDatabaseHelper {

    private SQLiteDatabase mDb;
    private String tableName = "favorite_recent_situation";
    /**
     * Shared by the single-row methods. It matches on situation id alone, not on user, so an
     * update touches every user's row for that situation.
     */
    private String whereClause = "situatie_id" + "=?";
    private Context mContext;


    public FavoritesAndRecentsDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
        mContext = context;
    }


    /**
     * Returns every column of all rows for the situation; the caller must close the cursor.
     */
    public Cursor getFavoriteRecord(long situationId) {
        return mDb.query(tableName, null, whereClause, new String[]{String.valueOf(situationId)}, null, null, null);
    }


    /**
     * Flags are stored as "1" or "0". The return value is the number of rows changed, which is 0
     * until addNew has created the row.
     */
    public int setFavorite(long situationId, boolean isFavorite) {
        ContentValues values = new ContentValues();
        values.put("is_favorite", isFavorite ? "1" : "0");
        return mDb.update(tableName, values, whereClause, new String[]{String.valueOf(situationId)});
    }


    public int setRecent(long situationId, boolean isRecent) {
        ContentValues values = new ContentValues();
        values.put("is_recent", isRecent ? "1" : "0");
        return mDb.update(tableName, values, whereClause, new String[]{String.valueOf(situationId)});
    }


    public int updateTimestamp(long situationId) {
        // Stores whole seconds, not milliseconds: 1,700,000,000,123 ms becomes 1,700,000,000.
        // getUserRecents sorts on this value.
        Long unixTime = Calendar.getInstance().getTimeInMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put("timestamp", unixTime);
        return mDb.update(tableName, values, whereClause, new String[]{String.valueOf(situationId)});
    }


    /**
     * Inserts nothing if the situation is missing from the synced data. Calling it again for the
     * same situation inserts another row unless the table's constraints stop it.
     */
    public void addNew(long situationId) {
        Cursor situation = SyncDatabaseHelper.getInstance(mContext).getServerObjectById(situationId, "situatie");
        if (situation.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("situatie_id", situation.getLong(situation.getColumnIndex("_id")));
            values.put("situation_title", situation.getString(situation.getColumnIndex("titel")));
            values.put("gebruiker_id", AppLogic.getUserId(mContext));
            mDb.insert(tableName, null, values);
        }
        situation.close();
    }


    public boolean situationIsUserFavorite(long situationId) {
        // Only the count matters here; at least one matching row for this user and situation means
        // it is a favourite.
        Cursor c = mDb.query(tableName, new String[]{"is_favorite"},
                "is_favorite = 1 AND gebruiker_id = ? AND situatie_id=?",
                new String[]{String.valueOf(AppLogic.getUserId(mContext)), String.valueOf(situationId)}, null, null, null);
        int count = c.getCount();
        c.close();
        return count > 0;
    }


    public Cursor getUserFavorites() {
        return mDb.query(tableName, null, "is_favorite = 1 AND gebruiker_id = ?",
                new String[]{String.valueOf(AppLogic.getUserId(mContext))}, null, null, "_id");
    }


    public Cursor getUserRecents() {
        return mDb.query(tableName, null, "is_recent = 1 AND gebruiker_id = ?",
                new String[]{String.valueOf(AppLogic.getUserId(mContext))}, null, null, "timestamp DESC");
    }
}
