/*
 * Smaller of two doubles; returns a on ties or when b is NaN.
 */
package app.ride.muddle;

public class MathUtil {
    public static double min(double a, double b) {
        return b < a ? b : a;
    }
}
