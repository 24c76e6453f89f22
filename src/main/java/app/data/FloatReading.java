package app.data;

/**
 * Represents an item of float reading with timestamp.
 */
public interface FloatReading extends Timestamped {
    /**
     * The value's unit is not fixed here; it pairs with getTimestamp from Timestamped.
     */
    float getValue();
}
