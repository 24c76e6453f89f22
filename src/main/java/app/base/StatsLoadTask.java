/*
 * Runs the statistics load for the home screen fragment and applies its result. doInBackground
 * stamps lastStatsLoad before the inherited work; onPostExecute stores both result parts on the
 * fragment, redraws chart and overview, clears loadTask and starts another load if data changed
 * after this one began.
 */
package app.base;

import android.content.Context;
import android.util.Log;

import app.data.WorkoutSummary;
import app.stats.StatsOverviewTask;
import app.device.DeviceInfo;
import app.util.StringUtils;

/**
 * Loads the statistics in the background and hands the result to the home screen fragment.
 */
public class StatsLoadTask extends StatsOverviewTask {

    public final StatisticsFragment fragment;
    public final WorkoutSummary settings;

    public StatsLoadTask(StatisticsFragment fragment, Context context, WorkoutSummary source, int maxWeeks, WorkoutSummary settings) {
        super(context, source, maxWeeks);
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public StatsOverview doInBackground(Long... args) {
        // Stamped at the start, so a WorkoutChanged arriving during the load has a later time and
        // triggers the follow-up load in onPostExecute.
        fragment.lastStatsLoad = System.currentTimeMillis();
        return super.doInBackground(args);
    }

    @Override
    public void onPostExecute(StatsOverview result) {
        final androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
        if (activity == null || DeviceInfo.isActivityDead(activity)) { // detached?
            Log.w(StatisticsFragment.LOG_TAG, "stats result arrived, but activity null/destroyed");
            // loadTask is still cleared, so a later startStatsLoad can begin a new load even
            // without a data change.
            fragment.loadTask.set(null);
            return;
        }
        if (result != null) {
            fragment.statsSource = result.summary;
            fragment.statsData = result.levelSummary;
            // Chart and overview updates are guarded separately, so a failure in one does not stop
            // the other.
            try {
                StatisticsFragment.updateChart(fragment, settings);
            } catch (Exception e) {
                StringUtils.logErrorException("cCAP_1 e=", e, StatisticsFragment.LOG_TAG, e);
            }
            try {
                StatisticsFragment.refreshOverview(fragment);
            } catch (Exception e) {
                StringUtils.logErrorException("cCAP_2 e=", e, StatisticsFragment.LOG_TAG, e);
            }
        }
        fragment.loadTask.set(null);
        if (fragment.lastStatsLoad < fragment.lastDataChange)
            fragment.startStatsLoad();
    }
}
