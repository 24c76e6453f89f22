package app.data;

/**
 * Represents a timestamped object that provides a scale value.
 */
public interface Scalable extends Timestamped {
    /**
     * Returns the scale value provided for this timestamped object.
     */
    float getScale();
}
