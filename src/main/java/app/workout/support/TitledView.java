/*
 * Lets a screen component receive its title as a string resource id rather than as text.
 */
package app.workout.support;

public interface TitledView {
    void setTitle(int resId);
}
