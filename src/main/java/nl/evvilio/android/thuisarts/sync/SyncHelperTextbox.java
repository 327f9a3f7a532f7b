package nl.evvilio.android.thuisarts.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.database.TextboxesDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to store textboxes for situations.
 */
class SyncHelperTextbox {

	/**
	 * Stores a list of json textbox objects for the given situation, removing old
	 * textboxes that are no longer present and not used by other situations.
	 * @param itemList JSON array of textbox objects
	 * @throws JSONException
	 */
	static void storeTextboxes(long situationNid, JSONArray itemList, SyncDatabaseHelper dbHelper) throws JSONException {
		// Get situation to which the textblocks will be added.
		Cursor situation = dbHelper.getServerObjectByNid(situationNid, "situatie");
		// The cursor is read at its current position without a prior move, and the id found here
		// selects which linked textboxes are checked for deletion below.
		long situationId = situation.getLong(situation.getColumnIndex("_id"));

		// First store the received textboxes, remembering which nids were received.
		Set<Long> newTekstblokkenNids = new HashSet<>();

		// With a null or empty list nothing is stored, so the set stays empty and every textbox
		// linked to this situation becomes a deletion candidate below.
		if (situation.getCount() > 0 && itemList != null && itemList.length() > 0) {
			// Walk through all of the returned tekstblok items.
			for (int i = 0; i < itemList.length(); i++) {
				JSONObject json = itemList.getJSONObject(i);

				// Now we want to store this. Create some object values.
				ContentValues values = new ContentValues();
				values.put("nid", json.getLong("nid"));
				values.put("titel", json.getString("title"));
				values.put("timestamp", json.getLong("domain_time_stamp"));
				if (!json.isNull("categories")) {
					// Categories and menu are stored as JSON text; isNull is also true for an
					// absent key, so a missing field leaves that column out of the values.
					values.put("categorie", json.getJSONArray("categories").toString());
				}

				if (!json.isNull("menu")) {
					values.put("menu", json.getJSONArray("menu").toString());
				}
				// The text and slug are made as when the textboxes are fetched on demand.
				values.put("tekst", TextboxesDatabaseHelper.processTextbox(json.getString("body")));
				values.put("slug", SlugHelper.makeSlugForTitle(json.getString("title")));
				// Store or update this ServerObject by nid.
				Log.d(SyncDatabaseHelper.class.toString(), "Adding or updating tekstblok ServerObject with title " + json.getString("title") + ".");
				Cursor textbox = dbHelper.addOrUpdateObjectByNid(values, "tekstblok");
				// The link keeps the order of the server response.
				dbHelper.connectTextboxToSituation(situation, textbox, i);
				textbox.close();
				// Received nids are collected so the deletion pass keeps them; a nid listed twice
				// is written twice but kept once.
				newTekstblokkenNids.add(json.getLong("nid"));
			}
		}

		// Delete old tekstblokken of this situation that were not received again.
		Cursor oldTekstblokken = dbHelper.getTextboxesForSituation(situationId);
		for (oldTekstblokken.moveToFirst(); !oldTekstblokken.isAfterLast(); oldTekstblokken.moveToNext()) {
			Long oldTextboxNid = oldTekstblokken.getLong(oldTekstblokken.getColumnIndex("nid"));
			Long oldTextboxId = oldTekstblokken.getLong(oldTekstblokken.getColumnIndex("_id"));
			if (!newTekstblokkenNids.contains(oldTextboxNid)) {
				// See if this is not used by any other situation.
				Cursor situationsWithTextbox = dbHelper.getSituationsForTextbox(oldTextboxId);
				// The lookup still holds this situation itself, so one row means no other user.
				if (situationsWithTextbox.getCount() <= 1) {
					// Okay, we can delete this.
					Log.d(SyncDatabaseHelper.class.toString(), "Deleting tekstblok ServerObject with nid " + oldTextboxNid + ".");
					dbHelper.deleteServerObject(oldTextboxNid, "tekstblok");
				} else {
					// Another situation still shows it, so only this situation's link goes.
					dbHelper.disconnectTextboxFromSituation(situationId, oldTextboxId);
				}
				situationsWithTextbox.close();
			}
		}
		oldTekstblokken.close();
		situation.close();
	}
}
