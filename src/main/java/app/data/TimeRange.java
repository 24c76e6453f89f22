package app.data;

/**
 * Time span; an end time of 0 means it is still running.
 */
public class TimeRange {
    public long startTime;
    public long endTime;
    public long offset;

    public TimeRange(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        // A start of zero or less counts as not started and gives 0.
        if (startTime <= 0)
            return 0;
        // A running range is measured up to the current time.
        long endTime = this.endTime == 0 ? System.currentTimeMillis() : this.endTime;
        return endTime - startTime;
    }

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
