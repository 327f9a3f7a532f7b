package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows one child at a time. showNext() moves on to the next child, after the
 * last one back to the first; the other children are GONE.
 */
public class FrameLayoutSwitcher extends FrameLayout {
	/**
	 * Index of the child that is shown.
	 */
	protected int currentChildIndex = 0;

	public FrameLayoutSwitcher(Context context) {
		super(context);
	}

	public FrameLayoutSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every addView variant ends here, also those of the layout inflater.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		updateVisibility();
	}

	public void showNext() {
		if (getChildCount() == 0) {
			return;
		}
		currentChildIndex = (currentChildIndex + 1) % getChildCount();
		updateVisibility();
	}

	/**
	 * @return the child that is shown, or null without children
	 */
	public View getCurrentView() {
		return getChildAt(currentChildIndex);
	}

	private void updateVisibility() {
		// The shown child is made visible before the others are hidden.
		View current = getChildAt(currentChildIndex);
		if (current != null) {
			current.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < getChildCount(); i++) {
			if (i != currentChildIndex) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
}
