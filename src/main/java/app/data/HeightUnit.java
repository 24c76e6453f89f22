/*
 * Height units, either centimetres or a feet-and-inches pair.
 */
package app.data;

public enum HeightUnit {
    CM, FEET_INCHES
}
