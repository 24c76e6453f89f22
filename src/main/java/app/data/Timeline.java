package app.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a list of TimeRange objects serving as base for a timeline.
 * Holds multiple helper methods.
 *
 */
public class Timeline implements Iterable<TimeRange> {

    public final List<TimeRange> segments;


    public Timeline(int reserveSize) {
        segments = new ArrayList<TimeRange>(reserveSize);
    }


    /**
     * Offsets are cumulative over the segments appended before. For durations 5000 and 3000, the
     * offsets are 0, 5000 and 8000, so segments must be appended in time order.
     */
    public void append(TimeRange t) {
        if (segments.isEmpty()) {
            t.offset = 0;
        }
        else {
            TimeRange last = segments.get(segments.size() - 1);
            t.offset = last.offset + last.getDuration();
        }
        segments.add(t);
    }


    public long endTime() {
        if (segments.size() == 0) return 0L;
        long endTime = segments.get(segments.size() - 1).endTime;
        // A non-positive end on the last segment marks it as still running, so the current wall
        // clock time is used.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        return endTime;
    }

    public long getStartTime() {
        if (segments.size() == 0) {
            return 0L;
        }
        return segments.get(0).startTime;
    }

    public long totalDuration() {
        long sum = 0L;
        for (TimeRange t : segments) {
            sum += t.getDuration();
        }
        return sum;
    }

    @Override
    public Iterator<TimeRange> iterator() {
        return segments.iterator();
    }

    public int size() {
        return segments.size();
    }

    public boolean isEmpty() {
        // Unlike size() == 0, this is also true when the first segment has no positive start time.
        return segments.isEmpty() || segments.get(0).startTime <= 0;
    }


    /** Cursor object to avoid spurious object creation for repeated operations. */
    public static class PartCursor {

        public int index;
        public final List<Timeline.SelectionPart> parts = new ArrayList<Timeline.SelectionPart>();

        /**
         * The part at the cursor index is reused, and a new one is created only when the list is
         * exhausted. Reset index to 0 to reuse parts. Reused parts keep their old values, so
         * callers must set every field.
         */
        public static Timeline.SelectionPart next(PartCursor c) {
            SelectionPart part;
            if (c.index == c.parts.size()) {
                part = new SelectionPart();
                c.parts.add(part);
            }
            else {
                part = c.parts.get(c.index);
            }
            c.index++;
            return part;
        }
    }

    /**
     * Represents a part of a Timeline
     */
    public static class SelectionPart {

        /** the index of the segment to use */
        public int segmentIdx;
        /** the offset in ms ... 'time-distance' from the beginning of this segment */
        public long startOffset;
        /** how many millisecond to use for this part */
        public long duration;

        @Override
        public String toString() {
            return "SelectionPart{" +
                    "segmentIdx=" + segmentIdx +
                    ", startOffset=" + startOffset +
                    ", duration=" + duration +
                    '}';
        }
    }

}
