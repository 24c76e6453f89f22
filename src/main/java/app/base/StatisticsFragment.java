/*
 * Shows the home screen: a start button, a bar chart of workout statistics per bin and a child
 * overview table. onResume and each sticky WorkoutChanged event record a data-change time and call
 * startStatsLoad, which runs a StatsLoadTask; that task fills statsSource and statsData and calls
 * updateChart and refreshOverview. lastStatsLoad, lastDataChange and loadTask are shared with the
 * task, so a change arriving during a load leads to one more load when it ends. The event bus
 * subscription and the pending load are tied to onStart and onStop.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.data.Stopwatch;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;
import app.data.WorkoutSummary;
import app.model.load.GoalTracker;
import app.model.load.StatComponent;
import app.model.load.StatItem;
import app.model.load.TrendTracker;
import app.provider.WorkoutObserver.WorkoutChanged;
import app.workout.support.ZoneColors;
import app.util.StringUtils;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.statistics.StatisticsOverviewFragment;
import com.goebl.myworkouts.view.VerticalBarChartView;
import com.google.android.material.button.MaterialButton;

import i.v.v;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.myworkouts.R;

/**
 * Statistics Fragment that is displayed on the Home Screen.
 */

public class StatisticsFragment extends Fragment {

    /**
     * Implemented by the hosting activity; onStart is called with a null action when the start
     * button is pressed.
     */
    public interface StartListener {
        void onStart(String intentAction);
    }

    static final String LOG_TAG = "goebl-HF";

    // hosting activity, notified when a workout is to be started
    public StartListener listener;

    /**
     * Millisecond timestamps: lastDataChange is set by onResume and change events, lastStatsLoad
     * by the task when its background work begins; a load is stale while lastStatsLoad <
     * lastDataChange.
     */
    public long lastDataChange;
    public long lastStatsLoad;

    /**
     * Holds the started load task, cleared by the task when it finishes or finds its activity
     * gone; startStatsLoad uses it to avoid a second load.
     */
    public AtomicReference<AsyncTask> loadTask = new AtomicReference<>();

    public TrendTracker statsSource;
    public GoalTracker statsData;

    // custom colors for painting zones
    public ZoneColors palette;

    // the chart view
    public VerticalBarChartView chartView;

    public View emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // We use custom colors
        palette = new ZoneColors(context);
        // saving a reference to the hosting activity for callbacks
        if (context instanceof StartListener) {
            listener = (StartListener) context;
        }
    }

    /**
     * Starts loading the statistics, unless a load is pending and the data has not changed since the last load began.
     */
    public final void startStatsLoad() {
        // Example: if the last load began at 1000 ms and a change arrived at 1500 ms, reload is
        // true and a new task starts even though one is still set.
        final boolean reload = lastStatsLoad < lastDataChange;
        if (loadTask.get() == null || reload) {
            WorkoutPrefs stats = MyWorkoutsApp.instance.createSettings();
            final boolean polarMode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            int maxWeeks = polarMode ? 26 : 18;
            // The same settings object serves as both the data source and the chart settings of
            // the task.
            final StatsLoadTask newTask = new StatsLoadTask(this, getContext(), stats, maxWeeks, stats);
            // executeOnExecutor returns the task itself, which is kept so onStop can cancel it. The
            // thread pool lets the load run beside other AsyncTasks rather than queueing behind
            // them.
            loadTask.set(newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]));
        }
    }

    public StatisticsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MyWorkoutsApp.instance.registerSyncObservers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // the help entry is only offered when the help page exists
        if (InfoActivity.htmlExists(getContext(), "help/home-screen")) {
            inflater.inflate(R.menu.help, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference taken in onAttach is released here, not with the view, which the
        // back stack recreates without a new attach.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled; returning false leaves any other item to other handlers.
        if (item.getItemId() == R.id.action_help) {
            Intent helpIntent = InfoActivity.newIntent(getActivity(), "help/home-screen");
            startActivity(helpIntent);
            return true;
        }

        return false;
    }

    /**
     * Being sticky, the last posted WorkoutChanged is delivered at registration in onStart, so a
     * change made while the fragment was stopped still starts a load; MAIN mode lets the handler
     * touch views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDataChangeEvent(WorkoutChanged event) {
        lastDataChange = event.timestamp;
        startStatsLoad();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the change time to now keeps lastStatsLoad < lastDataChange true unless a load
        // starts at or after this moment, so resuming forces a fresh load.
        lastDataChange = System.currentTimeMillis();
        startStatsLoad();

        // Adjust home screen button and drawable depending on workout state
        if (getView() != null) {
            // While the recorder is running the button shows the btn_tacho text and a speedometer
            // icon, otherwise the start text and a play icon.
            final boolean isRunning = (WorkoutRecorder.instance.state == Stopwatch.State.RUNNING);
            final MaterialButton btnHome = getView().findViewById(R.id.btn_start);

            btnHome.setText(isRunning ? R.string.btn_tacho : R.string.home_start_workout);
            btnHome.setIcon(getResources().getDrawable(isRunning ? R.drawable.ion_speedometer_24dp : R.drawable.ic_play_arrow_24dp_light, null));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregistration in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        AsyncTask pendingTask = loadTask.get();
        if (pendingTask != null) {
            // Cancelling with false lets the background work finish but skips onPostExecute;
            // loadTask is not cleared, so a later startStatsLoad starts a task only when reload is
            // true, as onResume ensures.
            pendingTask.cancel(false);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Home Screen buttons
        view.findViewById(R.id.btn_start).setOnClickListener(v -> listener.onStart(null));

        chartView = view.findViewById(R.id.goal_chart_view);
        emptyView = view.findViewById(R.id.empty_text);

        view.findViewById(R.id.btn_help_statistics).setOnClickListener(v -> {
            Intent helpIntent = InfoActivity.newIntent(getActivity(), "help/home-screen");
            startActivity(helpIntent);
        });
    }

    /**
     * Builds one bar per statistics bin: each bin is scaled to a week and compared with a
     * reference, allTime when goals are enabled, otherwise last year scaled to a week; the
     * resulting value sets the bar height, zone colour and label.
     */
    public static void updateChart(StatisticsFragment fragment, WorkoutSummary settings) {
        if (fragment.chartView == null)
            return;

        final GoalTracker.GoalPeriod goal = GoalTracker.GoalPeriod.GOAL;
        final GoalTracker.GoalPeriod lastYear = GoalTracker.GoalPeriod.LAST_YEAR;

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            for (final StatComponent comp : fragment.statsData.components) {
                comp.toString();
            }
        }

        final GoalTracker.GoalPeriod period = settings.isGoalEnabled() ? goal : lastYear;

        int barCount = 0;
        if (fragment.statsData != null) {
            // stretchMillis is the span covered by the data; spans under one week (604800000 ms)
            // are raised to a week, e.g. 2 days of data gives 604800000.
            final long stretchMillis = fragment.statsData.startTime - fragment.statsData.oldestTime;
            // at least one week
            final long minStretch = 604800000L;
            final long computeMillis = (stretchMillis < minStretch) ? minStretch : stretchMillis;

            for (int i = 0; i < fragment.statsData.binCount; i++)
                fragment.statsData.binItems[i].actualDuration = fragment.statsData.binSize;
            // Last year is capped at 365 days (31536000000 ms) and allTime at one week; with 10
            // days of data, lastYear gets 10 days and allTime 7 days.
            fragment.statsData.lastYear.actualDuration = Math.min(31536000000L, computeMillis);
            fragment.statsData.allTime.actualDuration = Math.min(604800000L, computeMillis);
            fragment.statsData.bins = new StatItem[fragment.statsData.binCount];
            fragment.statsData.components = new StatComponent[fragment.statsData.binCount];

            final StatItem reference = (period == goal) ? fragment.statsData.allTime : fragment.statsData.lastYear.scaleTo(604800000L);
            reference.toString();

            int totalCount = 0;
            for (int i = 0; i < fragment.statsData.binCount; i++) {
                fragment.statsData.bins[i] = fragment.statsData.binItems[i].scaleTo(604800000L);
                fragment.statsData.components[i] = StatItem.computeComponents(fragment.statsData.bins[i], reference);
                // In goal mode the value comes from v.goalReach, otherwise from the component's
                // valueAt(1).
                if (reference == fragment.statsData.allTime) {
                    fragment.statsData.components[i].time = v.goalReach(fragment.statsData.tracker, fragment.statsData.components[i]);
                } else {
                    fragment.statsData.components[i].time = fragment.statsData.components[i].valueAt(1);
                }
                totalCount += fragment.statsData.binItems[i].count;
            }
            // If every bin has a count of zero, no bars are drawn even though components were
            // computed.
            barCount = (totalCount > 0) ? fragment.statsData.components.length : 0;
        }

        if (barCount == 0) {
            fragment.chartView.setVisibility(View.GONE);
            fragment.emptyView.setVisibility(View.VISIBLE);
        } else {
            fragment.emptyView.setVisibility(View.GONE);
            fragment.chartView.setVisibility(View.VISIBLE);

            final VerticalBarChartView.BarChartEntry[] data = new VerticalBarChartView.BarChartEntry[barCount];
            for (int i = 0; i < barCount; i++) {
                // Bars are filled in reverse, so data[0] is the last bin: with 4 bars, i = 0 reads
                // component 3 and is labelled "-4", i = 3 reads component 0 and is labelled "-1".
                final double value = fragment.statsData.components[barCount - 1 - i].time;
                final int zone;
                if (Double.isNaN(value))
                    zone = fragment.palette.getZoneCount(); // blank
                else
                    zone = v.ratioZone(value);
                // Last-year mode labels the bar with v.formatHoursMinutes of the bin's du; goal
                // mode shows a rounded percent such as "85%" for 0.85, or no label when the value
                // is 0, negative or NaN.
                final String small = (period == lastYear) ? v.formatHoursMinutes(fragment.statsData.binItems[barCount - 1 - i].du)
                        : (value > 0) ? String.format("%.0f%%", 100d * value) : null;
                final String index = String.valueOf(-(barCount - i));
                data[i] = new VerticalBarChartView.BarChartEntry((float) value
                        , fragment.palette.zoneBarColors[zone], small
                        , fragment.palette.zoneTextColors[zone], index);
            }
            fragment.chartView.setChartData(data);
        } // if bar counters > 0
    }

    public static void refreshOverview(StatisticsFragment fragment) {
        // The overview table is a child fragment; if it is absent or of another type, nothing is
        // updated.
        Fragment frag = fragment.getChildFragmentManager().findFragmentById(R.id.statistics_overview_fragment);
        if (frag instanceof StatisticsOverviewFragment) {
            StatisticsOverviewFragment summary = (StatisticsOverviewFragment) frag;
            summary.trendTracker = fragment.statsSource;
            try {
                summary.updateTable();
            } catch (Exception e) {
                StringUtils.logErrorException("cCAP_1 e=", e, "goebl-SOF", e);
            }
        }
    }
}
