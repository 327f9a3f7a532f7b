/*
 * Callback for scroll views, passing the view that scrolled and a SCROLLING or SCROLL_ENDED state.
 */
package nl.evvilio.android.thuisarts.views;

import android.view.View;

public interface OnScrollListener {
    public static final int SCROLL_STATE_SCROLLING = 0;
    public static final int SCROLL_STATE_SCROLL_ENDED = 1;

    void onScroll(View view, int state);
}
