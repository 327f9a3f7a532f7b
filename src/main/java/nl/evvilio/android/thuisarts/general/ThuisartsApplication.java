/*
 * Holds the app's analytics setup: fixed category and action labels for events, one shared tracker
 * per process, and a table that turns fragment class names into screen names. The tracker is built
 * on first request and reused after that. Screen names are found by exact comparison with a fully
 * qualified class name, so any name not listed makes the lookup throw.
 */
package nl.evvilio.android.thuisarts.general;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import nl.evvilio.android.thuisarts.R;

public class ThuisartsApplication extends Application {
	// Defined constants
	
	// Categories
	public static final String ANALYTICS_CATEGORY_SITUATION = "Situatie";
	public static final String ANALYTICS_CATEGORY_SUBJECT = "Onderwerp";
	public static final String ANALYTICS_CATEGORY_VISIT = "Consult";
	public static final String ANALYTICS_CATEGORY_MEDICATION_REMINDER = "Medicatieherinnering";
	public static final String ANALYTICS_CATEGORY_PASSWORD = "Wachtwoord";
	
	// Actions
	public static final String ANALYTICS_ACTION_NEW_VISIT = "Nieuw consult";
	public static final String ANALYTICS_ACTION_NEW_MEDICATION_REMINDER = "Nieuwe medicatieherinnering";
	public static final String ANALYTICS_ACTION_FAVORITE = "Favoriet";
	public static final String ANALYTICS_ACTION_SHARED = "Gedeeld";
	public static final String ANALYTICS_ACTION_WATCHED = "Bekeken";
	public static final String ANALYTICS_ACTION_PASSWORD_STATUS_CHANGED = "Wachtwoord status veranderd";
	
    /**
     * Stays null until the first getDefaultTracker call and then keeps the same instance; only
     * that synchronized method reads or writes it.
     */
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Checking inside the synchronized method means two threads asking at once still load the
        // R.xml.global_tracker configuration only once.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            // IP anonymization is set before the tracker is first handed out, so every caller gets
            // it already configured.
            mTracker.setAnonymizeIp(true);
        }
        return mTracker;
    }
	
	/**
	 * Lookup Analytics screen name to use.
	 * @param name Name to find screen name to use for.
	 * @return Analytics screen name to use for given name.
	 * @throws IllegalArgumentException Screen name is unknown.
	 */
	public static String lookupAnalyticsScreenName(String name) {
        // Each branch that does not throw assigns this, so the value is always set by the time it
        // is returned.
        String screenName;
        // Comparison is against the full package-qualified name; for example the name ending in
        // NavigationFragment gives "Home scherm", but a short class name would not match. A null
        // name throws NullPointerException here.
        if (name.equals("nl.evvilio.android.thuisarts.fragment.BodyNavigationFragment"))screenName = "Anatomie keuze scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.BodySituationsFragment"))screenName = "Anatomie situatie scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.SubjectWebFragment"))screenName = "Onderwerp scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.NavigationFragment"))screenName = "Home scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.SituationWebFragment"))screenName = "Situatie scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.SearchResultFragment"))screenName = "Zoeken op trefwoord scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.AllSubjectsAtoZFragment"))screenName = "A-Z scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.MyDetailsFragment"))screenName = "Mijn gegevens scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.MyGPFragment"))screenName = "Mijn huisarts scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.MedicationRemindersFragment"))screenName = "Medicatieherinneringenoverzicht scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.NewsWebFragment"))screenName = "Nieuws overzicht scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.VisitFragment"))screenName = "Consult scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.InstructionsWebFragment"))screenName = "Uitleg scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.FavoritesFragment"))screenName = "Favorieten scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.NewMedicationReminderFragment"))screenName = "Medicatieherinnering scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.PreviousVisitsFragment"))screenName = "Eerdere consults overzicht scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.RecentlyVisitedFragment"))screenName = "Recent bekeken scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.PreviousVisitFragment"))screenName = "Eerder consult scherm";
        else if (name.equals("nl.evvilio.android.thuisarts.fragment.PasswordFragment"))screenName = "Wachtwoord scherm";
        else {
            // Names that are not listed fail instead of getting a default, so any fragment that is
            // tracked needs its own branch above.
            throw new IllegalArgumentException("Screen name '" + name + "' not known.");
    }
        return screenName;
	}
}
