/*
 * Callback that receives the horizontal velocity of a fling and returns a boolean.
 */
package app.datepicker;

/**
 * Horizontal fling/drag/swipe
 */
public interface FlingListener {
    boolean onFling(float velocityX);
}
