/*
 * Fixed list of ten ascending interval choices offered as presets.
 */
package app.data;

public class IntervalPresets {
    public static final int[] INTERVALS = {1, 2, 5, 10, 15, 30, 60, 120, 180, 240};
}
