package nl.evvilio.android.thuisarts.general;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.Calendar;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.fragment.AllSubjectsAtoZFragment;
import nl.evvilio.android.thuisarts.fragment.BodyNavigationFragment;
import nl.evvilio.android.thuisarts.fragment.BodySituationsFragment;
import nl.evvilio.android.thuisarts.fragment.FavoritesFragment;
import nl.evvilio.android.thuisarts.fragment.FavoritesTabFragment;
import nl.evvilio.android.thuisarts.fragment.InstructionsWebFragment;
import nl.evvilio.android.thuisarts.fragment.MedicationRemindersFragment;
import nl.evvilio.android.thuisarts.fragment.MyDetailsFragment;
import nl.evvilio.android.thuisarts.fragment.MyGPFragment;
import nl.evvilio.android.thuisarts.fragment.NavigationFragment;
import nl.evvilio.android.thuisarts.fragment.NewMedicationReminderFragment;
import nl.evvilio.android.thuisarts.fragment.NewsWebFragment;
import nl.evvilio.android.thuisarts.fragment.PasswordFragment;
import nl.evvilio.android.thuisarts.fragment.PreviousVisitFragment;
import nl.evvilio.android.thuisarts.fragment.PreviousVisitsFragment;
import nl.evvilio.android.thuisarts.fragment.SearchResultFragment;
import nl.evvilio.android.thuisarts.fragment.SituationWebFragment;
import nl.evvilio.android.thuisarts.fragment.SubjectWebFragment;
import nl.evvilio.android.thuisarts.fragment.VisitFragment;
import nl.evvilio.android.thuisarts.util.VisitScheduler;

/**
 * Container activity for all fragments.
 * 
 * Bundle extras for MainActivity:
 * - view_intent_type: type of page to load (subject/situation)
 * - view_intent_record_id: the record id of the page of the given type
 * 
 * Layouts: the fragmentContainer is the container for the fragments on phones,
 * the otherFragmentContainer is a second container which is placed next to
 * the fragmentContainer on tablets. On tablets, fragments go to the
 * otherFragmentContainer, with the exception of the navigation menu, which
 * goes to the fragmentContainer.
 */
public class MainActivity extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener {

    private boolean mIsTablet; // this boolean gets set in onCreate()
    private String mActiveFragment = FRAGMENT_TAG_NAVIGATION;
    private String mActiveTab = "";
    private boolean mIsNestedFragment = false;

    /**
     * Last active timestamp: in milliseconds, the last time the activity was paused. If
     * a password is set up and the user leaves the screen for 2 minutes or more, this forces the
     * splash screen to be opened on resume.
     */
    public static long LAST_REMEMBERED_ACTIVE_TIME = 0;

    public static final int PERMISSIONS_REQUEST_READ_AND_WRITE_CALENDAR = 1;

    // Set when a button in the navigation menu is pressed; a press for the
    // fragment (and tab) that is already shown is then ignored.
    private boolean mNavButtonPressed = false;

    // the activity keeps track of a VisitScheduler that is waiting for a
    // permissions request result.
    public VisitScheduler pendingVisitScheduler;

    /**
     * Fragment tags: a fragment is identified by the canonical name of its class.
     */

    public static final String FRAGMENT_TAG_NAVIGATION = NavigationFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z = AllSubjectsAtoZFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_NEWS = NewsWebFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_VISIT = VisitFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_INSTRUCTIONS = InstructionsWebFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_MY_GP = MyGPFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_MY_DETAILS = MyDetailsFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_PREVIOUS_VISITS = PreviousVisitsFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_PREVIOUS_VISIT = PreviousVisitFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_MEDICATION_REMINDER = NewMedicationReminderFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_MEDICATION_REMINDERS_LIST = MedicationRemindersFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_BODY_PART = BodyNavigationFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_BODY_PART_SITUATION = BodySituationsFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_PASSWORD = PasswordFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_SITUATION_WEBVIEW = SituationWebFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_SUBJECT_WEBVIEW = SubjectWebFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_SEARCH_RESULT = SearchResultFragment.class.getCanonicalName();
    public static final String FRAGMENT_TAG_MY_FAVORITES = FavoritesFragment.class.getCanonicalName();

    /**
     * Bundle keys.
     */

    public static final String BUNDLEKEY_ACTIVE_TAB = "nl.evvilio.thuisarts.general.mainactivity.activetab";
    public static final String BUNDLEKEY_REMINDERID = "nl.evvilio.thuisarts.general.mainactivity.reminderid";
    public static final String BUNDLEKEY_MEDICATION_NAME = "nl.evvilio.thuisarts.general.mainactivity.medname";
    public static final String BUNDLEKEY_MEDICATIONID = "nl.evvilio.thuisarts.general.mainactivity.medicationid";
    public static final String BUNDLEKEY_VISIT_ID = "nl.evvilio.thuisarts.general.mainactivity.visitid";
    public static final String BUNDLEKEY_USER_ID = "nl.evvilio.thuisarts.general.mainactivity.userid";

    /**
     * Enum which holds fragment animation options: currently just useful for animating the direction
     * that the given fragment comes or goes from.
     */
    public enum FragmentAnimation { NONE, SLIDE_IN_LEFT, SLIDE_OUT_LEFT }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("Thuisarts.nl");
        }

        Intent intent = getIntent();
        // An empty type means no specific page was requested, so the default fragments are shown.
        String activityIntentType = "";
        if (intent.hasExtra("view_intent_type")) {
            activityIntentType = intent.getStringExtra("view_intent_type");
        }
        // Falls back to 0 when the intent carries no record id.
        long activityIntentId = intent.getLongExtra("view_intent_record_id", 0);

        // open the database connection for this activity's lifetime.
        DatabaseHelper.getDatabaseWithLease(getApplicationContext());

        // if the app is passworded, keep the window content out of screenshots
        // and the 'recent activities' tray
        if (AppLogic.appIsPassworded(this)) {
            // FLAG_SECURE is set only when the activity is created. Setting a password later does
            // not affect an activity that is already running.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // large screens use landscape orientation, other devices portrait.
        if (AppLogic.hasLargeScreen(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The tablet layout has a visible otherFragmentContainer next to the
        // fragmentContainer.
        mIsTablet = findViewById(R.id.otherFragmentContainer) != null && findViewById(R.id.otherFragmentContainer).getVisibility() != View.GONE;
        String firstFragment = FRAGMENT_TAG_NAVIGATION;
        String secondFragment = FRAGMENT_TAG_BODY_PART;

        if (!mIsTablet) {
            if (activityIntentType.equals("subject")) {
                firstFragment = FRAGMENT_TAG_SUBJECT_WEBVIEW;
            } else if (activityIntentType.equals("situation")) {
                firstFragment = FRAGMENT_TAG_SITUATION_WEBVIEW;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            // phones show either the navigation or the requested page in the fragmentContainer
            if (findViewById(R.id.fragmentContainer) != null) {
                Fragment fragInFirstContainer = getSupportFragmentManager().findFragmentByTag(firstFragment);
                // isInLayout() is true only for fragments inflated from a <fragment> tag in the
                // layout. After recreation the restored fragments and back stack stay as they were.
                if (savedInstanceState == null && (fragInFirstContainer==null || !fragInFirstContainer.isInLayout())) {
                    // An intent type other than "", "subject" or "situation" adds nothing to the
                    // container.
                    if (activityIntentType.isEmpty())
                        tr.replace(R.id.fragmentContainer, createFragment(firstFragment, ""), firstFragment);
                    else if (activityIntentType.equals("subject"))
                        tr.replace(R.id.fragmentContainer, SubjectWebFragment.newInstance(activityIntentId), firstFragment);
                    else if (activityIntentType.equals("situation"))
                        tr.replace(R.id.fragmentContainer, SituationWebFragment.newInstance(activityIntentId), firstFragment);
                }
            }
            tr.commit();
        } else {
            // tablets show the navigation in the fragmentContainer and the body part
            // navigation or the requested page in the otherFragmentContainer
            if (activityIntentType.equals("subject")) {
                secondFragment = FRAGMENT_TAG_SUBJECT_WEBVIEW;
            } else if (activityIntentType.equals("situation")) {
                secondFragment = FRAGMENT_TAG_SITUATION_WEBVIEW;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            if (findViewById(R.id.fragmentContainer) != null) {
                Fragment fragInFirstContainer = getSupportFragmentManager().findFragmentByTag(firstFragment);
                if (savedInstanceState == null && (fragInFirstContainer==null || !fragInFirstContainer.isInLayout())) {
                    tr.replace(R.id.fragmentContainer, createFragment(firstFragment, ""), firstFragment);
                }
            }
            // On tablets, the second container is looked up by the body part tag, whatever
            // secondFragment turned out to be.
            Fragment fragInSecondContainer = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_BODY_PART);
            if (savedInstanceState == null && (fragInSecondContainer==null || !fragInSecondContainer.isInLayout())) {
                if (activityIntentType.isEmpty()) {
                    tr.replace(R.id.otherFragmentContainer, createFragment(secondFragment, ""), secondFragment);
                }
                else if (activityIntentType.equals("subject"))
                    tr.replace(R.id.otherFragmentContainer, SubjectWebFragment.newInstance(activityIntentId), secondFragment);
                else if (activityIntentType.equals("situation"))
                    tr.replace(R.id.otherFragmentContainer, SituationWebFragment.newInstance(activityIntentId), secondFragment);
            }
            tr.commit();
        }
        shouldDisplayUpArrow();
        // The initial transactions are not added to the back stack, so they do not reach this
        // listener. The call just above sets the first up-arrow state.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

    /**
	 * Set up whether the up arrow should be displayed to true or false, based on which fragment
	 * is currently active.
	 */
    private void shouldDisplayUpArrow() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            if (mIsTablet) {
                // on tablets the navigation stays visible, so only the
                // situation/subject pages can go up
                if (mActiveFragment.equals(FRAGMENT_TAG_SUBJECT_WEBVIEW) || mActiveFragment.equals(FRAGMENT_TAG_SITUATION_WEBVIEW)) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            } else {
                // on phones every fragment except the navigation can go up
                if (mActiveFragment.equals(FRAGMENT_TAG_NAVIGATION)) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayUpArrow();
        hideKeyboard();
    }

    private void navigateUp() {
        // Which rule applies depends on mActiveFragment, and that value is only as current as the
        // fragments' last call to setActiveFragment.
        FragmentManager fm = getSupportFragmentManager();
        // top level fragments go back to the start screen
        if (mActiveFragment.equals(FRAGMENT_TAG_VISIT)
                || mActiveFragment.equals(FRAGMENT_TAG_SEARCH_RESULT)
                || mActiveFragment.equals(FRAGMENT_TAG_MY_FAVORITES)
                || mActiveFragment.equals(FRAGMENT_TAG_MY_GP)
                || mActiveFragment.equals(FRAGMENT_TAG_MY_DETAILS)
                || mActiveFragment.equals(FRAGMENT_TAG_PASSWORD)
                || mActiveFragment.equals(FRAGMENT_TAG_PREVIOUS_VISITS)
                || mActiveFragment.equals(FRAGMENT_TAG_MEDICATION_REMINDERS_LIST)
                || mActiveFragment.equals(FRAGMENT_TAG_INSTRUCTIONS)
                ) {
            // A null name with POP_BACK_STACK_INCLUSIVE clears the whole back stack, which returns
            // to the fragments added in onCreate.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (mActiveFragment.equals(FRAGMENT_TAG_MEDICATION_REMINDER)) {
            fm.popBackStackImmediate(FRAGMENT_TAG_MEDICATION_REMINDERS_LIST, 0);
        } else if (mActiveFragment.equals(FRAGMENT_TAG_BODY_PART_SITUATION)) {
            fm.popBackStackImmediate(FRAGMENT_TAG_BODY_PART, 0);
        } else if (mActiveFragment.equals(FRAGMENT_TAG_PREVIOUS_VISIT)) {
            fm.popBackStackImmediate(FRAGMENT_TAG_PREVIOUS_VISITS, 0);
        } else if (mActiveFragment.equals(FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z)) {
            fm.popBackStackImmediate();
        } else if (mActiveFragment.equals(FRAGMENT_TAG_SUBJECT_WEBVIEW) || mActiveFragment.equals(FRAGMENT_TAG_SITUATION_WEBVIEW)) {
            // go back to the most recent of these lists on the back stack
            String [] fragmentsNameArray = {
                FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z,
                FRAGMENT_TAG_BODY_PART,
                FRAGMENT_TAG_SEARCH_RESULT,
                FRAGMENT_TAG_MY_FAVORITES,
                FRAGMENT_TAG_NEWS,
            };
            for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
                String fragName = fm.getBackStackEntryAt(i).getName();
                if (Arrays.asList(fragmentsNameArray).contains(fragName) && fm.popBackStackImmediate(fragName, 0)) {
                    break;
                }
            }
        } else if (mActiveFragment.equals(FRAGMENT_TAG_NEWS)) {
            // When other entries lie below, the app pops back to the news list entry and keeps it.
            // When it is the only entry, that entry is removed as well, which returns to the start
            // screen.
            if (fm.getBackStackEntryCount()>1) {
                fm.popBackStackImmediate(FRAGMENT_TAG_NEWS, 0);
            } else {
                fm.popBackStackImmediate(FRAGMENT_TAG_NEWS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (mActiveFragment.equals(FRAGMENT_TAG_BODY_PART)) {
            // The same rule as for news: keep the plain body part entry if others lie below it,
            // otherwise remove it.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate(FRAGMENT_TAG_BODY_PART, 0);
            } else {
                fm.popBackStackImmediate(FRAGMENT_TAG_BODY_PART, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    protected void onResume() {
        // if the user has been away for 2 minutes or more and a password exists, show the
        // passworded splash screen.
        if (LAST_REMEMBERED_ACTIVE_TIME > 0 && Calendar.getInstance().getTimeInMillis() - LAST_REMEMBERED_ACTIVE_TIME >= 2 * 60 * 1000) {
            if (AppLogic.appIsPassworded(this)) {
                Intent i = new Intent(this, SplashScreen.class);
                startActivity(i);
                // Finishing this activity means the content is not shown again until the splash
                // screen has passed.
                finish();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(this.getClass().toString(), "onPause()");
        // Stored on every pause, whether or not a password exists. onResume checks for the
        // password only when the time limit has passed.
        LAST_REMEMBERED_ACTIVE_TIME = Calendar.getInstance().getTimeInMillis();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release this activity's lease before closing, to balance the lease taken in onCreate.
        DatabaseHelper.releaseDatabaseLease();
        DatabaseHelper.closeDatabase();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.actionPassword) {
            handled = true;
            showFragment(FRAGMENT_TAG_PASSWORD, "", PasswordFragment.newInstance(AppLogic.getUserId(getApplicationContext())));
        } else if (item.getItemId() == android.R.id.home) {
            handled = true;
            navigateUp();
        } else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * Methods for displaying fragments in respect to main navigation menu
     * buttons.
     * Corresponds to onClick="nav<buttonname>" in NavigationFragment.
     * 
     * Note that clicking the button of the fragment (and tab) that is already
     * shown doesn't do anything.
     */
    public void navAllSubjectsAtoZ(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z, "");
    }

    public void navBodyPart(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_BODY_PART, "");
    }

    public void navFavorieten(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_MY_FAVORITES, "");
    }

    public void navNews(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_NEWS, "");
    }

    public void navAfterVisit(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_VISIT, VisitFragment.TAG_TAB_AFTER);
    }

    public void navDuringVisit(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_VISIT, VisitFragment.TAG_TAB_DURING);
    }

    public void navBeforeVisit(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_VISIT, VisitFragment.TAG_TAB_BEFORE);
    }

    public void navMyDetails(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_MY_DETAILS, "");
    }

    public void navInstructions(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_INSTRUCTIONS, "");
    }

    public void navMyGP(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_MY_GP, "");
    }

    public void navPreviousVisits(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_PREVIOUS_VISITS, "");
    }

    public void navMedicationReminder(View view) {
        showFragmentFromNavMenu(FRAGMENT_TAG_MEDICATION_REMINDERS_LIST, "");
    }

    /**
     * The flag makes showFragment ignore a repeated press on the fragment and tab already shown.
     */
    private void showFragmentFromNavMenu(String tag, String tabTag) {
        // navigation button flag set to true
        mNavButtonPressed = true;
        showFragment(tag, tabTag, null);
    }

    /**
     * Shows a fragment with the SLIDE_IN_LEFT animation, see
     * {@link #showFragment(String, String, Fragment, FragmentAnimation)}.
     */
    public void showFragment(String tag, String tabTag, Fragment f) {
        showFragment(tag, tabTag, f, FragmentAnimation.SLIDE_IN_LEFT);
    }

    /**
     * Unless a navigation button was pressed for the fragment (and tab) that is already shown, displays:
     * - fragment with given tag, either new (if f==null) or f itself
     * - tabTag is only used if tag is VisitFragment: it determines which
     * tab is shown by default.
     * The fragment gets animated according to the given animation.
     */
    public void showFragment(String tag, String tabTag, Fragment f, FragmentAnimation anim) {
        // ignore navigation button presses for the fragment that is already shown
        if (!(mNavButtonPressed && tag.equals(mActiveFragment) && ( tabTag.equals("") || tabTag.equals(mActiveTab) ))) {
            if (f==null) f = createFragment(tag, tabTag);
            // track a page view for the requested fragment
            AppLogic.sendAnalyticsPageView(this.getApplication(), ThuisartsApplication.lookupAnalyticsScreenName(tag));
            Log.d(this.getClass().toString(), "Requested fragment '" + tag + "'");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            // The four animations are enter, exit, pop enter and pop exit. SLIDE_OUT_LEFT mirrors
            // SLIDE_IN_LEFT, and NONE sets no animation.
            if (anim == FragmentAnimation.SLIDE_IN_LEFT) {
                tr.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (anim == FragmentAnimation.SLIDE_OUT_LEFT) {
                tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // On tablets the navigation menu keeps the fragmentContainer, and every other fragment
            // replaces the content of the otherFragmentContainer.
            tr.replace(mIsTablet ? R.id.otherFragmentContainer : R.id.fragmentContainer, f, tag);
            // Nested pages go on the back stack as "<tag>_nested", so popBackStackImmediate(tag,
            // 0) in navigateUp stops at the plain list entry for that tag and skips the nested
            // entries above it. For example, a news item opened from the news list is stored as
            // "<news tag>_nested", and going up returns to the list.
            String backstackTag = tag;
            if (mIsNestedFragment) {
                backstackTag += "_nested";
                // The flag applies to exactly one showFragment call, so callers must set it right
                // before that call.
                mIsNestedFragment = false;
            }
            // Every fragment shown here is put on the back stack. Up and back navigation depend on
            // these entries and their names.
            tr.addToBackStack(backstackTag);
            tr.commit();
            // refresh the options menu
            supportInvalidateOptionsMenu();
        }
        // reset the navigation button flag, also when the press was ignored
        mNavButtonPressed = false;
    }

    /**
     * Takes a fragment tag and instantiates a fragment according to that tag, or throws IllegalStateException.
     */
    private Fragment createFragment(String tag, String tabTag) {
        Fragment f = null;
        if (tag.equals(FRAGMENT_TAG_NAVIGATION)) {
            f = NavigationFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z)) {
            f = AllSubjectsAtoZFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_BODY_PART)) {
            f = BodyNavigationFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_NEWS)) {
            f = NewsWebFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_PREVIOUS_VISITS)) {
            f = PreviousVisitsFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_MY_DETAILS)) {
            f = MyDetailsFragment.newInstance(AppLogic.getUserId(getApplicationContext()));
        } else if (tag.equals(FRAGMENT_TAG_MY_GP)) {
            f = MyGPFragment.newInstance(AppLogic.getUserId(getApplicationContext()));
        } else if (tag.equals(FRAGMENT_TAG_VISIT)) {
            f = VisitFragment.newInstance(AppLogic.getUserId(getApplicationContext()), tabTag);
        } else if (tag.equals(FRAGMENT_TAG_INSTRUCTIONS)) {
            f = InstructionsWebFragment.newInstance();
        } else if (tag.equals(FRAGMENT_TAG_MEDICATION_REMINDER)) {
            f = NewMedicationReminderFragment.newInstance(AppLogic.getUserId(getApplicationContext()));
        } else if (tag.equals(FRAGMENT_TAG_MEDICATION_REMINDERS_LIST)) {
            f = MedicationRemindersFragment.newInstance(AppLogic.getUserId(getApplicationContext()));
        } else if (tag.equals(FRAGMENT_TAG_PASSWORD)) {
            f = PasswordFragment.newInstance(AppLogic.getUserId(getApplicationContext()));
        } else if (tag.equals(FRAGMENT_TAG_MY_FAVORITES)) {
            f = FavoritesTabFragment.newInstance();
        } else {
            throw new IllegalStateException("Fragment tag '" + tag + "' was not recognized.");
        }
        return f;
    }

    /**
     * Methods to be called from other fragments to show a fragment in this host activity.
     * Builds the fragment or uses the default one for the tag.
     */
    public void showMedicationReminder(Long reminderId) {
        showFragment(FRAGMENT_TAG_MEDICATION_REMINDER, "", NewMedicationReminderFragment.newInstance(AppLogic.getUserId(getApplicationContext()), reminderId));
    }

    public void newMedicationReminder() {
        showFragment(FRAGMENT_TAG_MEDICATION_REMINDER, "", null);
    }

    public void showMedicationReminders() {
        showFragment(FRAGMENT_TAG_MEDICATION_REMINDERS_LIST, "", null);
    }

    public void newMedicationReminderFromVisit(Long medicationId, String medicationName) {
        showFragment(FRAGMENT_TAG_MEDICATION_REMINDER, "", NewMedicationReminderFragment.newInstance(AppLogic.getUserId(getApplicationContext()), medicationName, medicationId));
    }

    public void showPastVisitInfo(long id) {
        showFragment(FRAGMENT_TAG_PREVIOUS_VISIT, "", PreviousVisitFragment.newInstance(id));
    }

    public void bodyPartClicked(String keyword, int resourceId) {
        showFragment(FRAGMENT_TAG_BODY_PART_SITUATION, "", BodySituationsFragment.newInstance(keyword, resourceId));
    }

    public void bodyPartClicked(String keyword) {
        // Marks the nested body part page, so that going up from it pops back to the plain body
        // part entry.
        mIsNestedFragment = true;
        showFragment(FRAGMENT_TAG_BODY_PART, "", BodyNavigationFragment.newInstance(keyword));
    }

    public void showSituationWebView(long situationId) {
        showFragment(FRAGMENT_TAG_SITUATION_WEBVIEW, "", SituationWebFragment.newInstance(situationId));
    }

    public void showSubjectWebView(long subjectId) {
        showSubjectWebView(subjectId, FragmentAnimation.SLIDE_IN_LEFT);
    }

    public void showSubjectWebView(long subjectId, FragmentAnimation anim) {
        showFragment(FRAGMENT_TAG_SUBJECT_WEBVIEW, "", SubjectWebFragment.newInstance(subjectId), anim);
    }

    public void showHelpWebView(String htmlFileName) {
        mIsNestedFragment = true;
        showFragment(FRAGMENT_TAG_INSTRUCTIONS, "", InstructionsWebFragment.newInstance(htmlFileName));
    }

    public void showNewsWebView(Long newsItemId) {
        mIsNestedFragment = true;
        showFragment(FRAGMENT_TAG_NEWS, "", NewsWebFragment.newInstance(newsItemId));
    }

    public void showSearchResultsFragment(String query) {
        showFragment(FRAGMENT_TAG_SEARCH_RESULT, "", SearchResultFragment.newInstance(query));
    }

    public void showLetterNavigation(String letter) {
        // Marks the letter page as nested, so the plain A to Z entry stays the target for going
        // up.
        this.mIsNestedFragment = true;
        this.showFragment(FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z, "", AllSubjectsAtoZFragment.newInstance(letter));
    }

    /**
     * Called by fragments to tell this activity which fragment and tab are shown to the user.
     */
    public void setActiveFragment(String fragmentTag) {
        // Fragments must call this when they become visible. The up arrow and navigateUp rely on
        // the value, but the arrow is only refreshed when the back stack changes.
        mActiveFragment = fragmentTag;
    }

    public void setActiveTab(String tabTag) {
        mActiveTab = tabTag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == PERMISSIONS_REQUEST_READ_AND_WRITE_CALENDAR) {
            // check if a pending visit wants its permissions to be handled
            if (pendingVisitScheduler != null) {
                // The field is cleared before the handler runs. This way the result reaches a
                // scheduler only once, and a handler that registers a new pending scheduler is not
                // overwritten.
                VisitScheduler scheduler = pendingVisitScheduler;
                pendingVisitScheduler = null;
                scheduler.handlePermissionsRequestResult(permissions, grantResults);
            }
        }
    }

    private void hideKeyboard() {
        // hide the soft keyboard if a view has focus
        View view = this.getCurrentFocus();
        // When no view has focus there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
