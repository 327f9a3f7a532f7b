/*
 * Displays an int as plain text and remembers it so getNumber can return it; subclasses override
 * setNumber to format it differently.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NumberFormatTextView extends AppCompatTextView {

	/**
	 * Stays null until setNumber runs; subclasses assign it directly.
	 */
	Integer mNumber = null;
	
	public NumberFormatTextView(Context context) {
		this(context, null);
	}

	public NumberFormatTextView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public NumberFormatTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setNumber(int value) {
		mNumber = value;
		setText(String.valueOf(value));
	}
	
	public Integer getNumber() {
		return mNumber;
	}
}
