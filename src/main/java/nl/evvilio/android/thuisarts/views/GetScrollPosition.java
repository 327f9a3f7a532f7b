/*
 * Contract for views that report which part of their content is showing: top, middle or bottom.
 */
package nl.evvilio.android.thuisarts.views;

public interface GetScrollPosition {
    public static final int SCROLL_POSITION_TOP = 0;
    public static final int SCROLL_POSITION_MIDDLE = 1;
    public static final int SCROLL_POSITION_BOTTOM = 2;

    public int getScrollPosition();
}
