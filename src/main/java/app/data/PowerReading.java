/*
 * A power value at a timestamp, reported as the sample's peak metric.
 */
package app.data;

/**
 * Holds a single timestamped reading.
 *
 */
public class PowerReading extends TimestampedSample implements PeakMetric {

    public short power;

    @Override
    public short peak() {
        return power;
    }

    public PowerReading(short power, long timestamp) {
        this.power = power;
        this.timestamp = timestamp;
    }

    public PowerReading() {
    }

    /**
     * Clamps into 30..240 before narrowing to short; for example, 300 becomes 240 and 10 becomes
     * 30.
     */
    public static short clampPower(int power) {
        if (power < 30) {
            power = 30;
        }
        else if(power > 240) {
            power = 240;
        }
        return (short) power;
    }
}
