/*
 * Length units offered as metres or feet.
 */
package app.data;

public enum LengthUnit {
    M, FEET
}
