/*
 * SampleStats with an added length, which its text also prints.
 */
package app.data;

public class TimedSampleStats extends SampleStats {
    public long length;

    public TimedSampleStats() {
        // An average of 0 makes a new instance a real, non-pseudo sample with min and max 0.
        super((short) 0, (short) 0, 0.0f);
    }

    @Override
    public String toString() {
        return isPseudo() ? "{(pseudo)}" : new StringBuilder().append("{min=").append(min)
                .append(", max=").append(max).append(", avg=")
                .append(average)
                .append(", len=")
                .append(length).append('}').toString();
    }
}
