/*
 * Timestamped temperature whose low, high and current values are exposed through Stats, together
 * with the Celsius and Fahrenheit scales that encode temperatures as shorts.
 */
package app.data;

public class TemperatureData extends TimestampedSample implements Stats {
    public float low, high, current;
    public static final LinearScale FAHRENHEIT_RANGE, CELSIUS_RANGE;
    public static final float MIN_F, MAX_F;

    static {
        // Covers -30..60 °C in 900 steps, which is 0.1 °C per step; the Fahrenheit scale spans the
        // same range, -22..140 °F, at 0.18 °F per step.
        CELSIUS_RANGE = new LinearScale(-30f, 60f, (short) 900);
        MIN_F = (float) celsiusToFahrenheit(-30);
        MAX_F = (float) celsiusToFahrenheit(60);
        FAHRENHEIT_RANGE = new LinearScale(MIN_F, MAX_F, (short) 900);
    }

    public static double celsiusToFahrenheit(double c) {
        return c * 1.8 + 32;
    }

    public TemperatureData() {
        // -300 is below absolute zero, so isValidCelsius rejects these placeholders.
        low = -300;
        high = -300;
        current = -300;
    }

    public TemperatureData(float low, float high, float current, long timestamp) {
        this.low = low;
        this.high = high;
        this.current = current;
        this.timestamp = timestamp;
    }

    public static boolean isValidCelsius(float c) {
        // Both bounds are exclusive: 100 and -273.15 fail, and so does NaN.
        return !Float.isNaN(c) && c > -273.15 && c < 100;
    }

    @Override public float average() {
        return current;
    }

    @Override public float minimum() {
        return low;
    }

    @Override public float maximum() {
        return high;
    }

    @Override public boolean isFresh() {
        // Fresh while the reading is less than 60,000 ms old by the system clock.
        return timestamp + 60_000 > System.currentTimeMillis();
    }

}
