package nl.evvilio.android.thuisarts.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.database.TextboxesDatabaseHelper;
import nl.evvilio.android.thuisarts.favorites.FavoritesAndRecentsManager;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.ThuisartsApplication;
import nl.evvilio.android.thuisarts.views.ObservableWebView;
import nl.evvilio.android.thuisarts.views.OnScrollListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment used for webcontent containing on situation object from remote_objects database that
 * is of type 'situatie'.
 * <p/>
 * The fragment is supposed to be loaded in the activity by means of {@link
 * nl.evvilio.android.thuisarts.fragment.SituationWebFragment#newInstance(Long)}.
 */
public class SituationWebFragment extends SharingAndFavoritesWebFragment implements
        TextboxesDatabaseHelper.OnTextFieldFetchedListener, AdapterView.OnItemSelectedListener,
        OnScrollListener
{

    /**
     * Filename of the html template used to display text fields from a situation
     */
    public static final String FILENAME_SITUATION_HTML = "situation.html";

    /**
     * Local (within the owner activity) unique identifier of the situation object that the
     * contents of this {@link nl.evvilio.android.thuisarts.fragment.SituationWebFragment} refers to.
     */
    private Long mSituationId;

    /**
     * The situation's title
     */
    private String mSituationTitle;

    /**
     * The nid of the situation
     */
    private String mSituationNid;

    /**
     * The situation's slug
     */
    private String mSituationSlug;

    /**
     * Variable that holds the synonyms of the related situation
     */
    private StringBuilder mSynonymsString = new StringBuilder();

    /**
     * The slug of the related subject
     */
    private String mSubjectSlug;

    /**
     * Bundle key used for storing and retrieving the value of {@link #mSituationId} from a
     * collection ({@link Bundle} in particular).
     *
     * @see #onSaveInstanceState(android.os.Bundle)
     */
    public static final String BUNDLE_KEY_SITUATION_ID = "situation_id";

    /**
     * List of "categories" of textfields that can be selected
     */
    private ArrayAdapter<MenuElement> categories;

    /**
     * Used for detecting whether the spinner has caused the scroll, otherwise the spinner shall set back to 0
     */
    private boolean mSpinnerCausedScroll;

    /**
     * Spinner to be able to switch from one textfield to the other
     */
    private Spinner mSpinner;

    /**
     * Menu item that offers an action for adding the situation to a favorite list
     */
    private MenuItem addToFavoritesMenuItem;

    /**
     * Menu item that offers an action for removing the situation from the favorites list
     */
    private MenuItem removeFromFavoritesMenuItem;

    /**
     * Opened in onCreate. It backs the recents entry, the favorite state and the favorite toggles.
     * The locals named dbHelper in createHtml and textfieldsFetched are TextboxesDatabaseHelper
     * instances that shadow this field.
     */
    private FavoritesAndRecentsManager dbHelper;

    /**
     * @param situationId The local unique identifier of the situation object this fragment shall
     *                    display
     * @return an instance of {@link nl.evvilio.android.thuisarts.fragment.SituationWebFragment}. The
     * reference refers to the situation of type 'situatie' with the id provided as argument.
     */
    public static SituationWebFragment newInstance(Long situationId)
    {
        // putLong unboxes situationId, so a null argument throws NullPointerException here.
        SituationWebFragment f = new SituationWebFragment();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_SITUATION_ID, situationId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        if (savedInstanceState != null &&
                savedInstanceState.containsKey(BUNDLE_KEY_SITUATION_ID))
        {
            mSituationId = savedInstanceState.getLong(BUNDLE_KEY_SITUATION_ID);
        }

        // Checked after the saved state, so when both bundles carry the id the argument value
        // wins.
        if (getArguments() != null &&
                getArguments().containsKey(BUNDLE_KEY_SITUATION_ID))
        {
            mSituationId = getArguments()
                    .getLong(BUNDLE_KEY_SITUATION_ID);
        }

        // Neither bundle held the id, and nothing can be shown without it.
        if (mSituationId == null)
        {
            throw new IllegalStateException("Bundle did not contain a key with " +
                    "key 'situation_id'.");
        }

        //get a reference to the database helper
        SyncDatabaseHelper syncDbHelper =
                SyncDatabaseHelper.getInstance(getActivity().getApplicationContext());

        // request the remote object of type 'situatie' with local id 'mSituationId'.
        Cursor situation = syncDbHelper
                .getServerObjectById(mSituationId, "situatie");

        // however: the resulting cursor may contain no situation at all. This
        // should never happen! Getting out of sync perhaps?
        mSituationTitle = situation.getString(situation
                .getColumnIndex("titel"));
        mSituationNid = situation.getString(situation
                .getColumnIndex("nid"));
        mSituationSlug = situation.getString(situation
                .getColumnIndex("slug"));

        //we no longer need the retrieved data in the cursor, so close it.
        situation.close();
        //Keep track of this article in our recent list
        dbHelper = new FavoritesAndRecentsManager(getActivity().getApplicationContext());
        // Runs on every onCreate, so re-creating the fragment from saved state records the visit
        // again.
        dbHelper.addRecent(mSituationId);

        super.onCreate(savedInstanceState);
    }

    /**
     * @return a View that can be used in the layout of an activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The action bar custom view holds the section spinner. It is shown here and hidden in
        // onPause. The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowCustomEnabled(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // In this class the custom view is switched on again only in onCreateView and
        // addSpinnerActionView.
        if (actionBar != null) actionBar.setDisplayShowCustomEnabled(false);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu must already contain both favorite items, because findItem returns null for a
        // missing id.
        super.onCreateOptionsMenu(menu, inflater);

        //state of whether this situation is one of the user's favorites
        boolean isFavorite = dbHelper.isFavorite(mSituationId);

        //add the option to add to favorites
        addToFavoritesMenuItem = menu.findItem(R.id.action_add_to_favorites);
        removeFromFavoritesMenuItem = menu.findItem(R.id.action_remove_from_favorites);

        //only show the add remove favorite option
        if (isFavorite)
        {
            addToFavoritesMenuItem.setVisible(false);
            removeFromFavoritesMenuItem.setVisible(true);
        } else
        {
            addToFavoritesMenuItem.setVisible(true);
            removeFromFavoritesMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both favorite items count as handled and return true even when the database call fails.
        // Only other items reach the base class.
        boolean handled = true;
        int success;
        switch (item.getItemId())
        {
            case R.id.action_add_to_favorites:
                // Only adding a favorite is reported to analytics, not removing one.
                success = dbHelper.addFavorite(mSituationId);
                // A result of -1 counts as failure and leaves the menu unchanged.
                if (success > -1)
                {
                    addToFavoritesMenuItem.setVisible(false);
                    removeFromFavoritesMenuItem.setVisible(true);
                    // Causes onCreateOptionsMenu to run again, which re-reads the favorite state
                    // from the database.
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                    //Send analytics event
                    AppLogic.sendAnalyticsEvent(getActivity().getApplication(), getAnalyticsCategory(), ThuisartsApplication.ANALYTICS_ACTION_FAVORITE, getAnalyticsLabel());
                }
                break;
            case R.id.action_remove_from_favorites:
                success = dbHelper.removeFavorite(mSituationId);
                if (success > -1)
                {
                    addToFavoritesMenuItem.setVisible(true);
                    removeFromFavoritesMenuItem.setVisible(false);
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // mSituationId is non-null once onCreate has completed, so unboxing it here does not
        // throw.
        outState.putLong(BUNDLE_KEY_SITUATION_ID, mSituationId);
    }

    /**
     * Function to render the html containing the textfields of this situation.
     * This function reads a html file that is hosted in the 'assets' folder of the application
     * and fills in the text fields of the situation.
     * <p/>
     * This method shall be called to render the html that contains the situation's textfields
     * <strong>after</strong> this fragment instance is attached to an activity!
     *
     * @see #textfieldsFetched(nl.evvilio.android.thuisarts.database.TextboxesDatabaseHelper.FetchTextBlockResult)
     */
    @Override
    protected void createHtml()
    {
        super.createHtml();

        //fetch the textfield items
        TextboxesDatabaseHelper dbHelper =
                new TextboxesDatabaseHelper(getActivity().getApplicationContext());
        //mark that the text fields are being fetched
        setFetching(true);
        // The result is delivered to textfieldsFetched, which clears the fetching flag.
        // networkStateChanged checks that flag, so a network change while waiting does not start a
        // second fetch.
        dbHelper.getOrRemoteFetchTekstblokken(mSituationId, this);
    }

    @Override
    public void textfieldsFetched(TextboxesDatabaseHelper.FetchTextBlockResult result)
    {
        // Cleared before the attachment check, so a result that arrives after detaching still ends
        // the fetching state.
        setFetching(false);
        // The result may arrive when the fragment is no longer attached. Everything below needs
        // the activity, so the result is dropped in that case.
        if (isAdded() && !isDetached() && getActivity() != null)
        {
            ((ObservableWebView) getWebView()).addOnScrollListener(this);
            //pass result to function to be able to react to the result
            if (!respondToError(result))
            {
                // Stays empty if an exception is thrown before the template is read.
                String html = "";
                categories = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1);
                // Placeholder at position 0 with nid 0. onItemSelected skips nids of 0 or less,
                // and onScroll resets the spinner to this entry.
                categories.add(new MenuElement("Kies...", 0));
                try
                {
                    TextboxesDatabaseHelper dbHelper =
                            new TextboxesDatabaseHelper(getActivity().getApplicationContext());
                    Cursor textFields = result.cursor;
                    StringBuilder textFieldHtml = new StringBuilder();
                    textFieldHtml.append("<div>");
                    textFieldHtml.append(getReadSpeakerButtonHTML());

                    if (textFields != null)
                    {
                        if (textFields.getCount() > 0)
                        {
                            while (!textFields.isAfterLast())
                            {
                                String textfieldId = textFields
                                        .getString(textFields.getColumnIndex
                                                ("nid"));
                                String textfieldTitle = textFields
                                        .getString(textFields.getColumnIndex
                                                ("titel"));
                                String textfieldText = textFields
                                        .getString(textFields.getColumnIndex
                                                ("tekst"));

                                // onItemSelected passes the 'tb:' + nid id to scrollToElement, so
                                // both must use the same prefix and the same nid column. Example:
                                // nid 17 gives id 'tb:17'.
                                textFieldHtml.append("<h2 id='tb:").append(textfieldId).append("'>").append(textfieldTitle).append("</h2>");
                                textFieldHtml.append("<div>").append(textfieldText).append("</div>");

                                // Same "nid" column as textfieldId, read as a long for the spinner
                                // entry.
                                Long nid = textFields
                                        .getLong(textFields
                                                .getColumnIndex("nid"));

                                categories.add(new MenuElement(selectCategoryFromCursor(textFields), nid));

                                textFields.moveToNext();
                            }
                        }
                        // With a null or empty cursor the block holds only the
                        // getReadSpeakerButtonHTML() markup, and the spinner holds only "Kies...".
                        textFields.close();
                    }

                    textFieldHtml.append("</div>");

                    //fetch the related subject; the synonyms line is built anew for each page
                    mSynonymsString.setLength(0);
                    Cursor mainSubject =
                            dbHelper.getMainSubjectForSituation(mSituationId);
                    StringBuilder subjectHtml = new StringBuilder();
                    if (mainSubject != null)
                    {
                        if (mainSubject.getCount() > 0)
                        {
                            // Several related subjects are joined with ", ". A cursor with no rows
                            // yields "&nbsp;", and a null cursor yields an empty string.
                            while (!mainSubject.isAfterLast())
                            {
                                String subjectId = mainSubject
                                        .getString(mainSubject.getColumnIndex("_id"));
                                String subjectTitle = mainSubject
                                        .getString(mainSubject.getColumnIndex("titel"));
                                String synonymString = mainSubject
                                        .getString(mainSubject.getColumnIndex("synoniemen"));

                                //TODO: Code duplicated in SubjectWebFragment -- possibly shift this into utility functions?
                                if (synonymString != null)
                                {
                                    // Example: '["a","b","c"]' appends "a, b, c".
                                    JSONArray synonymsJson = new JSONArray(synonymString);
                                    for (int i = 0; i < synonymsJson.length(); i++)
                                    {
                                        //create an in-text list of synonyms, they need not be
                                        //line-terminated, except if we reach the end of the list
                                        mSynonymsString.append(synonymsJson.getString(i));
                                        if (i < synonymsJson.length() - 1)
                                        {
                                            mSynonymsString.append(", ");
                                        }
                                    }
                                }

                                // With several subject rows, the slug of the last row is kept.
                                // getShareMessageWebUrl uses it.
                                mSubjectSlug =
                                        mainSubject.getString(mainSubject.getColumnIndex("slug"));


                                subjectHtml.append("<a href='ond:").append(subjectId).append("'>").append(subjectTitle).append("</a>");

                                if (!mainSubject.isLast())
                                {
                                    subjectHtml.append(", ");
                                }

                                mainSubject.moveToNext();
                            }
                        } else
                        {
                            subjectHtml.append("&nbsp;");
                        }
                        mainSubject.close();
                    }

                    // Eased scroll: every 30 ms each step moves 20% of the remaining distance, and
                    // it jumps to the target once a step would be under 2 px. Example from 0 to
                    // 1000: 200, 360, 488, and so on. It stops if the page is more than 10 px from
                    // where the previous step left it, so a manual scroll interrupts it.
                    String scrollJavaScript = "function myscroll(pos, prevY) { if ( prevY && Math" +
                            ".abs(window.scrollY - prevY) > 10 ) return; var y = window.scrollY; " +
                            "delta = (pos - y) * 0.2; if (Math.abs(delta) < 2) { window.scrollTo(0, pos); " +
                            "return; }; y = Math.floor(y + delta);  window.scrollTo(0,y); " +
                            "setTimeout(myscroll, 30, pos, y); }";
                    html = readLocalHtml(FILENAME_SITUATION_HTML);
                    // String.replace swaps every occurrence of the placeholder.
                    html = html.replace("##TITLE##", mSituationTitle);
                    html = html.replace("##SYNONYMS##", mSynonymsString.toString());
                    html = html.replace("##ONDERWERPLINK##", subjectHtml.toString());
                    html = html.replace("##TEKSTBLOKKEN##", textFieldHtml.toString());

                    html = html.replace("##JAVASCRIPT##", scrollJavaScript);

                } catch (Exception e)
                {
                    // A failure shows the error message instead of a blank page, with no spinner.
                    e.printStackTrace();
                    result.error = e;
                    respondToError(result);
                    return;
                }
                addSpinnerActionView(categories);
                onHtmlCreated(html);
            }
        }
    }

    private String selectCategoryFromCursor(Cursor cursor)
    {
        String categoryName = "";
        try
        {
            categoryName = cursor.getString(cursor.getColumnIndex("menu"));
            JSONArray categoriesJSON = new JSONArray(cursor.getString(cursor.getColumnIndex("categorie")));
            // The "menu" column wins. The first entry of the "categorie" JSON array is used only
            // when menu is null, empty or the literal text "null".
            if ((categoryName == null) || (categoryName.equals("")) || (categoryName.equals("null")))
            {
                categoryName = categoriesJSON.getString(0);
            }
        } catch (JSONException e)
        {
            // On a JSON error the value read from "menu" is returned unchanged, even if it is null
            // or "null".
            e.printStackTrace();
        }
        return categoryName;
    }

    /**
     * This function create the spinner view to show the textfield categories of this situation
     */
    private void addSpinnerActionView(ArrayAdapter<MenuElement> categories)
    {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            // Themed context so the inflated spinner matches the action bar's theme.
            Context context = actionBar.getThemedContext();
            categories.setDropDownViewResource(android.R.layout.simple_list_item_1);

            // Inflated without a parent; setCustomView supplies the layout params and places the
            // spinner at the end of the bar.
            @SuppressLint("InflateParams") View spinnerContainer = View.inflate(
                    context, R.layout.actionview_spinner, null);
            mSpinner = (Spinner) spinnerContainer.findViewById(R.id.spinner);
            mSpinner.setAdapter(categories);
            mSpinner.setOnItemSelectedListener(this);
            //choose 'custom view' as the actionbar display child now
            actionBar.setCustomView(spinnerContainer, new ActionBar.LayoutParams(
                    Gravity.END));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id)
    {

        MenuElement item = categories.getItem(position);

        if (item != null)
        {
            long nid = item.getNid();

            // Set before the script runs, so onScroll does not treat the scroll it causes as a
            // manual one and reset the spinner.
            mSpinnerCausedScroll = true;

            if (nid > 0)
            {
                String js = "javascript:scrollToElement('tb:"+String.valueOf(nid)+"')";
                getWebView().loadUrl(js);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Do nothing.
    }

    /**
     * A scroll that the spinner did not start puts the spinner back on "Kies...". The flag is
     * cleared only when scrollState is SCROLL_STATE_SCROLL_ENDED, so one spinner choice can cover
     * several onScroll calls until then.
     */
    @Override
    public void onScroll(View view, int scrollState)
    {

        //if the spinner did not cause the scroll, we need to set its position back to 0 (category: choose ...)
        //a page that failed to build has no spinner
        if (mSpinner != null && !mSpinnerCausedScroll && (mSpinner.getSelectedItemPosition() != 0))
        {
            //display the spinner with 0 as its active item
            mSpinner.setSelection(0);
        }
        //Next time, after scrolling, whether this was caused by the spinner or not will be based
        //on this variable
        if ((scrollState == OnScrollListener.SCROLL_STATE_SCROLL_ENDED) && (mSpinnerCausedScroll))
        {
            mSpinnerCausedScroll = false;
        }
    }

    /**
     * {@inheritDoc}
     * In case of a {@link nl.evvilio.android.thuisarts.fragment.SituationWebFragment} we always
     * return the value {@link MainActivity#FRAGMENT_TAG_SITUATION_WEBVIEW}.
     *
     * @see MainActivity#FRAGMENT_TAG_SITUATION_WEBVIEW
     */
    @Override
    protected String getFragmentTag()
    {
        return MainActivity.FRAGMENT_TAG_SITUATION_WEBVIEW;
    }

    /**
     *
     * @return "Situatie"
     */
    @Override
    protected String getAnalyticsCategory() {
        return ThuisartsApplication.ANALYTICS_CATEGORY_SITUATION;
    }

    /**
     *
     * @return the title of the situation and its nid, i.e. "title (nid XXXX)"
     */
    @Override
    protected String getAnalyticsLabel() {
        return mSituationTitle + " (nid " + mSituationNid + ")";
    }

    @Override
    protected void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn)
    {
        super.networkStateChanged(wifiIsOn, mobileIsOn);
        // Rebuilds the page only when a connection is up, no fetch is running and no html exists
        // yet.
        if ((wifiIsOn || mobileIsOn) && !isFetching() && !hasHtml())
        {
            createHtml();
        }
    }

    @Override
    protected String getShareMessageWebUrl() {
        return "http://www.health-info.example/"+mSubjectSlug+"/"+mSituationSlug;
    }

    @Override
    protected String getShareMessageTitle() {
        return mSituationTitle + " | health-info.example";
    }

    @Override
    protected String getShareMessageCustomUrl() {
        return "thuisarts://s"+mSituationId;
    }

    /**
     * ArrayAdapter shows each entry's toString as its label; nid 0 marks the placeholder.
     */
    private class MenuElement
    {
        private String mName;
        private long mNid;

        MenuElement(String name, long nid)
        {
            mName = name;
            mNid = nid;
        }

        @Override
        public String toString()
        {
            return mName;
        }

        public long getNid()
        {
            return mNid;
        }
    }
}
