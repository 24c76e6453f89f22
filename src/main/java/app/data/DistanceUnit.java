/*
 * Distance units offered as metres, kilometres or miles.
 */
package app.data;

public enum DistanceUnit {
    M, KM, MILE
}
