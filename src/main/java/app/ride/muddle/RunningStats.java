/*
 * min and max start at opposite extremes, so the first value replaces both.
 */
package app.ride.muddle;

public class RunningStats {
    public int count = 0;
    public double sum = 0;
    public double min = Double.MAX_VALUE;
    public double max = -Double.MAX_VALUE;
}
