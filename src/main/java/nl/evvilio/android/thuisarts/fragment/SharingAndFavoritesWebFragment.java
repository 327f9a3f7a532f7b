package nl.evvilio.android.thuisarts.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.List;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.ThuisartsApplication;
import nl.evvilio.android.thuisarts.util.ShareMessageFactory;

/**
 * extends the WebViewBaseFragment by adding sharing and favoriting functionality.
 * Adds sharing capabilities and the favorite menu to the options menu.
 * Subclasses of this class will have to implement some abstract methods that are used
 * for getting the -title, weburl, category- for the share message.
 */
public abstract class SharingAndFavoritesWebFragment extends WebViewBaseFragment {

    /**
     * Stays null until onCreateOptionsMenu has run.
     */
    private Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, so that the favorite menu and the share
        // item appear.
        this.setHasOptionsMenu(true);

        //avoid logging when the app is recreated
        if (savedInstanceState == null)
            AppLogic.sendAnalyticsEvent(getActivity().getApplication(), getAnalyticsCategory(), ThuisartsApplication.ANALYTICS_ACTION_WATCHED, getAnalyticsLabel());

        super.onCreate(savedInstanceState);
    }
    /**
     * Implement actions for item clicks on the overflow menu. Handles logic for sharing the page.
     * @param item the menu item that is clicked
     * @return true if handled, otherwise false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /*
            When making changes, mind that:

            1) we set the share property "text/plain" for all items except
            Google Mail, and other mail apps. For these we will set the property
            "text/html".

            2) In variable names and method names, "url" is set if we want click able links.
            */

            case R.id.action_share:

                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                //the intent that the different apps will match
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Only apps that accept plain text are offered. Each one gets its own tailored
                // intent below.
                shareIntent.setType("text/plain");

                List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo resolveInfo : resInfo) {
                        Intent targetedShareIntent;
                        // Matching uses the activity class name. Branches are checked in order,
                        // the first match wins, and the last branch is the fallback.
                        if (resolveInfo.activityInfo.name.contains("facebook") ||
                                resolveInfo.activityInfo.name.contains("com.twitter.android")) {
                            //facebook/twitter: web url only, no title
                            targetedShareIntent = getShareIntent(resolveInfo, null, getShareMessageWebUrl(), "text/plain");
                        } else if (resolveInfo.activityInfo.name.contains("com.google.android.apps.plus")) {
                            // This branch gets an intent built by PlusShare that carries only the
                            // web url.
                            targetedShareIntent = new PlusShare.Builder(getActivity())
                                    .setType("text/plain")
                                    .setContentUrl(Uri.parse(getShareMessageWebUrl()))
                                    .getIntent();
                        } else if (resolveInfo.activityInfo.name.contains("whatsapp")) {
                            targetedShareIntent = getShareIntent(resolveInfo, null, getShareMessageShort(), "text/plain");
                        } else if (resolveInfo.activityInfo.name.contains("com.android.mms.ui") ||
                                resolveInfo.activityInfo.name.contains("com.google.android.apps.babel")) {
                            //sms and hangouts get the short text
                            targetedShareIntent = getShareIntent(resolveInfo, null, getShareMessageShort(), "text/plain");
                        } else if (resolveInfo.activityInfo.name.contains("com.android.email.activity")
                                || resolveInfo.activityInfo.name.contains("com.google.android.gm")) {
                            //mail
                            targetedShareIntent = getShareIntent(resolveInfo, getShareMessageTitle(), getShareMessageLong(), "text/html");
                        } else {
                            //clipboard etc..
                            targetedShareIntent = getShareIntent(resolveInfo, getShareMessageTitle(), getShareMessageWebUrl(), "text/plain");
                        }
                        //restrict the intent to the package of the resolved app
                        targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                    //calls the dialog
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Select app to share");
                    //adds all the other intents, except the one that was removed
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    // The last intent became the chooser's main target and the rest are initial
                    // extras, so every app is listed once. With a single app the extras array is
                    // empty.
                    startActivity(chooserIntent);
                }
                // Returns true even when no app matched and nothing was started.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorite, menu);
        mMenu = menu;
    }

    /**
     * Creates and returns a share intent from its ResolveInfo for the sharing action
     * @param appInfo the app that receives the share intent
     * @param messageTitle title for the sharedItem, only shows in apps that support it like emails
     * @param messageBody body for the shared item, can be text only
     * @param messageType Type for the messageShare, f.e. "text/plain", or "text/html"
     * @return Intent
     */
    private Intent getShareIntent(ResolveInfo appInfo, String messageTitle, String messageBody, String messageType) {

        Intent newShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        newShareIntent.setType(messageType);

        ActivityInfo activity = appInfo.activityInfo;
        // Package plus component target exactly the resolved activity, so the chooser entry opens
        // that app directly.
        ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
        newShareIntent.setPackage(activity.applicationInfo.packageName);
        newShareIntent.setComponent(componentName);

        // A null title adds no subject, and a null body adds no text at all.
        if (messageTitle != null)
            newShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageTitle);
        if (messageBody != null) {
            if (messageType.equals("text/html")) {
                //formats the message to a Spannable html-instance
                Spanned body;
                // On N and later the flagged variant is used, because the one-argument form is
                // deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    body = Html.fromHtml(messageBody, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    body = Html.fromHtml(messageBody);
                }
                // A Spanned is put as EXTRA_TEXT, so mail apps receive formatted text rather than
                // raw tags.
                newShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            } else {
                newShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
            }
        }

        return newShareIntent;
    }

    /**
     * Returns the options menu created by this fragment.
     * @return the menu, or null before it has been created
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Method which needs to be implemented by the subclasses. It expects return of
     * a 'title' which can be used as the title or teaser for the share message.
     */
    protected abstract String getShareMessageTitle();

    /**
     * Method which needs to be implemented by the subclasses. It expects return of
     * a web-url for the item to share.
     */
    protected abstract String getShareMessageWebUrl();

    /**
     * Method which needs to be implemented by the subclasses. It expects return of
     * a custom url-scheme url for the item to share.
     */
    protected abstract String getShareMessageCustomUrl();

    /**
     * Method which needs to be implemented by the subclasses. It expects return of
     * an analytics category for this page.
     */
    protected abstract String getAnalyticsCategory();

    /**
     * Method which needs to be implemented by the subclasses. It expects return of
     * an analytics label for this page.
     */
    protected abstract String getAnalyticsLabel();

    /**
     * Gets a short message for using in sharing apps, built from the title,
     * the custom url and the web url.
     */
    protected String getShareMessageShort() {
        // Used for the messaging targets matched in onOptionsItemSelected.
        return ShareMessageFactory.getMessageShort(getShareMessageTitle(),
                getShareMessageCustomUrl(), getShareMessageWebUrl());
    }

    /**
     * Return a message which can be used without formatting issues in html-mail.
     */
    protected String getShareMessageLong() {
        // Argument order matters: title, custom url, the two fixed store links, then the web url.
        return ShareMessageFactory.getMessageLong(getShareMessageTitle(),
                getShareMessageCustomUrl(),
                "https://itunes.apple.com/nl/app/example-app/id000000000",
                "http://play.google.com/store/apps/details?id=com.example.app",
                getShareMessageWebUrl());
    }
}
