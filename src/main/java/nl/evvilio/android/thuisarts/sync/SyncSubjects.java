/*
 * Syncs subject records in the "onderwerp" table from the web service's "subjects" data by filling
 * in the hooks of SyncServerObjects. For each returned subject, updateDatabaseRecord copies the
 * text fields into the values and writes the row. It then drops the subject's links to body parts
 * and situations and rebuilds them from the JSON. Body part names become nids through a
 * name-to-nid map loaded once at construction. Situations are linked only if they already exist in
 * the "situatie" table.
 */
package nl.evvilio.android.thuisarts.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.evvilio.android.thuisarts.fragment.BodyNavigationFragment;
import nl.evvilio.android.thuisarts.util.WebserviceHelper;
import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncSubjects extends SyncServerObjects {

    /**
     * Body part name to nid, read once in the constructor; names missing from it are skipped for
     * every gender except "child".
     */
    private Map<String, Integer> mBodypartsMap;

    SyncSubjects(Context context, Handler threadMessageHandler) {
        super(context, threadMessageHandler);
        mBodypartsMap = BodyNavigationFragment.getBodypartsNameToNid(context);
    }

    @Override
    protected String tablename() {
        return "onderwerp";
    }

    @Override
    protected String jsonKey() {
        return "subjects";
    }

    @Override
    protected int batchSize() {
        return 20;
    }

    @Override
    protected boolean shouldUpdateTimestamp(ContentValues values) {
        // Answers true for every record, whatever its values.
        return true;
    }

    @Override
    protected JSONObject performWebserviceCall(List<Long> nids) throws MalformedURLException, WebServiceRequest.ParameterCreateException, WebServiceRequest.NoNetworkException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        return getWebservice().getSubjects(nids);
    }

    @Override
    protected boolean updateDatabaseRecord(ContentValues contentValues, JSONObject json) throws JSONException {
        // An absent or JSON-null field leaves the matching column out of contentValues.
        if (!json.isNull("summary")) {
            String intro = json.getString("summary");
            contentValues.put("intro", intro);
        }

        if (!json.isNull("links")) {
            JSONArray links = WebserviceHelper.stripWhitespace(json.getJSONArray("links"));
            // Parse each link into a JSON object
            for (int i = 0; i < links.length(); i++) {

                String link = links.getString(i);
                // Each entry arrives as a string holding JSON and is replaced at the same index by
                // the parsed object, so the column stores an array of objects; a string that is
                // not valid JSON throws JSONException out of this method.
                links.put(i, new JSONObject(link));
            }

            contentValues.put("links", links.toString());
        }

        if (!json.isNull("keywords")) {
            contentValues.put("zoekwoorden", WebserviceHelper.stripWhitespace(json.getJSONArray("keywords")).toString());
        }

        if (!json.isNull("synonyms")) {
            contentValues.put("synoniemen", WebserviceHelper.capitalizeFirstLetter(WebserviceHelper.stripWhitespace(json.getJSONArray("synonyms"))).toString());
        }

        // The returned cursor identifies the subject row for every disconnect and connect call
        // below, so it stays open until the end of the method.
        Cursor subjectCursor = getDbHelper().addOrUpdateObjectByNid(contentValues, tablename());

        // Insert bodyparts into 'lichaamsdeel' table and link it to this item in 'onderwerp_lichaamsdeel'
        // Drop all body part links for this existing subject as the WS could have returned different body parts in the past
        getDbHelper().disconnectSubjectFromBodypart(subjectCursor);

        // Also unlink situations from this subject
        getDbHelper().disconnectSubjectFromSituation(subjectCursor);

        if (!json.isNull("gender")) {

            JSONArray genders = json.getJSONArray("gender");
            // "anatomical" is read only when "gender" is present and must then be an array, or
            // getJSONArray throws; every gender is paired with every body part, so 2 genders and 3
            // body parts give up to 6 links.
            JSONArray bodyparts = json.getJSONArray("anatomical");


            for (int i = 0; i < genders.length(); i++) {
                String gender = genders.getString(i);

                // An unknown gender marks the unit FAILED, but the loop goes on and still links
                // body parts under that gender string.
                if (!(gender.equals("all") || gender.equals("male") || gender.equals("female") || gender.equals("child"))) {
                    Log.e(this.getClass().toString(), "Unknown gender '" + gender + "'.");
                    updateState(SyncUnitState.FAILED);
                }


                for (int j = 0; j < bodyparts.length(); j++) {

                    String bodypart = bodyparts.getString(j);
                    long nid = -1;

                    // The start value decides the fate of names not in the map: -1 skips them,
                    // while "child" falls back to nid 0; a mapped name overrides both.
                    if (gender.equals("child")) {
                        nid = 0; // For children there are no bodypart nids
                    }

                    if (!mBodypartsMap.containsKey(bodypart)) {
                        Log.e(this.getClass().toString(), "Bodypart '" + bodypart + "' not known in the lookup table (silently ignored).");
                    } else {
                        nid = mBodypartsMap.get(bodypart);
                    }

                    // Add bodypart to database
                    if (nid > -1) {
                        ContentValues values = new ContentValues();
                        values.put("nid", nid);
                        values.put("geslacht", gender);
                        Cursor bodypartCursor = getDbHelper().addBodypart(values);

                        // Connect this subject to the bodypart
                        getDbHelper().connectSubjectToBodypart(subjectCursor, bodypartCursor);

                        // Only now close the cursor as we need 'recordId' from the cursor for the connect-statement
                        bodypartCursor.close();
                    }
                }
            }
        }

        // Link situations to subject
        if (!json.isNull("situations")) {
            JSONArray situations = json.getJSONArray("situations");

            // We need to know which situations are 'extra's
            Set<Long> situationsExtra = new HashSet<>();
            if (!json.isNull("situations_extra")) {
                JSONArray situationsExtraJSON = json.getJSONArray("situations_extra");
                for (int i = 0; i < situationsExtraJSON.length(); i++) {
                    situationsExtra.add(situationsExtraJSON.getLong(i));
                }
            }

            // The index in the array is used as rank
            Set<Long> processedSituations = new HashSet<>();
            // Rank is the position in the original array, duplicates included, so [5, 7, 5, 9]
            // links 5 at rank 0, 7 at 1 and 9 at 3, skipping the second 5 without a lookup.
            for (int rank = 0; rank < situations.length(); rank++) {

                long situationNid = situations.getLong(rank);

                if (!processedSituations.contains(situationNid)) {

                    Cursor situationCursor = getDbHelper().getServerObjectByNid(situationNid, "situatie");
                    processedSituations.add(situationNid);

                    if (situationCursor.getCount() > 0) {
                        // Is this subject a 'main' or 'normal' (following)?
                        boolean isMainSubject = false;
                        // A situation listed in "situations_extra" is linked as non-main and all
                        // others as main; extra nids absent from "situations" are never linked.
                        if (!situationsExtra.contains(situationNid)) {
                            isMainSubject = true;
                        }

                        // Connect this subject to the situation
                        getDbHelper().connectSubjectToSituation(subjectCursor, situationCursor, rank, isMainSubject);
                    } else {
                        Log.e(getClass().toString(), "Cannot find situation with nid '" + situationNid + "' in the database.");
                    }

                    // Only close the cursor now as we need information from it (recordid) for the connect-statement
                    situationCursor.close();
                }
            }
        }

        subjectCursor.close();

        // Problems either throw JSONException, set the FAILED state or are only logged, so any
        // record that gets here reports true.
        return true;
    }

    @Override
    protected String getTitle() {
        return "GetOnderwerpen";
    }
}
