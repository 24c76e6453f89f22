/*
 * Buckets are nested: week, month, year and all time each take every workout recent enough for
 * them. recalculate scales each bucket to one week and expresses it as ratios against a chosen
 * reference bucket. addActivity gives correct buckets only when workouts arrive newest first,
 * because currentIndex never moves back. recalculate relies on oldestTime gathered by those calls,
 * then fills scaledItems and components and sets computed. Bucket 4 comes only from the summary
 * and never receives workouts.
 */
package app.model.load;

import app.data.BioCalculator;
import app.data.Workout;
import app.data.WorkoutSummary;

import i.v.v;

import java.util.Date;

// accumulates workout statistics over several periods and compares them against a reference period
public class TrendTracker {

    /**
     * These are the week, month and year lengths, aligned by index with buckets 0 to 2 and their
     * thresholds.
     */
    public static final long[] periodMillis = {
            7L * 24*3600*1000,
            30L * 24*3600*1000,
            365L * 24*3600*1000
    };

    // 0-2: this (sliding) week, month, year
    // 3: all-time
    // 4: filled from the summary

    public final BioCalculator store;
    public final StatItem[] buckets;

    public final long[] thresholds;

    public final long startTime = new Date().getTime();
    public long oldestTime = Long.MAX_VALUE;

    public int currentIndex = 0;

    public final StatItem scratch = new StatItem();

    public StatComponent[] components;
    public StatItem[] scaledItems;

    public boolean computed;


    public TrendTracker(WorkoutSummary summary, BioCalculator exercises) {
        this.store = exercises;

        buckets = new StatItem[5];
        for (int m=0; m < 5; m++) {
            buckets[m] = new StatItem();
            buckets[m].type = m;
        }

        if (summary.isGoalEnabled()) {
            v.applySummary(buckets[4], summary);
        }

        // all-time and last-week do not need thresholds

        thresholds = new long[5];
        // Each threshold is the earliest exec date that still falls inside its sliding period.
        // thresholds[3] stays 0, so every date qualifies for all time.
        thresholds[0] = startTime - periodMillis[0];
        thresholds[1] = startTime - periodMillis[1];
        thresholds[2] = startTime - periodMillis[2];
        // defaults fine for others
        thresholds[4] = 0L;
    }


    public void recalculate(int referenceMode)
    {
        // The observed span is at least one week. For example, data that starts 3 days ago still
        // counts as 7 days, and with no workouts the huge gap from Long.MAX_VALUE is clamped by
        // max.
        final long actualPeriod = Math.max(7L*24*3600*1000L, (startTime - oldestTime));
        for (int m=0; m < 3; m++) {
            if (oldestTime > thresholds[m])
                buckets[m].actualDuration = actualPeriod; // data spans less than the period
            else
                buckets[m].actualDuration = periodMillis[m]; // data covers the full period
        }
        buckets[3].actualDuration = actualPeriod;
        // The summary bucket is treated as covering at most one week of the observed span.
        buckets[4].actualDuration = Math.min(periodMillis[0], actualPeriod);
        // here, the following relation holds:  [0, 1, 4] <= 2 <= 3

        final long target = periodMillis[0];
        scaledItems = new StatItem[5];
        components = new StatComponent[5];

        final StatItem scaledTarget;
        // Bucket 4 is used unscaled as the reference, while any other reference is scaled to one
        // week first.
        if (referenceMode == 4)
            scaledTarget = buckets[4];
        else
            scaledTarget = buckets[referenceMode].scaleTo(target);

        for (int m=0; m < 5; m++) {
            if (m == referenceMode) {
                scaledItems[m] = scaledTarget;
                // The reference compares with itself, so passing null makes computeComponents
                // return all ratios as 1.
                components[m] = StatItem.computeComponents(null, scaledTarget);
            }
            else {
                scaledItems[m] = buckets[m].scaleTo(target);
                components[m] = StatItem.computeComponents(scaledItems[m], scaledTarget);
            }
        }
        computed = true;
    }

    public void addActivity(Workout workout) {
        final long execDate = workout.execDate;

        // the index only moves forward, towards the longer periods
        for (int b=currentIndex; ; b++) {
            if (b >= 3) {
                currentIndex = 3;
                break;
            }
            if (execDate >= thresholds[b]) {
                currentIndex = b;
                break;
            }
        }

        // The index above advances even for workouts that are not counted.
        if (workout.level > 0) {
            oldestTime = Math.min(execDate, oldestTime);

            v.fillStatItem(store, workout, scratch);
            // The workout is added to its own period and every longer one; index 1 fills buckets
            // 1, 2 and 3.
            for (int b=currentIndex; b <= 3; b++)
                buckets[b].add(scratch);
        }
    }
}
