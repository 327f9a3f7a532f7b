/*
 * Shows either a TextView or an EditText in the same place and keeps their text in step. Once
 * addView has received its second child, it checks the pair, attaches listeners to both children
 * and, through setSwitchField, brings the child chosen by editTextFirst to the front. When the
 * EditText loses focus, its text is copied to the TextView and the view switches. Any change to
 * the TextView's text is copied into the EditText. With useTouch, a tap on the TextView switches
 * to the EditText and focuses it.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.R;

public class TextToEditSwitcher extends FrameLayoutSwitcher {
	private EditText editText;
	private TextView textView;
	
	private boolean mEditTextFirst = false;
	private boolean mUseTouch = false;

	/**
	 * Built from code this way, no attributes are read, so both flags stay false.
	 */
	public TextToEditSwitcher(Context context) {
		super(context);
	}

	public TextToEditSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray params = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextToEditSwitcher, 0, 0);

        try {
            // editTextFirst chooses which child shows first, and useTouch turns on tap-to-edit.
            mEditTextFirst = params.getBoolean(R.styleable.TextToEditSwitcher_editTextFirst, false);
            mUseTouch = params.getBoolean(R.styleable.TextToEditSwitcher_useTouch, false);
        } finally {
            params.recycle();
        }
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// This check runs before the child is added, so a third child throws and is never added.
		if (getChildCount() >= 2) {
			throw new IllegalStateException("TextToEditSwitcher can hold only two child elements");
		}
	
		super.addView(child, index, params);
		
		if (getChildCount() == 2) {
			View firstChild = getChildAt(0);
			View secondChild = getChildAt(1);

            // EditText extends TextView, so this accepts either kind; the next check then demands
            // at least one EditText.
            if (!(firstChild instanceof TextView)  || !(secondChild instanceof TextView)) {
                throw new IllegalStateException("TextToEditSwitcher must hold one TextView child and one EditText child");
            }

            if (!(firstChild instanceof EditText) && !(secondChild instanceof EditText)) {
                throw new IllegalStateException("TextToEditSwitcher must contain an EditText child");
            }

            // The listeners look up editText and textView when they fire, not when they are
            // attached.
            addEventHandler(firstChild);
            addEventHandler(secondChild);

            if (firstChild instanceof EditText) {
                editText = (EditText) firstChild;
                textView = (TextView) secondChild;
            } else {
                editText = (EditText) secondChild;
                textView = (TextView) firstChild;
			}

            setSwitchField();
		}
	}

    private void setSwitchField() {
        showNext();

        // Recurses until the child at currentChildIndex matches mEditTextFirst. The EditText check
        // in addView ensures a match exists; with two EditTexts the second one is textView.
        if (mEditTextFirst && !(getChildAt(currentChildIndex) instanceof EditText)) {
            setSwitchField();
        } else if (!mEditTextFirst && getChildAt(currentChildIndex) != textView) {
            setSwitchField();
        }
	}
	
	private void addEventHandler(View view) {
		if (view instanceof EditText) {
			view.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Copying into textView also fires its TextWatcher, which writes the same text
					// back into editText.
					if (!hasFocus) {
						textView.setText(editText.getText());
						
						showNext();
					}
				}
			});
		} else { //the else will catch things other than EditText
			((TextView) view).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					editText.setText(s.toString());
				}
			});
			
			if (mUseTouch) {
				view.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getActionMasked();
						
						switch (action) {
						case MotionEvent.ACTION_UP:
							// Only the release of a touch switches views, and only when the
							// EditText is not already showing; every touch event returns true, so
							// the TextView consumes it.
							if (getCurrentView() != editText) {
								showNext();
	
								editText.requestFocus();
							}
							return true;
						default:
							return true;
						}
					}
				});
			}
		}
	}

	/**
	 * Calls showNext without checking which child is showing, then focuses the EditText.
	 */
	public void switchView() {
		showNext();
		
		editText.requestFocus();
	}
}
