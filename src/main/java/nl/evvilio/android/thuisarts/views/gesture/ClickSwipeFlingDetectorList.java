package nl.evvilio.android.thuisarts.views.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The ClickSwipeFlingDetectorList is a {@link ClickSwipeFlingDetector} that is intended to be used when views
 * within a ListView are touched.
 */
public class ClickSwipeFlingDetectorList extends ClickSwipeFlingDetector {
    /**
     * Takes exactly one listener, which reaches the superclass as a one-element list.
     */
    public ClickSwipeFlingDetectorList(Context context, ClickSwipeFlingListener listener) {
        super(context, listener);
    }

    /**
     * Determines the View within the ListView that is currently touched, using an (x,y) coordinate representing
     * the point on the screen where the listview has been touched.
     *
     * @param listview The ViewGroup representing the listview.
     * @param screen_x Screen's x position.
     * @param screen_y Screen's y position.
     * @return The {@link View} that has been touched, or null if none.
     */
    private View getViewAt(ViewGroup listview, int screen_x,
                           int screen_y) {

        Rect outRect = new Rect();

        // getHitRect gives child bounds in the list's own coordinates, so the screen point is
        // shifted by the list's screen position first. Example: list at screen (0, 200), touch at
        // raw (50, 260) becomes (50, 60).
        int count = listview.getChildCount();
        int[] position_listview = new int[2];
        listview.getLocationOnScreen(position_listview);
        screen_x -= position_listview[0];
        screen_y -= position_listview[1];
        // Children are scanned in index order and the first hit wins. A point over a divider or
        // padding matches no child and yields null, so onTouch ignores that event.
        for (int i = 0; i < count; i++) {
            View child = listview.getChildAt(i);
            child.getHitRect(outRect);
            if (outRect.contains(screen_x, screen_y)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Determines which child view of the listview is currently touched. This method must be called with the
     * ViewGroup representing the listview to which the {@link View} belongs.
     *
     * @param listview The parent ViewGroup containing the View in question.
     * @param event    The MotionEvent object containing full information about the event.
     * @return If touched the {@link View} instance is returned, null otherwise.
     */
    @Override
    protected View determineTouchedView(View listview, MotionEvent event) {

        View touchedView = null;

        // The listener must be attached to a ViewGroup; with any other view every touch throws.
        if (listview instanceof ViewGroup) {

            ViewGroup listViewGroup = (ViewGroup) listview;

            // get the view that is being touched
            touchedView = getViewAt(listViewGroup, (int) event.getRawX(), (int) event.getRawY());

        } else {
            throw new IllegalArgumentException("Passed in view is not a ViewGroup");
        }

        return touchedView;
    }
}
