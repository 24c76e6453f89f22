/*
 * Names three scaling modes: absolute, normalized and percentage.
 */
package app.model.load;

public enum ScaleMode {
    ABSOLUTE,
    NORMALIZED,
    PERCENTAGE;
}
