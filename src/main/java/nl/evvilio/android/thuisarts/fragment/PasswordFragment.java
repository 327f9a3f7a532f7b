/*
 * Lets the user turn password protection of the app on or off, or change the password, through a
 * small state machine held in mState. The switch listener and the button click handler each move
 * mState between states, and updateLayout then shows or hides the password fields and relabels the
 * button to match. A successful enable, change or disable stores the password (or null) through
 * AppLogic for mUserId and shows a confirmation dialog whose OK restarts the activity. Wrong or
 * mismatched input shows a dialog and returns focus to the field to correct. onActivityCreated
 * must run first, since the handlers and onPause use the views it looks up.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.general.ThuisartsApplication;

/**
 * Fragment for enabling or disabling password-secured access to the app
 *
 */
public class PasswordFragment extends ActivityCallbackBaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * IS_SET and IS_NOT_SET are the resting states; the other four are the steps of the enable,
     * change and disable flows, left again by a successful button press or by toggling the switch.
     */
    private enum PasswordState {
        IS_SET, IS_NOT_SET, ENABLE_MAKE_NEW, CHANGE_CHECK_CURRENT, CHANGE_MAKE_NEW, DISABLE_CHECK_CURRENT
    }

    /**
     * Starts as IS_NOT_SET and is raised to IS_SET in onActivityCreated only if AppLogic reports
     * that a password is stored.
     */
    private PasswordState mState = PasswordState.IS_NOT_SET;
    private TextView mCurrentPassword;
    private TextView mNewPassword;
    private TextView mRepeatNewPassword;
    private Button mButton;
    private Switch mSwitch;
    private TextView mNewPasswordStatus;
    private TextView mCurrentPasswordStatus;
    private TextView mCurrentPasswordHeader;
    private TextView mNewPasswordHeader;
    private TextView mRepeatNewPasswordHeader;
    private TextView mInfoHeader;
    /**
     * Boxed so that onCreate can detect that no identifier was supplied; passed to
     * AppLogic.setPassword on every save or removal.
     */
    private Long mUserId;

    /**
     * Creates a new instance of the fragment
     * 
     * @param userId
     *            Identifier of the user record in the database
     * @return New instance of the fragment
     */
    public static PasswordFragment newInstance(Long userId) {

        // putLong takes a primitive long, so a null userId throws NullPointerException during
        // unboxing here rather than reaching onCreate.
        PasswordFragment f = new PasswordFragment();

        Bundle args = new Bundle();
        args.putLong(MainActivity.BUNDLEKEY_USER_ID, userId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_USER_ID))
            mUserId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_USER_ID);

        // Arguments are read after the saved state, so when both hold an identifier the argument
        // value wins.
        if (getArguments() != null && getArguments().containsKey(MainActivity.BUNDLEKEY_USER_ID))
            mUserId = getArguments().getLong(MainActivity.BUNDLEKEY_USER_ID);

        // Without an identifier no password could be stored for a user, so creation fails
        // immediately.
        if (mUserId == null)
            throw new IllegalStateException("The fragment expects the user record identifier.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.password_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        View view = getView();

        if (view != null) {
            mInfoHeader = (TextView) view.findViewById(R.id.infoMessageTop);

            mCurrentPasswordHeader = (TextView) view.findViewById(R.id.currentPassWordHeader);
            mCurrentPassword = (TextView) view.findViewById(R.id.currentPassWord);
            mCurrentPasswordStatus = (TextView) view.findViewById(R.id.currentPasswordStatus);

            mNewPasswordHeader = (TextView) view.findViewById(R.id.newPassWordHeader);
            mNewPassword = (TextView) view.findViewById(R.id.newPassWord);
            mNewPasswordStatus = (TextView) view.findViewById(R.id.newPasswordStatus);

            mRepeatNewPassword = (TextView) view.findViewById(R.id.repeatNewPassWord);
            mRepeatNewPasswordHeader = (TextView) view.findViewById(R.id.repeatNewPassWordHeader);

            mButton = (Button) view.findViewById(R.id.okButton);
            mSwitch = (Switch) view.findViewById(R.id.passwordSwitch);

            // Both setChecked calls happen before the listener is attached below, so they set the
            // initial switch position without triggering onCheckedChanged.
            mSwitch.setChecked(false);

            if (AppLogic.appIsPassworded(getActivity())) {
                mState = PasswordState.IS_SET;
                mSwitch.setChecked(true);
            }

            mButton.setOnClickListener(this);
            mSwitch.setOnCheckedChangeListener(this);

            // Draws the resting state: IS_SET shows the change-password button, IS_NOT_SET only
            // the warning text and the switch.
            updateLayout();

            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onPause() {
        // Hides any keyboard opened by showSoftKeyboard so it does not stay up once the fragment
        // is paused.
        hideSoftKeyboard();

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The button means something different in each state; in IS_NOT_SET it is hidden by
        // hideAllViews, so that case falls to default.
        switch (mState) {
        // In IS_SET the button is labelled change_password and starts the change flow by asking
        // for the current password.
        case IS_SET:
            mState = PasswordState.CHANGE_CHECK_CURRENT;
            updateLayout();
            break;

        case ENABLE_MAKE_NEW:
            // Mismatch is tested before emptiness: new "abc" with an empty repeat reports
            // passwords_different, while two empty fields match and then report password_is_empty.
            if (!twoPasswordsAreSame())
                showAlertDialog(R.string.passwords_different, mRepeatNewPassword);

            else if (mNewPassword.getText().toString().equals(""))
                showAlertDialog(R.string.password_is_empty, mNewPassword);

            else {
                // After storing, updateLayout(IS_SET) clears all fields through hideAllViews
                // before the confirmation dialog appears.
                AppLogic.setPassword(getActivity(), mNewPassword.getText().toString(), mUserId);
                // An analytics event is sent when protection is switched on or off, but not when
                // the password is only changed.
                AppLogic.sendAnalyticsEvent(getActivity().getApplication(), ThuisartsApplication.ANALYTICS_CATEGORY_PASSWORD,
                        ThuisartsApplication.ANALYTICS_ACTION_PASSWORD_STATUS_CHANGED, "Switched on");
                mState = PasswordState.IS_SET;
                updateLayout();
                showAlertDialog(R.string.password_activated, null);
            }
            break;

        case CHANGE_CHECK_CURRENT:
            // The current password must be verified before the new-password fields are shown.
            String password = mCurrentPassword.getText().toString();

            if (passwordIsValid(password)) {
                mState = PasswordState.CHANGE_MAKE_NEW;
                updateLayout();
            }

            else
                showAlertDialog(R.string.wrong_password, mCurrentPassword);
            break;

        case CHANGE_MAKE_NEW:
            // Same mismatch-then-empty order as the enable flow.
            if (!twoPasswordsAreSame())
                showAlertDialog(R.string.passwords_different, mRepeatNewPassword);

            else if (mNewPassword.getText() == null || mNewPassword.getText().toString().equals(""))
                showAlertDialog(R.string.password_is_empty, mNewPassword);

            else {
                AppLogic.setPassword(getActivity(), mNewPassword.getText().toString(), mUserId);
                mState = PasswordState.IS_SET;
                updateLayout();
                showAlertDialog(R.string.password_changed, null);
            }
            break;

        case DISABLE_CHECK_CURRENT:
            String passwd = mCurrentPassword.getText().toString();

            if (passwordIsValid(passwd)) {
                // A null password removes protection for mUserId; the password_removed dialog
                // restarts the activity on OK, so the focus view passed with it is not used.
                AppLogic.setPassword(getActivity(), null, mUserId);
                AppLogic.sendAnalyticsEvent(getActivity().getApplication(), ThuisartsApplication.ANALYTICS_CATEGORY_PASSWORD,
                        ThuisartsApplication.ANALYTICS_ACTION_PASSWORD_STATUS_CHANGED, "Switched off");
                showAlertDialog(R.string.password_removed, mCurrentPassword);

                mState = PasswordState.IS_NOT_SET;
                updateLayout();
            }

            else
                showAlertDialog(R.string.wrong_password, mCurrentPassword);
            break;

        default:
            break;
        }
    }

    /**
     * Returns true if the password and password repeat text input fields have
     * the same contents.
     * 
     * @return true if the password and password repeat text input fields have
     *         the same contents
     */
    private boolean twoPasswordsAreSame() {
        // Both texts are turned into Strings so that equals compares the typed characters.
        String leftText = mNewPassword.getText().toString();
        String rightText = mRepeatNewPassword.getText().toString();
        return (leftText.equals(rightText));
    }

    /**
     * Shows a message to the user
     * 
     * @param stringId
     *            Identifier of the string to show
     * @param focusView
     *            The view that should get focus when the user presses "ok"
     */
    private void showAlertDialog(final int stringId, final TextView focusView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getActivity().getString(stringId));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The three success messages end the flow by restarting the activity; any other
                // message is an error, so the dialog is cancelled and focus goes back to the field
                // to correct.
                if (stringId == R.string.password_changed || stringId == R.string.password_removed
                        || stringId == R.string.password_activated) {
                    AppLogic.restartActivity(getActivity());
                }

                else {
                    dialog.cancel();

                    if (focusView != null)
                        focusView.requestFocus();
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Returns if a password is not null and correct
     * 
     * @param password
     *            Password to be checked
     * @return True if the password is not null and correct, otherwise false
     */
    private boolean passwordIsValid(String password) {
        // The && short-circuits on null, so AppLogic.passwordIsOk is never called with a null
        // password.
        return (password != null && AppLogic.passwordIsOk(getActivity().getApplicationContext(), password));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The guard skips a switch-on event while in IS_SET, which is what updateLayout's
        // setChecked(true) would produce, so only switch-offs and changes from other states are
        // handled. The checks below are not chained with else, so each sees the state set by
        // earlier ones; for example IS_SET switched off becomes DISABLE_CHECK_CURRENT, and the
        // later "DISABLE_CHECK_CURRENT and on" test stays false because isChecked is false.
        if (mState != PasswordState.IS_SET || isChecked == false) {

            // Password currently is not set and user switches to enable it
            if (mState == PasswordState.IS_NOT_SET && isChecked)
                mState = PasswordState.ENABLE_MAKE_NEW;

            // Password currently is set and user switches to disable it
            if (mState == PasswordState.IS_SET)
                mState = PasswordState.DISABLE_CHECK_CURRENT;

            // User switched from change to disable mode
            if ((mState == PasswordState.CHANGE_CHECK_CURRENT || mState == PasswordState.CHANGE_MAKE_NEW)
                    && isChecked == false)
                mState = PasswordState.DISABLE_CHECK_CURRENT;

            // User switched back on while about to disable
            if (mState == PasswordState.DISABLE_CHECK_CURRENT && isChecked)
                mState = PasswordState.IS_SET;

            // User decided not to set password after all
            if (mState == PasswordState.ENABLE_MAKE_NEW && isChecked == false)
                mState = PasswordState.IS_NOT_SET;

            updateLayout();
        }
    }

    /**
     * Updates the layout based upon the current state
     */
    private void updateLayout() {

        // ENABLE_MAKE_NEW and CHANGE_MAKE_NEW skip hideAllViews and only add the new-password
        // fields to what the previous state left visible, so in the change flow the
        // current-password field and OK button stay shown.
        switch (mState) {
        case IS_SET:
            hideAllViews();

            mInfoHeader.setText(R.string.password_info_message);

            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.change_password);

            // Puts the switch back on when a flow returns to IS_SET; onCheckedChanged's guard
            // ignores the resulting event.
            mSwitch.setChecked(true);
            break;

        case IS_NOT_SET:
            // Leaves only the warning text and the switch, because hideAllViews touches neither
            // mInfoHeader nor mSwitch.
            hideAllViews();
            mInfoHeader.setText(R.string.password_warning_message);
            break;

        case ENABLE_MAKE_NEW:
            mNewPasswordHeader.setVisibility(View.VISIBLE);
            mRepeatNewPassword.setVisibility(View.VISIBLE);
            mRepeatNewPasswordHeader.setVisibility(View.VISIBLE);
            mNewPassword.setVisibility(View.VISIBLE);

            mButton.setVisibility(View.VISIBLE);
            mButton.setText(android.R.string.ok);

            showSoftKeyboard(mNewPassword);
            break;

        case DISABLE_CHECK_CURRENT:
            // Disable and change both begin by asking for the current password and share this
            // layout; onClick tells them apart by mState.
            hideAllViews();

            mCurrentPasswordHeader.setVisibility(View.VISIBLE);
            mCurrentPassword.setVisibility(View.VISIBLE);

            mButton.setVisibility(View.VISIBLE);
            mButton.setText(android.R.string.ok);

            showSoftKeyboard(mCurrentPassword);
            break;

        case CHANGE_CHECK_CURRENT:
            hideAllViews();

            mCurrentPasswordHeader.setVisibility(View.VISIBLE);
            mCurrentPassword.setVisibility(View.VISIBLE);

            mButton.setVisibility(View.VISIBLE);
            mButton.setText(android.R.string.ok);

            showSoftKeyboard(mCurrentPassword);
            break;

        case CHANGE_MAKE_NEW:
            mNewPassword.setVisibility(View.VISIBLE);
            mNewPasswordHeader.setVisibility(View.VISIBLE);
            mRepeatNewPassword.setVisibility(View.VISIBLE);
            mRepeatNewPasswordHeader.setVisibility(View.VISIBLE);

            showSoftKeyboard(mNewPassword);
            break;
        }
    }

    private void hideAllViews() {
        // Typed passwords are erased first so text from an abandoned flow does not reappear when a
        // field is shown again.
        for (TextView view : new TextView[] { mCurrentPassword, mNewPassword, mRepeatNewPassword })
            view.setText("");

        View[] eraseViews = { mCurrentPasswordHeader, mCurrentPassword, mCurrentPasswordStatus, mNewPasswordHeader,
                mNewPassword, mNewPasswordStatus, mRepeatNewPassword, mRepeatNewPasswordHeader, mButton };

        for (View view : eraseViews)
            view.setVisibility(View.GONE);
    }

    @Override
    protected String getFragmentTag() {
        return MainActivity.FRAGMENT_TAG_PASSWORD;
    }

    /**
     * Shows the soft keyboard with focus on the given view
     * 
     * @param view
     *            View that receives focus
     */
    private void showSoftKeyboard(View view) {
        // Focus is moved to the field first; SHOW_IMPLICIT then asks for the keyboard without
        // forcing it, so the system may leave it hidden.
        view.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the soft keyboard
     */
    private void hideSoftKeyboard() {
        // Focus is cleared from all three inputs, then the keyboard is hidden through each one's
        // window token, so it goes whichever field had focus.
        mNewPassword.clearFocus();
        mCurrentPassword.clearFocus();
        mRepeatNewPassword.clearFocus();

        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(mNewPassword.getWindowToken(), 0);
        in.hideSoftInputFromWindow(mCurrentPassword.getWindowToken(), 0);
        in.hideSoftInputFromWindow(mRepeatNewPassword.getWindowToken(), 0);
    }
}
