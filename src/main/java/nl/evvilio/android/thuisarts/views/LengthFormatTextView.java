/*
 * Shows a centimetre count as metres and centimetres.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;

public class LengthFormatTextView extends NumberFormatTextView {
	
	public LengthFormatTextView(Context context) {
		this(context, null);
	}

	public LengthFormatTextView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public LengthFormatTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNumber(int value) {
		// mNumber keeps the raw centimetre value for getNumber.
		mNumber = value;
		// Integer division already drops the remainder, so 175 gives 1 metre and 75 cm, shown as
		// "1m 75cm".
		Integer intMetres = Double.valueOf(Math.floor(value/100)).intValue();
		Integer intCm = value - (intMetres * 100);
		String metres =  String.valueOf(intMetres);
		String cm = String.valueOf(intCm);
		setText(metres + "m " + cm + "cm");
	}
}
