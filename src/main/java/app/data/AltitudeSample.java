/*
 * Linear scales for altitude, one over the raw bounds and one over those bounds converted by
 * Units.metersToFeet.
 */
package app.data;

public class AltitudeSample extends TimestampedSample implements Timestamped {
    static public final LinearScale ALTITUDE_RANGE = new LinearScale(-250f, 7940f, (short) 32760);

    static public final LinearScale ALTITUDE_RANGE_DEFAULT = new LinearScale((float) Units.metersToFeet(-250.0),
            (float) Units.metersToFeet(7940.0), (short) 32760);
}
