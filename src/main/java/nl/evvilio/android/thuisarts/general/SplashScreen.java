/*
 * Holds the app's start until two conditions are met: the password is accepted (or none is set)
 * and the sync reported by a retained SyncRetainedFragment allows continuing. Both flags are saved
 * with the instance state, so a recreated screen resumes where it was. Every path that can change
 * either flag ends in continueIfReady, which starts MainActivity with any link extras and finishes
 * this activity. A link is passed on only when its id parses and the row exists in the local
 * database.
 */
package nl.evvilio.android.thuisarts.general;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.SyncDatabaseHelper;
import nl.evvilio.android.thuisarts.sync.SyncRetainedFragment;
import nl.evvilio.android.thuisarts.sync.SyncRetainedFragment.SyncFragmentStatus;

/**
 * Launcher activity: runs the content sync, asks for the password when one is set, and then opens
 * MainActivity. A thuisarts://o<id> or thuisarts://s<id> link opens that subject or situation.
 */
public class SplashScreen extends AppCompatActivity implements SyncRetainedFragment.SyncManagementListener {
    /**
     * The tag lets a recreated activity find the retained sync fragment instead of adding a second
     * one.
     */
    private static final String TAG_SYNC_FRAGMENT = "splash_sync_fragment";
    private static final String STATE_SYNC_STATUS = "splash_sync_status";
    private static final String STATE_PASSWORD_PASSED = "splash_password_passed";

    // The fragment reports changes only, so the last status is kept (and saved) here.
    private SyncFragmentStatus mSyncStatus = SyncFragmentStatus.IDLE;
    /**
     * Saved with the instance state, so recreating the screen does not ask for the password again.
     */
    private boolean mPasswordPassed;
    private TextView mStatusText;
    private EditText mPasswordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        mStatusText = (TextView) findViewById(R.id.splashStatus);
        mPasswordText = (EditText) findViewById(R.id.splashPassword);

        if (savedInstanceState != null) {
            // The status travels as its enum name; a missing entry falls back to IDLE.
            mSyncStatus = SyncFragmentStatus.valueOf(savedInstanceState.getString(STATE_SYNC_STATUS, SyncFragmentStatus.IDLE.name()));
            mPasswordPassed = savedInstanceState.getBoolean(STATE_PASSWORD_PASSED);
        }
        // No password set: the check is passed at once and the field and button are never made
        // visible.
        if (!mPasswordPassed && !AppLogic.appIsPassworded(this)) {
            mPasswordPassed = true;
        }
        if (!mPasswordPassed) {
            View okButton = findViewById(R.id.splashOkButton);
            mPasswordText.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPassword();
                }
            });
        }

        // A retained fragment survives recreation and is then found again by its tag.
        FragmentManager fm = getSupportFragmentManager();
        // Only added when missing, so one sync runs across recreations.
        if (fm.findFragmentByTag(TAG_SYNC_FRAGMENT) == null) {
            fm.beginTransaction().add(new SyncRetainedFragment(), TAG_SYNC_FRAGMENT).commit();
        }
        showStatus();
        // Also covers a restored state where the sync was already done and the password passed,
        // which would otherwise wait for a progress report that does not come.
        continueIfReady();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SYNC_STATUS, mSyncStatus.name());
        outState.putBoolean(STATE_PASSWORD_PASSED, mPasswordPassed);
    }

    @Override
    public void syncManagerProgress(SyncFragmentStatus status) {
        // Each status report may be the one that lets the app go on.
        mSyncStatus = status;
        showStatus();
        continueIfReady();
    }

    private void checkPassword() {
        if (AppLogic.passwordIsOk(this, mPasswordText.getText().toString())) {
            mPasswordPassed = true;
            mPasswordText.setVisibility(View.GONE);
            findViewById(R.id.splashOkButton).setVisibility(View.GONE);
            continueIfReady();
        } else {
            // A wrong entry is cleared and the user stays on this screen.
            mPasswordText.setText("");
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean syncAllowsContinue() {
        // DONE and ERROR let the app go on; IDLE and any other status wait.
        switch (mSyncStatus) {
            case DONE:
            case ERROR:
                return true;
            case ERROR_NETWORK:
                // Without any synced content there is nothing to show; the fragment restarts the
                // sync when the network returns.
                return AppLogic.getLastSyncTime(this) > 0;
            default:
                return false;
        }
    }

    private void showStatus() {
        // The message shows only while the network error actually blocks continuing.
        boolean noConnection = mSyncStatus == SyncFragmentStatus.ERROR_NETWORK && !syncAllowsContinue();
        mStatusText.setText(noConnection ? getString(R.string.no_connection) : "");
    }

    private void continueIfReady() {
        // isFinishing stops a second call, from the password check or a late progress report, from
        // starting MainActivity twice.
        if (!mPasswordPassed || !syncAllowsContinue() || isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        addLinkExtras(intent, getIntent().getData());
        MainActivity.LAST_REMEMBERED_ACTIVE_TIME = 0;
        startActivity(intent);
        finish();
    }

    /**
     * thuisarts://o<id> opens a subject, thuisarts://s<id> a situation.
     */
    private void addLinkExtras(Intent intent, Uri link) {
        String target = link == null ? null : link.getHost();
        if (target == null || target.length() < 2) {
            return;
        }
        // Any first letter other than o or s gives no type, and no extras are added.
        String type = target.charAt(0) == 'o' ? "subject" : target.charAt(0) == 's' ? "situation" : null;
        try {
            // For a host such as oab the parse fails, and MainActivity opens without extras.
            long id = Long.parseLong(target.substring(1));
            // The type picks the table name, and the extras are added only when that row exists.
            if (type != null && rowExists(type.equals("subject") ? "onderwerp" : "situatie", id)) {
                intent.putExtra("view_intent_type", type);
                intent.putExtra("view_intent_record_id", id);
            }
        } catch (NumberFormatException e) {
            // not a link to a page: open the start screen
        }
    }

    /**
     * A link can come from another device, so its page need not exist here.
     */
    private boolean rowExists(String table, long id) {
        // The lease is held around the lookup and released once the cursor is closed.
        DatabaseHelper.getDatabaseWithLease(this);
        Cursor row = SyncDatabaseHelper.getInstance(this).getServerObjectById(id, table);
        boolean exists = row.getCount() > 0;
        row.close();
        DatabaseHelper.releaseDatabaseLease();
        return exists;
    }
}
