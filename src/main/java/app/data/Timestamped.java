package app.data;

public interface Timestamped {
    /**
     * TimestampedSample compares this value with System.currentTimeMillis, so it is epoch
     * milliseconds there.
     */
    long getTimestamp();

    /**
     * Just a sanity check that data is fresh (few seconds back, for last value representation)
     */
    boolean isFresh();
}
