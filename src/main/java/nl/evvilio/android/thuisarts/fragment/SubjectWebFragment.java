package nl.evvilio.android.thuisarts.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.IOException;

import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.ThuisartsApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for webcontent containing on subject object from remote_objects database that
 * is of type 'onderwerp'.
 * <p/>
 * The fragment is supposed to be loaded in the activity by means of {@link
 * SubjectWebFragment#newInstance(Long)}.
 */
public class SubjectWebFragment extends SharingAndFavoritesWebFragment
{

    /**
     * Filename of the html template used to display text fields from a subject
     */
    public static final String FILENAME_SUBJECT_HTML = "subject.html";

    /**
     * Local (within the owner activity) unique identifier of the subject object that the
     * contents of this {@link nl.evvilio.android.thuisarts.fragment.SubjectWebFragment} refers to.
     */
    private Long mSubjectId;

    private SyncDatabaseHelper syncDbHelper;

    /**
     * Raw column values read in onCreate. Synonyms and links hold JSON arrays. All of them stay
     * null when no row is found.
     */
    private String linksString;
    private String synonymsString;
    private String subjectIntro;
    private String subjectTitle;
    private String subjectNid;
    private String subjectSlug;



    /**
     * Bundle key used for storing and retrieving the value of {@link #mSubjectId} from a
     * collection ({@link Bundle} in particular).
     *
     * @see #onSaveInstanceState(android.os.Bundle)
     */
    public static final String BUNDLE_KEY_SUBJECT_ID = "subject_id";


    /**
     * @param subjectId The local unique identifier of the subject object this fragment shall
     *                    display
     * @return an instance of {@link SubjectWebFragment}. The
     * reference refers to the subject of type 'onderwerp' with the id provided as argument.
     */
    public static SubjectWebFragment newInstance(Long subjectId)
    {
        SubjectWebFragment f = new SubjectWebFragment();
        Bundle args = new Bundle();
        // putLong unboxes subjectId, so a null argument throws NullPointerException here.
        args.putLong(BUNDLE_KEY_SUBJECT_ID, subjectId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        if (savedInstanceState != null &&
                savedInstanceState.containsKey(BUNDLE_KEY_SUBJECT_ID))
        {
            mSubjectId = savedInstanceState.getLong(BUNDLE_KEY_SUBJECT_ID);
        }

        // Checked after the saved state, so when both bundles carry the id the argument value
        // wins.
        if (getArguments() != null &&
                getArguments().containsKey(BUNDLE_KEY_SUBJECT_ID))
        {
            mSubjectId = getArguments()
                    .getLong(BUNDLE_KEY_SUBJECT_ID);
        }

        // Neither bundle held the id, and nothing can be shown without it.
        if (mSubjectId == null)
        {
            throw new IllegalStateException("Bundle did not contain a key with " +
                    "key 'subject_id'.");
        }

        // Set before the lookup, so it holds the id even when no row is found.
        mLastSubjectId = mSubjectId;

        //get a reference to the database helper
        syncDbHelper =
                SyncDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // request the remote object of type 'onderwerp' with local id 'mSubjectId'.
        Cursor subject = syncDbHelper
                .getServerObjectById(mSubjectId, "onderwerp");

        // however: the resulting cursor may contain no subject at all. This
        // should never happen! Getting out of sync perhaps?
        if (subject.moveToFirst())
        {
            // Only set when a row exists; with no row every field below stays null.
            subjectTitle = subject.getString(subject
                                                     .getColumnIndex("titel"));
            synonymsString = subject.getString(subject
                                                       .getColumnIndex("synoniemen"));
            subjectIntro = subject.getString(subject
                                                     .getColumnIndex("intro"));
            linksString = subject.getString(subject
                                                    .getColumnIndex("links"));
            subjectNid = subject.getString(subject.getColumnIndex("nid"));
            subjectSlug = subject.getString(subject.getColumnIndex("slug"));

        }

        //we no longer need the retrieved data in the cursor, so close it.
        subject.close();


        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // mSubjectId is non-null once onCreate has completed, so unboxing it here does not throw.
        outState.putLong(BUNDLE_KEY_SUBJECT_ID, mSubjectId);
    }


    @Override
    public void createHtml()
    {
        super.createHtml();

        String html;
        try
        {
            StringBuilder synonymsHtml = new StringBuilder();
            // A null or empty column adds no synonyms block. Example: '["x","y"]' gives "x, y"
            // after the "Synoniemen" label.
            if ((synonymsString != null) && (!synonymsString.isEmpty()))
            {
                JSONArray synonymsArray = new JSONArray(synonymsString);
                //put the synonyms in their own div
                synonymsHtml.append ("<div class='gray_label'>Synoniemen</div>");
                synonymsHtml.append("<div class='synoniemen labeled_field'>");
                for (int i = 0; i < synonymsArray.length(); i++)
                {
                    //create an in-web list of synonyms, they need not be line-terminated
                    String synonymTitle = synonymsArray.getString(i);
                    synonymsHtml.append(synonymTitle);
                    if (i < synonymsArray.length() - 1)
                    {
                        synonymsHtml.append(", ");
                    }
                }
                synonymsHtml.append("</div>");
                synonymsHtml.append("<div class='after_meta'></div>");
                // An empty array drops the whole block, label included.
                if (synonymsArray.length() == 0)
                {
                    synonymsHtml = new StringBuilder();
                }
            }

                // Only the first link gets the extra "first" class. The variable is reset at the
                // situations loop so the first situation gets it too.
                String first = "first";
                 StringBuilder linksHtml = new StringBuilder();
            if ((linksString != null) && (!linksString.isEmpty()))
            {
                JSONArray linksArray = new JSONArray(linksString);

                linksHtml.append("<div class='external_links'>");
                linksHtml.append("<h3>Links</h3>");

                for (int j = 0; j < linksArray.length(); j++)
                {
                    JSONObject link = linksArray.getJSONObject(j);
                    String linkTitle = link.getString("title");
                    String linkUrl = link.getString("url");

                    String anchor = "<a href='"+linkUrl + "'><div class='link " + first + "'>" + linkTitle + "</div></a>";


                    linksHtml.append(anchor);

                    if (first.length() > 0)
                    {
                        first = "";
                    }
                }
                linksHtml.append("</div>");

                // An empty array drops the block, heading included.
                if (linksArray.length() == 0)
                {
                    linksHtml = new StringBuilder();
                }

            }


            //Fetch the situations of this subject
            Cursor situations = syncDbHelper.getSituationsForSubject(mSubjectId);
            StringBuilder situationsHtml = new StringBuilder();
            situationsHtml.append("<div>");
            situationsHtml.append("<h3>Wat is uw situatie?</h3>");
            if (situations.getCount() > 0)
            {
                situations.moveToFirst();
                first = "first";
                while (!situations.isAfterLast())
                {
                    Long situationId = situations.getLong(situations.getColumnIndex("_id"));
                    String situationTitle = situations.getString(situations.getColumnIndex("titel"));

                    // Example: situation id 5 links to 'sit:5'.
                    String anchor = "<a href='sit:"+ String.valueOf(situationId)+"'><div class='link " + first + "'>" + situationTitle + "</div></a>";

                    situationsHtml.append(anchor);
                    if (first.length() > 0)
                    {
                        first = "";
                    }
                    situations.moveToNext();
                }
            }

            situations.close();

            // With no situations the heading is dropped, but the getReadSpeakerButtonHTML() markup
            // below is still appended.
            if (situations.getCount() == 0)
            {
                situationsHtml = new StringBuilder();
            }

            situationsHtml.append(getReadSpeakerButtonHTML());


            html = readLocalHtml(FILENAME_SUBJECT_HTML);

            html = html.replace("##TITLE##", subjectTitle == null ? "" : subjectTitle);
            html = html.replace("##SYNONYMS##",synonymsHtml.toString());
            html = html.replace("##INTRO##", subjectIntro == null ? "" : subjectIntro);
            html = html.replace("##SITUATIONS##", situationsHtml.toString());
            html = html.replace("##LINKS##", linksHtml.toString());

        } catch (IOException e)
        {
            // Asset failures and malformed JSON are rethrown as unchecked exceptions, so
            // onHtmlCreated is not reached.
            Log.e(getClass().toString(),"Cannot open asset with tag '"+FILENAME_SUBJECT_HTML+"'.");
            throw new IllegalArgumentException("Cannot open asset with filename '" +
                    FILENAME_SUBJECT_HTML + "'.");
        } catch (JSONException e)
        {
            Log.e(getClass().toString(),"Cannot parse JSON of subject "+mSubjectId);
            throw new JsonParseException("Cannot parse JSON of subject "+mSubjectId);
        }

        onHtmlCreated(html);

    }


    /**
     * {@inheritDoc}
     * In case of a {@link SubjectWebFragment} we always return the
     * value {@link MainActivity#FRAGMENT_TAG_SUBJECT_WEBVIEW}.
     *
     * @see MainActivity#FRAGMENT_TAG_SUBJECT_WEBVIEW
     */
    @Override
    protected String getFragmentTag()
    {
        return MainActivity.FRAGMENT_TAG_SUBJECT_WEBVIEW;
    }


    @Override
    protected String getAnalyticsCategory() {
        return ThuisartsApplication.ANALYTICS_CATEGORY_SUBJECT;
    }

    @Override
    protected String getAnalyticsLabel() {
        return subjectTitle + " (nid " + subjectNid + ")";
    }

    @Override
    protected String getShareMessageWebUrl() {
        return "http://www.health-info.example/"+subjectSlug;
    }

    @Override
    protected String getShareMessageTitle() {
        return subjectTitle + " | health-info.example";
    }

    @Override
    protected String getShareMessageCustomUrl() {
        return "thuisarts://o"+mSubjectId;
    }

}
