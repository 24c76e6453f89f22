package app.data;

/**
 * Represents an object that can be identified with a starting timestamp.
 */
public interface Identifiable extends Timestamped {
}
