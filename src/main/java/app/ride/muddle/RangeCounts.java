/*
 * Plain mutable holder of three ints, with no behaviour.
 */
package app.ride.muddle;

public class RangeCounts {
    public int first;
    public int second;
    public int count;
}
