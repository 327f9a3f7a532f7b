/*
 * Builds the alphabetical subject index from the local "onderwerp" table. getSubjectsAndSynonyms
 * reads every subject, turns its title and each synonym into a LetterLink that points back to the
 * subject's record id, and returns all links sorted by their display label. The helper holds the
 * shared database handle from DatabaseHelper and opens nothing of its own.
 */
package nl.evvilio.android.thuisarts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllSubjectsAtoZDatabaseHelper {

    private SQLiteDatabase mDb;

    /**
     * One index entry: a display term and the subject record it leads to. Several entries can
     * share an id, one for the title and one per synonym.
     */
    public class LetterLink implements Comparable<Object> {
        private String title;
        private String synonym;
        private String firstLetter;
        private long id;

        LetterLink(String withTitle, String withSynonym, long withId) {
            title        = withTitle;
            synonym      = withSynonym;
            // Takes the first character of the title, not of the synonym, so a title must be
            // non-empty or substring throws.
            firstLetter  = withTitle.substring(0, 1);
            id           = withId;
        }

        /**
         * Shows the synonym alone when it is the title itself; otherwise it names the title too,
         * e.g. synonym "Griep" with title "Influenza" gives "Griep (zie Influenza)".
         */
        @Override
        public String toString() {
            StringBuilder label = new StringBuilder();
            label.append(synonym);
            if(!title.equals(synonym)) {
                label.append(" (zie ").append(title).append(")");
            }
            return label.toString();
        }
        public long getRecordId() {
            return id;
        }
        @Override
        public int compareTo(@NonNull Object another) {
            return toString().compareToIgnoreCase(another.toString());
        }
    }

    /**
     * Positions match the SELECT column order: titel is 0, synoniemen is 1 and _id is 2.
     */
    private static final int PROJECTION_SYNONYMS = 1;
    private static final int PROJECTION_TITLE    = 0;
    private static final int PROJECTION_ID       = 2;

    private static final String SQL_SELECT_SUBJECTS =
            "SELECT titel,synoniemen,_id" +
             " FROM onderwerp";

    public AllSubjectsAtoZDatabaseHelper(Context context) {
        mDb = DatabaseHelper.getDatabase(context);
    }

    public List<LetterLink> getSubjectsAndSynonyms() {
        List<LetterLink> list = new ArrayList<>();
        Cursor c = mDb.rawQuery(SQL_SELECT_SUBJECTS, null);
        if(c.moveToFirst()) {
            while(!c.isAfterLast()) {
                // Get the Subject name and id
                String subjectTitle = c.getString(PROJECTION_TITLE);
                long subjectId = c.getLong(PROJECTION_ID);
                // Add the title to our list
                list.add(new LetterLink(subjectTitle, subjectTitle, subjectId));
                // Parse the synonyms, if any exist
                JsonParser jsonParser = new JsonParser();
                String synonymsString = c.getString(PROJECTION_SYNONYMS);
                if(synonymsString != null) {
                    // The synonyms column must hold a JSON array of strings; each element becomes
                    // its own entry linked to the same subject.
                    JsonArray json = (JsonArray)jsonParser.parse(c.getString(PROJECTION_SYNONYMS));
                    for(JsonElement synonym : json) {
                        list.add(new LetterLink(subjectTitle, synonym.getAsString(), subjectId));
                    }
                }
                c.moveToNext();
            }
        }
        c.close();
        // Sorting happens after all rows are read, so the order of the database rows does not
        // matter.
        Collections.sort(list);
        return list;
    }
}
