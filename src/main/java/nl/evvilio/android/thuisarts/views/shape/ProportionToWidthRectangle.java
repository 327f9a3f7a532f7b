package nl.evvilio.android.thuisarts.views.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import nl.evvilio.android.thuisarts.R;

/*
 * Rectangle shape, where the height can be proportional to the width.
 * The proportion is a float, where a value of 1 gives the height same as width, 2
 * gives an height of 2 times the width, 0.5 an height of half the width etc. 
 */
public class ProportionToWidthRectangle extends LinearLayout {
	/**
	 * Height divided by width; the no-attrs constructor leaves it at 0, which measures the view 0
	 * high.
	 */
	private float mHeightProportion;
	
	public ProportionToWidthRectangle(Context context) {
	    super(context);
	}
	
	public ProportionToWidthRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProportionToWidthRectangle, 0, 0);
		try {
			mHeightProportion = styledAttrs.getFloat(R.styleable.ProportionToWidthRectangle_heightProportion, 1.0F);  // get the proportion attribute. Default 1
		} finally {
			// Recycled in finally so the TypedArray is returned even if reading the attribute
			// throws.
			styledAttrs.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is forced EXACTLY to the width spec's size times the proportion, whatever the
		// width mode; e.g. width 300 and proportion 0.5 give height 150, and 0.333 gives 99.9,
		// which rounds to 100.
		int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(View.MeasureSpec.getSize(widthMeasureSpec) * mHeightProportion), View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}
}
