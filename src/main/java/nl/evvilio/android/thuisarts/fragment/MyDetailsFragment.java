/*
 * Edits one user's details: blood type, birth year, gender, weight and length from the gebruiker
 * row, plus editable lists of diseases, medicines and allergies tied to that user. onCreate
 * settles the user id, and onActivityCreated binds each view to its column or table, attaches
 * swipe-to-dismiss managers to the lists and makes this fragment the click listener. Tapping a
 * value row opens a picker dialog targeting this fragment; the chosen value comes back through a
 * listener method that writes it into the text view and, for weight and length, refreshes the BMI
 * row. onStop drops blank list rows and settles pending swipe removals.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.database.MyDetailsDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.BMI;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.HandledDataListView;
import nl.evvilio.android.thuisarts.viewdatachangehandler.list.SwipeToDismissManager;
import nl.evvilio.android.thuisarts.views.EventHandlerScrollView;
import nl.evvilio.android.thuisarts.views.NumberFormatTextView;
import nl.evvilio.android.thuisarts.views.pickerdialog.BloodtypePickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.LengthPickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.NumberPickerDialogFragment;
import nl.evvilio.android.thuisarts.views.pickerdialog.WeightPickerDialogFragment;

public class MyDetailsFragment extends ActivityCallbackBaseFragment implements BloodtypePickerDialogFragment.BloodtypePickerDialogListener, View.OnClickListener, WeightPickerDialogFragment.WeightPickerDialogListener, LengthPickerDialogFragment.LengthPickerDialogListener, NumberPickerDialogFragment.NumberPickerDialogListener
{
    /**
     * Same key string as MedicationRemindersFragment uses, for both the creation arguments and the
     * saved state.
     */
    private static final String USER_ID = "nl.evvilio.thuisarts.general.mainactivity.userid";
    /**
     * Tag under which every picker dialog is shown in the activity's fragment manager.
     */
    private static final String FRAGMENT_TAG_DIALOG = "dialog_tag";

    /**
     * The current year, read once when the class is loaded; it serves as the birth year default
     * and as that picker's upper bound.
     */
    private static int sBirthyearDefault = Calendar.getInstance().get(Calendar.YEAR);
    private static final int BLOODTYPE_DEFAULT = 0;
    /**
     * Fallbacks for the pickers when the text view holds no number yet: 50 kg and 150 cm.
     */
    private static final int WEIGHT_DEFAULT = 50;
    private static final int LENGTH_DEFAULT = 150;

    /**
     * Boxed so that null means no id was found; onCreate throws in that case.
     */
    private Long mUserId;
    private HandledDataListView mDiseasesListView;
    private HandledDataListView mAllergiesListView;
    private HandledDataListView mMedicinesListView;
    private NumberFormatTextView mBirthyearTextView;
    private NumberFormatTextView mBloodtypeTextView;
    private NumberFormatTextView mLengthTextView;
    private NumberFormatTextView mWeightTextView;
    /**
     * One manager per list; each also listens to the scroll view and has its pending removals
     * flushed in onStop.
     */
    private SwipeToDismissManager mAllergiesSTDManager;
    private SwipeToDismissManager mDiseasesSTDManager;
    private SwipeToDismissManager mMedicinesSTDManager;

    /**
     * Create a new instance of this fragment, using the provided parameters.
     *
     * @return A new instance of fragment MyDetailsFragment.
     */
    public static MyDetailsFragment newInstance(Long userId)
    {
        MyDetailsFragment f = new MyDetailsFragment();

        Bundle args = new Bundle();
        args.putLong(USER_ID, userId);
        f.setArguments(args);

        return f;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(USER_ID))
        {
            mUserId = savedInstanceState.getLong(USER_ID);
        }

        // Read after the saved state, so when both bundles hold the key the argument value wins.
        if (getArguments() != null && getArguments().containsKey(USER_ID))
        {
            mUserId = getArguments().getLong(USER_ID);
        }

        if (mUserId == null)
        {
            throw new IllegalStateException("The fragment expects the user record identifier.");
        }

        // The options menu flag is set on every creation, restores included.
        setHasOptionsMenu(true);
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mydetails_fragment, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        View view = getView();

        if (view != null)
        {
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            // No filter here, because the single user row is fetched by id just below.
            HandledDataSource dSourceUser = new HandledDataSource(db, "gebruiker", "_id", null, null);
            HandledDataSource dSourceDisease = new HandledDataSource(db, "ziekte", "_id", new String[] { "gebruiker_id" }, new String[] { String.valueOf(mUserId) });
            HandledDataSource dSourceAllergy = new HandledDataSource(db, "allergie", "_id", new String[] { "gebruiker_id" }, new String[] { String.valueOf(mUserId) });
            // The medicines table is filtered on a column named user_id, not gebruiker_id.
            HandledDataSource dSourceMedicine = new HandledDataSource(db, "medicijn", "_id", new String[] { "user_id" }, new String[] { String.valueOf(mUserId) });

            // One cursor on the user row feeds all six bindings below.
            Cursor userCursor = dSourceUser.getRecord(mUserId);
            ViewDataHandlerFactory.handle(view.findViewById(R.id.bloodtypeTextView), userCursor, dSourceUser, "bloedgroep", null, null);
            ViewDataHandlerFactory.handle(view.findViewById(R.id.birthyearTextView), userCursor, dSourceUser, "geboortejaar", null, null);
            // Gender is kept in two separate columns, man and vrouw, each bound to its own
            // checkable view.
            ViewDataHandlerFactory.handle(view.findViewById(R.id.gender_male), userCursor, dSourceUser, "man", null, null);
            ViewDataHandlerFactory.handle(view.findViewById(R.id.gender_female), userCursor, dSourceUser, "vrouw", null, null);
            ViewDataHandlerFactory.handle(view.findViewById(R.id.weightTextView), userCursor, dSourceUser, "gewicht", null, null);
            ViewDataHandlerFactory.handle(view.findViewById(R.id.lengthTextView), userCursor, dSourceUser, "lengte", null, null);
            // Closed only once all six views have been bound from it.
            userCursor.close();

            // The scroll view passes its scroll events to each swipe manager that is added to it
            // below.
            EventHandlerScrollView scrollView = (EventHandlerScrollView)getView().findViewById(R.id.scrollView);

            mDiseasesListView = (HandledDataListView)getView().findViewById(R.id.diseasesList);
            mDiseasesListView.handle(dSourceDisease, "_id", R.layout.list_entry_edittext, new int[] { R.id.listEntryEditText }, new String[] { "text" }, null);
            // Swiping a row away shows an undo popup built from these string and layout resources.
            mDiseasesSTDManager = new SwipeToDismissManager(mDiseasesListView, R.string.undo_popup_text, R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
            scrollView.addOnScrollListener(mDiseasesSTDManager);

            mMedicinesListView = (HandledDataListView)getView().findViewById(R.id.medicationList);
            mMedicinesListView.handle(dSourceMedicine, "_id", R.layout.list_entry_edittext, new int[] { R.id.listEntryEditText }, new String[] { "text" }, null);

            mMedicinesSTDManager = new SwipeToDismissManager(mMedicinesListView, R.string.undo_popup_text, R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
            scrollView.addOnScrollListener(mMedicinesSTDManager);

            mAllergiesListView = (HandledDataListView)getView().findViewById(R.id.allergiesList);
            mAllergiesListView.handle(dSourceAllergy, "_id", R.layout.list_entry_edittext, new int[] { R.id.listEntryEditText }, new String[] { "text" }, null);
            mAllergiesSTDManager = new SwipeToDismissManager(mAllergiesListView, R.string.undo_popup_text, R.string.undo_popup_button_text, R.layout.undo_popup, R.id.undo_popup_text, R.id.undo_popup_button);
            scrollView.addOnScrollListener(mAllergiesSTDManager);

            // These are the same views bound above, kept in fields so the pickers and calculateBMI
            // can read and set their numbers.
            mWeightTextView = (NumberFormatTextView)getView().findViewById(R.id.weightTextView);
            mLengthTextView = (NumberFormatTextView)getView().findViewById(R.id.lengthTextView);
            mBirthyearTextView = (NumberFormatTextView)getView().findViewById(R.id.birthyearTextView);
            mBloodtypeTextView = (NumberFormatTextView)getView().findViewById(R.id.bloodtypeTextView);

            view.findViewById(R.id.addDisease).setOnClickListener(this);
            view.findViewById(R.id.addMedicine).setOnClickListener(this);
            view.findViewById(R.id.addAllergy).setOnClickListener(this);

            view.findViewById(R.id.gender_male).setOnClickListener(this);
            view.findViewById(R.id.gender_female).setOnClickListener(this);

            view.findViewById(R.id.setBirthyearRow).setOnClickListener(this);
            view.findViewById(R.id.setBloodtypeRow).setOnClickListener(this);
            view.findViewById(R.id.setLengthRow).setOnClickListener(this);
            view.findViewById(R.id.setWeightRow).setOnClickListener(this);

            // Fills the BMI row from the stored weight and length as soon as the views are bound.
            calculateBMI();

            super.onActivityCreated(savedInstanceState);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Remove empty list item views
        HandledDataListView[] views = new HandledDataListView[] { mDiseasesListView, mMedicinesListView, mAllergiesListView };
        // Uses the list fields set in onActivityCreated, so this relies on that method having
        // bound the views.
        for(HandledDataListView listView : views)
        {
            listView.removeEmptyTextViewRecords();
        }

        // Settles the swipe removals still waiting for undo, after the blank rows are gone.
        mDiseasesSTDManager.removePending();
        mMedicinesSTDManager.removePending();
        mAllergiesSTDManager.removePending();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        View view = getView();
        if( view != null)
        {
            // Add buttons append a row. A gender box that becomes checked unchecks the other one;
            // a click that unchecks a box falls through to the last branch, where no id matches
            // and nothing happens.
            if (id == R.id.addDisease)
            {
                addNewListElement(mDiseasesListView);
            }
            else if (id == R.id.addAllergy)
            {
                addNewListElement(mAllergiesListView);
            }
            else if (id == R.id.gender_male && ((CompoundButton)v).isChecked())
            {
                ((CompoundButton)view.findViewById(R.id.gender_female)).setChecked(false);
            }
            else if (id == R.id.gender_female && ((CompoundButton)v).isChecked())
            {
                ((CompoundButton)view.findViewById(R.id.gender_male)).setChecked(false);
            }
            else if (id == R.id.addMedicine)
            {
                addNewListElement(mMedicinesListView);
            }
            else
            {
                // Stays null for the BMI row and for any id not matched below, so no dialog is
                // shown in those cases.
                DialogFragment fragment = null;
                Bundle bundle = new Bundle();

                if (id == R.id.setBloodtypeRow)
                {
                    fragment = new BloodtypePickerDialogFragment();
                    // The blood type picker starts at the stored type index, or at 0 when none is
                    // set.
                    bundle.putInt("value", mBloodtypeTextView.getNumber() != null ? mBloodtypeTextView.getNumber() : BLOODTYPE_DEFAULT);
                    bundle.putInt("maxvalue", sBirthyearDefault);
                    bundle.putInt("minvalue", 1900);
                    bundle.putInt("viewid", R.id.birthyearTextView);
                }
                else if (id == R.id.setBirthyearRow)
                {
                    fragment = new NumberPickerDialogFragment();
                    // Birth year range is 1900 to the current year, starting at the stored year
                    // or, if none, at the current year.
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mBirthyearTextView.getNumber() != null ? mBirthyearTextView.getNumber() : sBirthyearDefault);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE, sBirthyearDefault);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE, 1900);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.birthyearTextView);
                }
                else if (id == R.id.setWeightRow)
                {
                    fragment = new WeightPickerDialogFragment();
                    ((WeightPickerDialogFragment)fragment).setMetricSystem(WeightPickerDialogFragment.MetricSystem.KG);
                    // Weight is chosen in whole kilograms from 0 to 299, starting at the stored
                    // value or 50.
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mWeightTextView.getNumber() != null ? mWeightTextView.getNumber() : WEIGHT_DEFAULT);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE, 299);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE, 0);
                    bundle.putInt(NumberPickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.weightTextView);
                }
                else if (id == R.id.setLengthRow)
                {
                    fragment = new LengthPickerDialogFragment();
                    ((LengthPickerDialogFragment)fragment).setMetricSystem(LengthPickerDialogFragment.MetricSystem.METER);
                    // The value is passed in centimetres, defaulting to 150; with METER chosen,
                    // the large part ranges 0 to 2 and the small part 0 to 99.
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_VALUE, mLengthTextView.getNumber() != null ? mLengthTextView.getNumber() : LENGTH_DEFAULT);
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE_LARGE, 2);
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE_LARGE, 0);
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_MAXVALUE_SMALL, 99);
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_MINVALUE_SMALL, 0);
                    bundle.putInt(LengthPickerDialogFragment.PICKER_BUNDLEKEY_VIEW_ID, R.id.lengthTextView);
                }
                else if (id == R.id.bmiRow)
                {
                    MyDetailsDatabaseHelper dbHelper = new MyDetailsDatabaseHelper(getActivity().getApplicationContext());
                    // Looks up the subject to open for the BMI row; when the lookup gives null,
                    // the tap does nothing.
                    Long subjectId = dbHelper.getObeseSubjectId();

                    if (subjectId != null)
                    {
                        ((MainActivity)getActivity()).showSubjectWebView(subjectId);
                    }
                }

                if (fragment != null)
                {
                    // Makes this fragment the dialog's target so the result can reach the listener
                    // methods it implements.
                    fragment.setTargetFragment(this, 0);
                    fragment.setArguments(bundle);
                    // Shown under the shared dialog tag in the activity's support fragment
                    // manager.
                    fragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see nl.evvilio.android.thuisarts.views.pickerdialog.NumberPickerDialogFragment.NumberPickerDialogListener#onNumberSet(int, int)
     */
    @Override
    public void onNumberSet(int value, int viewId)
    {
        // Only the birth year view is handled here; any other view id is ignored.
        if (viewId == R.id.birthyearTextView)
        {
            mBirthyearTextView.setNumber(value);
        }
    }

    /* (non-Javadoc)
     * @see nl.evvilio.android.thuisarts.views.pickerdialog.LengthPickerDialogFragment.LengthPickerDialogListener#onLengthSet(int, int)
     */
    @Override
    public void onLengthSet(int lengthInCm, int viewId)
    {
        // Stores the length in centimetres and then recomputes the BMI with the new value.
        mLengthTextView.setNumber(lengthInCm);

        calculateBMI();
    }

    /* (non-Javadoc)
     * @see nl.evvilio.android.thuisarts.views.pickerdialog.WeightPickerDialogFragment.WeightPickerDialogListener#onWeightSet(int, int)
     */
    @Override
    public void onWeightSet(int weightInKilo, int viewId)
    {
        // Stores the weight in kilograms and then recomputes the BMI with the new value.
        mWeightTextView.setNumber(weightInKilo);

        calculateBMI();
    }

    /* (non-Javadoc)
     * @see nl.evvilio.android.thuisarts.views.pickerdialog.BloodtypePickerDialogFragment.BloodtypePickerDialogListener#onBloodtypeSet(int, int)
     */
    @Override
    public void onBloodtypeSet(int typeIndex, int viewId)
    {
        // The blood type is kept as its index number, the same value the picker started from.
        mBloodtypeTextView.setNumber(typeIndex);
    }

    /**
     * Computes BMI as kilograms divided by the square of metres. For example, 70 kg and 175 cm
     * give 70 / 1.75² = 70 / 3.0625 ≈ 22.86, shown as "23 " plus the category message. It does
     * nothing when either number is missing or the view is gone.
     */
    private void calculateBMI()
    {
        View view = getView();

        if (view != null && mWeightTextView.getNumber() != null && mLengthTextView.getNumber() != null)
        {
            int weightKg = mWeightTextView.getNumber();
            int lengthCm = mLengthTextView.getNumber();
            // Dividing by 100.0 keeps the conversion to metres in floating point, so 175 cm
            // becomes 1.75 and not 1.
            double bmi = weightKg / Math.pow(lengthCm / 100.0d, 2.0d);
            BMI bmiCategory = BMI.getWeightClass(bmi);
            // With no category the suffix is empty, so only the rounded number and a trailing
            // space are shown.
            String suffix = bmiCategory == null ? "" : getActivity().getString(bmiCategory.getMessageResId());
            String shownText = Math.round(bmi) + " " + suffix;

            ((TextView)view.findViewById(R.id.bmiTextView)).setText(shownText);

            View bmiSection = view.findViewById(R.id.bmiRow);
            View bmiArrowImage = view.findViewById(R.id.bmiArrowImage);

            // The row becomes clickable and shows its arrow only when the category asks for a
            // message; otherwise the listener is removed and the arrow is hidden while still
            // taking its space.
            if (bmiCategory != null && bmiCategory.showMessage())
            {
                bmiSection.setOnClickListener(this);
                bmiArrowImage.setVisibility(View.VISIBLE);
            }
            else
            {
                bmiSection.setOnClickListener(null);
                bmiArrowImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected String getFragmentTag()
    {
        return MainActivity.FRAGMENT_TAG_MY_DETAILS;
    }

    /**
     * Appends a blank entry only when the last row is not already empty, so repeated taps reuse
     * one blank row. It then focuses the last row and asks for the soft keyboard.
     */
    private void addNewListElement(HandledDataListView listView)
    {
        if (!listView.lastTextViewIsEmpty())
        {
            listView.addEntry();
        }
        listView.getLastChild().requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it to open.
        imm.showSoftInput(listView.getLastChild(), InputMethodManager.SHOW_IMPLICIT);
    }
}
