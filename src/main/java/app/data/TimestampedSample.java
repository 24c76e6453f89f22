package app.data;

public abstract class TimestampedSample implements Timestamped {
    public long   timestamp;

    @Override
    public synchronized long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Just a sanity check that data is fresh (few seconds back, for last value representation)
     */
    @Override
    public boolean isFresh () {
        // Fresh means stamped less than 3000 ms before the current wall-clock time, so a timestamp
        // in the future also counts as fresh.
        return this.timestamp + 3000L > System.currentTimeMillis();
    }
}
