/*
 * Owns the app's single SQLite database and the connection that every other database helper
 * shares. getInstance creates one helper bound to the application context. getDatabase opens a
 * writable handle, or reopens it after a close, and keeps it in a static field. Callers that must
 * not have the handle closed under them take a lease with getDatabaseWithLease and give it back
 * with releaseDatabaseLease; closeDatabase only closes while no leases are held. onCreate and
 * onUpgrade hand schema work to one table class per table.
 */
package nl.evvilio.android.thuisarts.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nl.evvilio.android.thuisarts.database.table.Allergy;
import nl.evvilio.android.thuisarts.database.table.Appointment;
import nl.evvilio.android.thuisarts.database.table.Bodypart;
import nl.evvilio.android.thuisarts.database.table.BodypartInSubject;
import nl.evvilio.android.thuisarts.database.table.Disease;
import nl.evvilio.android.thuisarts.database.table.FavoriteAndRecentSituations;
import nl.evvilio.android.thuisarts.database.table.GP;
import nl.evvilio.android.thuisarts.database.table.Medication;
import nl.evvilio.android.thuisarts.database.table.MedicationReminder;
import nl.evvilio.android.thuisarts.database.table.MedicationReminderNotification;
import nl.evvilio.android.thuisarts.database.table.MedicationReminderTime;
import nl.evvilio.android.thuisarts.database.table.Medicine;
import nl.evvilio.android.thuisarts.database.table.Question;
import nl.evvilio.android.thuisarts.database.table.SearchIndexItemLink;
import nl.evvilio.android.thuisarts.database.table.Searchterm;
import nl.evvilio.android.thuisarts.database.table.Situation;
import nl.evvilio.android.thuisarts.database.table.SituationInSubject;
import nl.evvilio.android.thuisarts.database.table.Subject;
import nl.evvilio.android.thuisarts.database.table.Symptom;
import nl.evvilio.android.thuisarts.database.table.Textbox;
import nl.evvilio.android.thuisarts.database.table.TextboxInSituation;
import nl.evvilio.android.thuisarts.database.table.TreatmentplanItem;
import nl.evvilio.android.thuisarts.database.table.User;
import nl.evvilio.android.thuisarts.database.table.Visit;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.AbstractDatabaseHelper;

public class DatabaseHelper extends AbstractDatabaseHelper {
    private static final String DB_NAME = "thuisarts.db";
    /**
     * Version passed to the superclass; raising it makes onUpgrade run with the old and new
     * versions on databases that already exist.
     */
    private static final int DB_VERSION = 1;
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper mInstance;
    private final Context mContext;
    /**
     * Number of open leases. closeDatabase does nothing while this is above zero. The methods
     * that read or change it are synchronized, so a close on another thread cannot come between
     * a new lease and the handle it returns.
     */
    private static int mNumUsers = 0;

    /**
     * Handle shared by all callers. It is not set back to null when closed; getDatabase instead
     * checks isOpen and reopens.
     */
    private static SQLiteDatabase mSQLdb;

    public static DatabaseHelper getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private  DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, DB_VERSION);
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the helper on first use, then returns the cached handle unless it is missing or
     * closed. Because this is synchronized on the class, it cannot overlap with closeDatabase.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if(mInstance == null) {
            getInstance(context.getApplicationContext());
        }
        if(mSQLdb == null || !mSQLdb.isOpen()) {
            mSQLdb = mInstance.getWritableDatabase();
        }
        return mSQLdb;
    }


    /**
     * Counts the lease before fetching the handle, so a close that comes right after still sees
     * this user.
     */
    public static synchronized SQLiteDatabase getDatabaseWithLease(Context context) {
        mNumUsers++;
        return getDatabase(context.getApplicationContext());
    }


    public static synchronized void releaseDatabaseLease() {
        mNumUsers--;
    }

    /**
     * Does nothing while any lease is held. A caller that gets the handle without a lease can
     * therefore find it closed later, but its next getDatabase call reopens it.
     */
    public static synchronized void closeDatabase() {
        if ((mSQLdb != null) && (mNumUsers <= 0)) { // we are the last user of the database
            Log.d(DatabaseHelper.class.toString(), "Close database");
            mSQLdb.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GP.onCreate(db);
        User.onCreate(db);
        Medicine.onCreate(db);
        Allergy.onCreate(db);
        Disease.onCreate(db);
        Symptom.onCreate(db);
        Question.onCreate(db);
        Visit.onCreate(db);
        Appointment.onCreate(db);
        Searchterm.onCreate(db);
        TreatmentplanItem.onCreate(db);
        Medication.onCreate(db);
        MedicationReminder.onCreate(db);
        MedicationReminderTime.onCreate(db);
        MedicationReminderNotification.onCreate(db);

        Bodypart.onCreate(db);

        // Relations
        BodypartInSubject.onCreate(db);
        SituationInSubject.onCreate(db);

        Subject.onCreate(db);
        Situation.onCreate(db);
        TextboxInSituation.onCreate(db);
        Textbox.onCreate(db);

        SearchIndexItemLink.onCreate(db);

        // Favorite/recent situations
        FavoriteAndRecentSituations.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GP.onUpgrade(db, oldVersion, newVersion);
        User.onUpgrade(db, oldVersion, newVersion);
        Medicine.onUpgrade(db, oldVersion, newVersion);
        Allergy.onUpgrade(db, oldVersion, newVersion);
        Disease.onUpgrade(db, oldVersion, newVersion);
        Symptom.onUpgrade(db, oldVersion, newVersion);
        Question.onUpgrade(db, oldVersion, newVersion);
        Visit.onUpgrade(db, oldVersion, newVersion);
        Appointment.onUpgrade(db, oldVersion, newVersion);
        Searchterm.onUpgrade(db, oldVersion, newVersion);
        TreatmentplanItem.onUpgrade(db, oldVersion, newVersion);
        Medication.onUpgrade(db, oldVersion, newVersion);
        MedicationReminder.onUpgrade(db, oldVersion, newVersion);
        MedicationReminderTime.onUpgrade(db, oldVersion, newVersion);
        MedicationReminderNotification.onUpgrade(db, oldVersion, newVersion);

        Bodypart.onUpgrade(db, oldVersion, newVersion);

        // Relations
        BodypartInSubject.onUpgrade(db, oldVersion, newVersion);
        SituationInSubject.onUpgrade(db, oldVersion, newVersion);

        Subject.onUpgrade(db, oldVersion, newVersion);
        Situation.onUpgrade(db, oldVersion, newVersion);
        TextboxInSituation.onUpgrade(db, oldVersion, newVersion);
        Textbox.onUpgrade(db, oldVersion, newVersion);

        SearchIndexItemLink.onUpgrade(db, oldVersion, newVersion);

        // Favorite/recent situations
        FavoriteAndRecentSituations.onUpgrade(db, oldVersion, newVersion);

        // Reset last sync time
        AppLogic.setLastSyncTime(mContext, 0L);
    }
}
