package app.data;

/**
 * Number narrowing as the edit screen uses it.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The plain narrowing cast: no clamping, so 40000 wraps. */
    public static short toShort(int value) {
        return (short) value;
    }
}
