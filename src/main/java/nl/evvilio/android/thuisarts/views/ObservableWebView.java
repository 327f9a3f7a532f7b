package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension on the WebView class that notifies its OnScrollListeners while scrolling
 * and keeps track of whether it is at the top, middle or bottom of its content.
 */
public class ObservableWebView extends WebView implements GetScrollPosition {

    private int mScrollPosition = SCROLL_POSITION_TOP;

    private int mMaxDelta = -1;

    private List<OnScrollListener> mOnScrollListeners = new ArrayList<>();

    public ObservableWebView(Context context) {
        this(context, null, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldl, int oldt) {
        super.onScrollChanged(left, top, oldl, oldt);

        if (mMaxDelta == -1) {
            // Content height minus view height, both in view pixels (getContentHeight() counts
            // CSS pixels). It is computed once, on the first scroll.
            mMaxDelta = computeVerticalScrollRange() - getMeasuredHeight();
        }

        // small movements and the top position count as the end of a scroll
        if (Math.abs(top - oldt) >= 2 && top < getMeasuredHeight() && top != 0) {
            sendToListeners(OnScrollListener.SCROLL_STATE_SCROLLING);
        } else {
            sendToListeners(OnScrollListener.SCROLL_STATE_SCROLL_ENDED);
        }

        // Checked before top, so content that fits the view (max delta 0) reports BOTTOM at top 0.
        if (top == mMaxDelta) {
            mScrollPosition = SCROLL_POSITION_BOTTOM;
        } else if (top == 0) {
            mScrollPosition = SCROLL_POSITION_TOP;
        } else {
            mScrollPosition = SCROLL_POSITION_MIDDLE;
        }
    }

    private void sendToListeners(int event) {
        for (OnScrollListener listener : mOnScrollListeners) {
            // Null entries can be added through addOnScrollListener and are skipped here.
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
