/*
 * Provides a search field and button that hand the entered text to MainActivity's search results
 * screen. onActivityCreated wires the button, the keyboard's search action and focus changes to
 * this fragment. The button and the search action both go through performSearch, which hides the
 * keyboard, clears the field and opens the results for non-empty text. mEditText is set in
 * onActivityCreated and must be set before any of the other methods run.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.general.MainActivity;

public class NavigationFragment extends ActivityCallbackBaseFragment implements View.OnClickListener, EditText.OnEditorActionListener, View.OnFocusChangeListener {

	/**
	 * Set in onActivityCreated; performSearch and hideSoftKeyboard use it without a null check.
	 */
	private EditText mEditText;

	public static NavigationFragment newInstance()
	{
		return new NavigationFragment();
	}
	
    @Override
    /**
     * Enables the options menu for this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; it asks for this fragment to take part in the options
        // menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    
    @Override
    /**
     * Creates the fragments view
     */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigatie_fragment, container, false);
    }

	@Override
	/**
	 * Prepares the fragment's user interface.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		// Without a view nothing is wired, so the listeners and mEditText stay unset.
		if (view == null)
			return;
		
		View searchBtn = view.findViewById(R.id.searchButton);
		searchBtn.setOnClickListener(this);
		
		mEditText = (EditText)getView().findViewById(R.id.navigation_screen_search_field);
		mEditText.setOnEditorActionListener(this);
		mEditText.setOnFocusChangeListener(this);
	}

	/**
	 * Empty text does nothing beyond hiding the keyboard. Any other text, even a single space, is
	 * passed on as typed after the field is emptied.
	 */
	public void performSearch() {
		hideSoftKeyboard();
		String searchString = mEditText.getText().toString();
		if(!searchString.equals("")){
			mEditText.setText("");
			((MainActivity)getActivity()).showSearchResultsFragment(searchString);
		}
	}

	@Override
	public void onClick(View v) {
		performSearch();
	}

	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_NAVIGATION;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Hide the soft keyboard when the search field loses focus
		
		if (!hasFocus)
			hideSoftKeyboard();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the search action is consumed; returning false for any other action lets the
		// default editor handling run.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			performSearch();
			handled = true;
		}
		return handled;
	}
	
	private void hideSoftKeyboard() {
		mEditText.clearFocus();
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A flags value of 0 hides the keyboard whether it was opened implicitly or explicitly.
		in.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
}
