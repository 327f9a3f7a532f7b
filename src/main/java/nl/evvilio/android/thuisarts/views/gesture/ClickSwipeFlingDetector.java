package nl.evvilio.android.thuisarts.views.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * <p>ClickSwipeFlingDetector is a touch listener that uses the Android GestureDetector to report clicks, swipes
 * and flings on the touched view to the registered ClickSwipeFlingListeners.</p>
 */
public class ClickSwipeFlingDetector implements View.OnTouchListener {

    /**
     * Every event from onTouch goes to this GestureDetector. It calls back into MyGestureListener,
     * which updates the delta and movement fields below.
     */
    private GestureDetector mGestureDetector;
    private List<ClickSwipeFlingListener> mListeners;
    private View mWatchedView;
    /**
     * Raw screen offsets from the gesture's down event to the latest scroll or fling event. They
     * are reset to zero on each down and passed to onStopSwipe on release.
     */
    private float mDeltaX;
    private float mDeltaY;
    /**
     * Last direction recognised by onScroll or onFling. On ACTION_UP it selects which stop
     * callback fires; NONE at that point reports the gesture as a click.
     */
    private Movement mCurMovement = Movement.NONE;

    /**
     * Constructor for the ClickSwipeFlingDetector that provides information back to the registered
     * ClickSwipeFlingListeners when the user touches the screen and holds the finger in different locations.
     *
     * @param context The Activity's Context.
     * @param listeners The ClickSwipeFlingListeners to notify.
     */
    public ClickSwipeFlingDetector(Context context, ClickSwipeFlingListener... listeners) {
        // Arrays.asList returns a fixed-size list backed by the varargs array, so listeners cannot
        // be added or removed later. With no arguments the detector still runs but notifies
        // nobody.
        mListeners = Arrays.asList(listeners);
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    enum Movement {
        NONE, RIGHT, DOWN, UP, LEFT, START, STOP, CLICK, FLING;
    }

    /**
     * Determines if the user simply clicks on one of the views, fling the current view by quickly swiping a finger
     * over the screen, or drags the current view to either the left or the right.
     *
     * @param view  The View that is associated with the object receiving the interactive KeyEvent.
     * @param event The MotionEvent object containing full information about the event.
     * @return Returns true if the event was handled by this method, false otherwise.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean onDragging = false;

        // register current view
        mWatchedView = determineTouchedView(view, event);
        // With no resolved view the event is returned unhandled and never reaches the gesture
        // detector, so no gesture state changes for it.
        if (mWatchedView == null) {
            return onDragging;
        }

        // onDown always returns true, so ACTION_DOWN is consumed here. onFling and onScroll return
        // false, so those events fall through to the code below.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        // On release every listener gets onUp, then onStopSwipe, then exactly one directional stop
        // callback or onClick, in that order.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            for (ClickSwipeFlingListener clistener : mListeners) {
                clistener.onUp();
            }

            // stop scrolling
            for (ClickSwipeFlingListener clistener : mListeners) {
                clistener.onStopSwipe(mWatchedView, mDeltaX, mDeltaY);
            }

            if (mCurMovement == Movement.RIGHT) {
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onStopRightSwipe();
                }
            } else if (mCurMovement == Movement.LEFT) {
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onStopLeftSwipe();
                }
            } else if (mCurMovement == Movement.UP) {
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onStopUpSwipe();
                }
            } else if (mCurMovement == Movement.DOWN) {
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onStopDownSwipe();
                }
            } else {
                // Any release without a recognised scroll or fling direction counts as a click,
                // including a press that never moved.
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onClick(mWatchedView);
                }
            }
        } else {
            // Other events not consumed by the detector report true, so this listener keeps
            // receiving the rest of the gesture.
            onDragging = true;
        }

        return onDragging;
    }

    /**
     * Resolves the View that is touched by the given event. By default the view passed in is returned.
     * It can be overridden by classes that extend the ClickSwipeFlingDetector in case more than one view needs to
     * be resolved.
     *
     * @param view  The View the touch listener is attached to.
     * @param event The current {@link MotionEvent}.
     * @return The View that has been touched, or null if none.
     */
    protected View determineTouchedView(View view, MotionEvent event) {
        return view;
    }

    /**
     * These callbacks write mDeltaX, mDeltaY and mCurMovement, which onTouch reads on release.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {

            // reset the current movement
            mCurMovement = Movement.NONE;
            mDeltaX = 0;
            mDeltaY = 0;

            // the user is starting to swipe the dragging view
            for (ClickSwipeFlingListener clistener : mListeners) {
                // mWatchedView was set by onTouch just before this event was forwarded, so it is
                // the view resolved for this down event.
                clistener.onStartSwipe(mWatchedView);
            }

            // this signal that the event has been handled
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Raw coordinates are relative to the screen, so moving or translating the view does
            // not change the delta.
            mDeltaX = e2.getRawX() - e1.getRawX();
            mDeltaY = e2.getRawY() - e1.getRawY();

            // Horizontal directions are tested first and the first matching branch wins. If no
            // branch matches, mCurMovement keeps the value left by onScroll.
            if (mDeltaX > 0 && Math.abs(velocityY) < Math.abs(velocityX)) {
                // the current view is being flung to the right
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onRightFling(mWatchedView, velocityX, Math.abs(mDeltaX));
                }
                mCurMovement = Movement.RIGHT;
            } else if (mDeltaX < 0 && Math.abs(velocityY) < Math.abs(velocityX)) {
                // the current view is being flung to the left
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onLeftFling(mWatchedView, velocityX, Math.abs(mDeltaX));
                }
                mCurMovement = Movement.LEFT;
            } else if (mDeltaY > 0 && Math.abs(velocityX) < Math.abs(velocityY)) {
                // the current view is being flung down
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onDownFling();
                }
                mCurMovement = Movement.DOWN;
            } else if (mDeltaY < 0 && Math.abs(velocityX) < Math.abs(velocityY)) {
                // the current view is being flung up
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onUpFling();
                }
                mCurMovement = Movement.UP;
            }

            // the user might still be scrolling, so don't handle this now
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            mDeltaX = e2.getRawX() - e1.getRawX();
            mDeltaY = e2.getRawY() - e1.getRawY();

            // Stops the parent from intercepting the rest of the gesture once a scroll starts, so
            // later moves keep arriving here.
            mWatchedView.getParent().requestDisallowInterceptTouchEvent(true);

            // Checks run in order and the first match wins. Example: a drag of +30 px in x and +10
            // px in y gives RIGHT and onRightSwipe(view, 30).
            if (mDeltaX > 0 && mDeltaX > Math.abs(mDeltaY)) {
                // the current view is being dragged to the right
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onRightSwipe(mWatchedView, Math.abs(mDeltaX));
                }
                mCurMovement = Movement.RIGHT;
            } else if (mDeltaX < 0 && -mDeltaX > Math.abs(mDeltaY)) {
                // the current view is being dragged to the left
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onLeftSwipe(mWatchedView, Math.abs(mDeltaX));
                }
                mCurMovement = Movement.LEFT;
            } else if (mDeltaY > 0 && mDeltaY > Math.abs(mDeltaX)) {
                // the current view is being moved down
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onDownSwipe();
                }
                mCurMovement = Movement.DOWN;
            } else if (mDeltaY < 0 && -mDeltaY > Math.abs(mDeltaX)) {
                // the current view is being moved upwards
                for (ClickSwipeFlingListener clistener : mListeners) {
                    clistener.onUpSwipe();
                }
                mCurMovement = Movement.UP;
            }

            // the user might still be scrolling, so don't handle this now
            return false;
        }
    }
}
