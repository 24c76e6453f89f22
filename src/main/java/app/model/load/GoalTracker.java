/*
 * Sorts workouts into weekly age bins, counted back from construction time, and into a rolling
 * 365-day total, while allTime holds summary values when the summary's goal is enabled. Each
 * addActivity call fills the shared scratch item from one workout and adds it to the matching bin
 * and to lastYear. Workouts with level 0 or below are skipped, and allTime never receives
 * workouts.
 */
package app.model.load;

import app.data.BioCalculator;
import app.data.Workout;
import app.data.WorkoutSummary;

import i.v.v;

import java.util.Date;

public class GoalTracker {

    public final WorkoutSummary tracker;
    public final BioCalculator store;

    public final StatItem lastYear;

    // bins:
    // array index #0 is 0 .. <1 week ago, #1 is 1 .. <2 weeks ago, #2 is 2 .. <3 weeks ago and so on

    public final int binCount;

    /**
     * Every age is measured from this instant, so workouts added later are still binned against
     * construction time rather than the current time.
     */
    public final long startTime = new Date().getTime();
    public final long binSize = 1000L * 60 * 60 * 24 * 7;

    public final long yearAgo = startTime - 1000L * 60 * 60 * 24 * 365;

    public final StatItem[] binItems;
    public final StatItem allTime;

    public long oldestTime = Long.MAX_VALUE;

    public final StatItem scratch = new StatItem();

    public StatComponent[] components;
    public StatItem[] bins;


    public GoalTracker(WorkoutSummary summary, BioCalculator exercises, int binCount) {
        tracker = summary;
        this.store = exercises;
        this.binCount = binCount;

        binItems = new StatItem[binCount];
        for (int b=0; b < binCount; b++) {
            binItems[b] = new StatItem();
            // Every bin is tagged as a goal-period item.
            binItems[b].type = GoalPeriod.GOAL.ordinal();
        }

        allTime = new StatItem();
        if (summary.isGoalEnabled()) {
            v.applySummary(allTime, summary);
        }

        lastYear = new StatItem();
    }


    public void addActivity(Workout workout) {
        if (workout.level > 0) {
            final long execDate = workout.execDate;

            final int binIndex; {
                final long age = startTime - execDate;
                // Future exec dates are clamped to age 0 and land in bin 0. For example, an age of
                // 10 days divided by the 7-day binSize gives bin 1.
                binIndex = (int) ((age < 0 ? 0 : age) / binSize);
            }
            oldestTime = Math.min(execDate, oldestTime);

            v.fillStatItem(store, workout, scratch);
            // Workouts older than binCount weeks stay out of the bins but can still count toward
            // lastYear.
            if (binIndex < binCount)
                binItems[binIndex].add(scratch);
            if (execDate >= yearAgo)
                lastYear.add(scratch);
        }
    }


    public enum GoalPeriod {
        GOAL,
        LAST_YEAR
    }
}
