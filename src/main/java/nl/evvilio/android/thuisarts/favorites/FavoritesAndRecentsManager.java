package nl.evvilio.android.thuisarts.favorites;

import android.content.Context;
import android.database.Cursor;

import nl.evvilio.android.thuisarts.database.FavoritesAndRecentsDatabaseHelper;

/**
 * Klasse heeft methods voor het resp. toevoegen, verwijderen en ophalen van een (recente) situatie als favoriet
 * 
 * 
 */
public class FavoritesAndRecentsManager {

	private FavoritesAndRecentsDatabaseHelper mDbHelper;
	
	public FavoritesAndRecentsManager(Context context) {
		mDbHelper = new FavoritesAndRecentsDatabaseHelper(context);
	}

	/**
	 * Mark the given situation as a favorite
	 * 
	 * @param situationId
	 * @return the affected rows
	 */
	public int addFavorite(long situationId) {
		// The record must exist first, so the flag update has a row to change.
		addIfNeeded(situationId);
		return mDbHelper.setFavorite(situationId,true);
	}

	/**
	 * Remove mark of the given situation as a favorite 
	 * 
	 * @param situationId
	 * @return the affected rows
	 */
	public int removeFavorite(long situationId) {
		// Does not create a record first, so an unknown situation has nothing to unmark.
		return mDbHelper.setFavorite(situationId,false);
	}
	
	/**
	 * Mark the given situation as recent visited
	 * 
	 * @param situationId
	 * @return the affected rows
	 */
	public int addRecent(long situationId) {
		addIfNeeded(situationId);
		int affectedRows = mDbHelper.setRecent(situationId,true);
		
		// Update the timestamp
		mDbHelper.updateTimestamp(situationId);
		
		// Reports only the setRecent result; the outcome of the timestamp update is not returned.
		return affectedRows;
	}
	
	/**
	 * Determine whether a situation is a favorite
	 * 
	 * @param situationId
	 * @return <code>true</code> if the situation is a favorite
	 */
	public boolean isFavorite(long situationId) {
		return mDbHelper.situationIsUserFavorite(situationId);
	}

	/**
	 * Inserts a record only when none exists yet for the situation. The cursor is closed in both
	 * cases.
	 */
	private void addIfNeeded(long situationId) {
		// Zorg er voor dat de situatie in de database bestaat
		Cursor favRecord = mDbHelper.getFavoriteRecord(situationId);
		if (favRecord.getCount() == 0) {
			mDbHelper.addNew(situationId);
		}
		favRecord.close();
	}
}
