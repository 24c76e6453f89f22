/*
 * Pace units, as minutes per kilometre or per mile.
 */
package app.data;

public enum PaceUnit {
    MIN_PER_KM, MIN_PER_MILE
}
