package nl.evvilio.android.thuisarts.views.gesture;

import android.view.View;

/**
 * The ClickSwipeFlingListener represents a set of callbacks that are defined on the client class when
 * the ClickSwipeFlingDetector is being used.
 */
public abstract class ClickSwipeFlingListener {

    /**
     * Method called when the finger is lifted and the gesture detector did not handle the event.
     */
    public void onUp() { }

    /**
     * Method called while the view is being dragged upwards.
     */
    void onUpSwipe() { }

    /**
     * Method called while the view is being dragged to the right.
     */
    public void onRightSwipe(View view, float currentTranslation) { }

    /**
     * Method called while the view is being dragged to the left.
     */
    public void onLeftSwipe(View view, float currentTranslation) { }

    /**
     * Method called while the view is being dragged down.
     */
    void onDownSwipe() { }

    /**
     * Method called when a scrolling is started.
     */
    public void onStartSwipe(View view) { }

    /**
     * Method called when a scrolling is stopped.
     *
     * @param deltaX The movement along the x axis from the start to the stop.
     * @param deltaY The movement along the y axis from the start to the stop.
     */
    public void onStopSwipe(View view, float deltaX, float deltaY) { }

    /**
     * Method called when a scrolling upwards is stopped.
     */
    void onStopUpSwipe() { }

    /**
     * Method called when a scrolling to the bottom is stopped.
     */
    void onStopDownSwipe() { }

    /**
     * Method called when a scrolling to the right is stopped.
     */
    void onStopRightSwipe() { }

    /**
     * Method called when a scrolling to the left is stopped.
     */
    void onStopLeftSwipe() { }

    /**
     * Method called when a click is performed.
     */
    public void onClick(View view) { }

    /**
     * Method called when a downward fling is performed.
     */
    void onDownFling() { }

    /**
     * Method called when an upward fling is performed.
     */
    void onUpFling() { }

    /**
     * Method called when a fling to the right is performed.
     */
    public void onRightFling(View view, float velocityX, float absoluteDeltaX) { }

    /**
     * Method called when a fling to the left is performed.
     */
    public void onLeftFling(View view, float velocityX, float absoluteDeltaX) { }
}
