/*
 * Reports the scroll activity of a ScrollView to its registered listeners and records whether the
 * scroll offset is at the top, at the bottom or in between. onScrollChanged first notifies every
 * listener and then updates mScrollPosition, so a listener that calls getScrollPosition during its
 * callback sees the previous position.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension on the ScrollView class that notifies its OnScrollListeners while scrolling
 * and keeps track of whether it is at the top, middle or bottom of its content.
 */
public class EventHandlerScrollView extends ScrollView implements GetScrollPosition {
    private int mScrollPosition = SCROLL_POSITION_TOP;

    /**
     * Largest scroll offset, the child's height minus this view's height; -1 means it has not been
     * computed yet. It is filled on the first scroll and kept afterwards. Example: a 2000px child
     * in an 800px view gives 1200.
     */
    private int mMaxDelta = -1;

    private List<OnScrollListener> mOnScrollListeners = new ArrayList<>();

    public EventHandlerScrollView(Context context) {
        this(context, null, 0);
    }

    public EventHandlerScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventHandlerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldl, int oldt) {
        super.onScrollChanged(left, top, oldl, oldt);

        if (mMaxDelta == -1) {
            // The first child must exist by the time scrolling starts.
            View view = getChildAt(0);

            mMaxDelta = view.getHeight() - getMeasuredHeight();
        }

        // small movements and the top position count as the end of a scroll
        if (Math.abs(top - oldt) >= 2 && top < getMeasuredHeight() && top != 0) {
            sendToListeners(OnScrollListener.SCROLL_STATE_SCROLLING);
        } else {
            sendToListeners(OnScrollListener.SCROLL_STATE_SCROLL_ENDED);
        }

        // Only an exact match with mMaxDelta counts as the bottom; with mMaxDelta 1200, an offset
        // of 1199 is still the middle.
        if (top == mMaxDelta) {
            mScrollPosition = SCROLL_POSITION_BOTTOM;
        } else if (top == 0) {
            mScrollPosition = SCROLL_POSITION_TOP;
        } else {
            mScrollPosition = SCROLL_POSITION_MIDDLE;
        }
    }

    private void sendToListeners(int event) {
        // Null entries are skipped, and a listener added twice is called twice.
        for (OnScrollListener listener : mOnScrollListeners) {
            if (listener != null) {
                listener.onScroll(this, event);
            }
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mOnScrollListeners.add(listener);
    }

    @Override
    public int getScrollPosition() {
        return mScrollPosition;
    }
}
