package app.data;

/**
 * Represents a timestamped object that provides a weight value.
 */
public interface Weighted extends Timestamped {
    /**
     * Returns the weight value provided for this timestamped object.
     */
    float getWeight();
}
