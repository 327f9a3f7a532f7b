/*
 * Shows either the news list or a single news item as HTML in the base web view. createHtml starts
 * a fetch through TextboxesDatabaseHelper, choosing the list when no item nid is set. The result
 * comes back to newsFetched or newsItemFetched, which fill a local HTML template and hand it to
 * onHtmlCreated, or pass failures to respondToError. The fetching flag is set before a fetch and
 * cleared in the callbacks, which lets networkStateChanged retry only while no fetch is pending.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.os.Bundle;

import nl.evvilio.android.thuisarts.database.TextboxesDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsWebFragment extends WebViewBaseFragment implements TextboxesDatabaseHelper.OnNewsFetchedListener, TextboxesDatabaseHelper.OnNewsItemFetchedListener {

    private static final String BUNDLE_KEY_NEWS_ITEM_NID = "news_item_nid";
    private static final String FILENAME_NEWS_ITEM_HTML = "news_item.html";
    private static final String FILENAME_NEWS_HTML = "news.html";
    /**
     * Null means the news list; otherwise this is the nid of the item to show.
     */
    private Long mNewsItemNid;

    public static NewsWebFragment newInstance(Long newsItemNid) {
        NewsWebFragment f = new NewsWebFragment();
        // A null nid leaves the arguments unset, which selects the list view.
        if (newsItemNid != null) {
            Bundle args = new Bundle();
            args.putLong(BUNDLE_KEY_NEWS_ITEM_NID, newsItemNid);
            f.setArguments(args);
        }
        return f;
    }

    public static NewsWebFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_NEWS_ITEM_NID)){
                mNewsItemNid = savedInstanceState.getLong(BUNDLE_KEY_NEWS_ITEM_NID);
            }

        }
        // Arguments are read after saved state, so they override it.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_NEWS_ITEM_NID)){
                mNewsItemNid = getArguments().getLong(BUNDLE_KEY_NEWS_ITEM_NID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNewsItemNid != null) {
            outState.putLong(BUNDLE_KEY_NEWS_ITEM_NID, mNewsItemNid);
        }
    }

    /**
     * Creates HTML, prepared for the news or news item view.
     */
    @Override
    protected void createHtml() {
        TextboxesDatabaseHelper db = new TextboxesDatabaseHelper(getActivity().getApplicationContext());
        setFetching(true);
        if (mNewsItemNid == null) {
            db.fetchNews(this);
        } else {
            db.fetchNewsItem(mNewsItemNid, this);
        }
    }

    @Override
    public void newsFetched(TextboxesDatabaseHelper.FetchNewsResult fetchNewsResult) {
        setFetching(false);
        // The callback can arrive after the fragment has left its activity; the result is then
        // dropped, with the fetching flag already cleared.
        if (isAdded() && !isDetached()) {
            if (respondToError(fetchNewsResult)) return;

            String basehtml = "";
            try {
                JSONArray m_jNews = fetchNewsResult.jsonArray;
                // Items are placed by their order field, not by their position in the response, so
                // the orders must run from 0 to length-1 without gaps. An order out of range
                // throws, and a gap leaves a null that fails at getString; both end in the catch
                // below.
                JSONObject[] json = new JSONObject[m_jNews.length()];
                for (int i=0; i<m_jNews.length(); i++){
                    JSONObject o = m_jNews.getJSONObject(i);
                    json[o.getInt("order")] = o;
                }
                StringBuilder newsItems = new StringBuilder();
                for (JSONObject newsItem : json){
                    String nid = newsItem.getString("nid");
                    String title = newsItem.getString("title");
                    String teaser = newsItem.getString("teaser");
                    // Both the title and the trailing lees verder link point to nws: followed by
                    // the item's nid.
                    newsItems.append("<a href='nws:")
                            .append(nid).append("'><h2>")
                            .append(title)
                            .append("</h2></a><div class='teaser'>")
                            .append(teaser)
                            .append("</div><a href='nws:")
                            .append(nid)
                            .append("'>lees verder</a>\n");
                }
                basehtml = readLocalHtml(FILENAME_NEWS_HTML);
                // The ##NEWSITEMS## marker in the template is replaced by the generated list.
                basehtml = basehtml.replace("##NEWSITEMS##", newsItems.toString());
            } catch (Exception e) {
                // A failure shows the error message instead of a blank page.
                e.printStackTrace();
                // Storing the exception on the result lets respondToError treat a parsing failure
                // the same way as a fetch error.
                fetchNewsResult.error = e;
                respondToError(fetchNewsResult);
                return;
            }
            onHtmlCreated(basehtml);
        }
    }

    @Override
    public void newsItemFetched(TextboxesDatabaseHelper.FetchNewsItemResult fetchNewsItemResult) {
        setFetching(false);
        if (isAdded() && !isDetached()) {
            if (respondToError(fetchNewsItemResult)) return;

            String basehtml = "";
            try {
                JSONObject m_jNewsItem = fetchNewsItemResult.jsonObject;
                String title = m_jNewsItem.getString("title");
                String body = m_jNewsItem.getString("body");
                basehtml = readLocalHtml(FILENAME_NEWS_ITEM_HTML);
                // The ##TITLE## and ##BODY## markers in the item template receive the fetched
                // values unchanged.
                basehtml = basehtml.replace("##TITLE##", title);
                basehtml = basehtml.replace("##BODY##", body);
            } catch (Exception e) {
                e.printStackTrace();
                fetchNewsItemResult.error = e;
                respondToError(fetchNewsItemResult);
                return;
            }
            onHtmlCreated(basehtml);
        }
    }

    @Override
    protected void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn) {
        // A connection coming up on either network retries the page unless a fetch is still
        // pending.
        if ((wifiIsOn || mobileIsOn) && !isFetching()) {
            createHtml();
        }
    }
    @Override
    protected String getFragmentTag() {
        return MainActivity.FRAGMENT_TAG_NEWS;
    }
}
