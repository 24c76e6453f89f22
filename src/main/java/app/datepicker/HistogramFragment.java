package app.datepicker;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.data.HistogramData;
import app.data.SensorType2;
import app.data.Timeline;
import app.data.Workout;
import app.data.WorkoutData;
import app.workout.support.WorkoutLoader;

import com.goebl.myworkouts.view.BarHistogramView;

/**
 * Binds a workout's histogram series to views and restores the workout by id after recreation.
 */
public abstract class HistogramFragment extends Fragment { 

    public Workout workout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key gives -1. Only positive ids are reloaded.
            long workoutId = savedInstanceState.getLong("STATE_WORKOUT_ID", -1);
            if (workoutId > 0) {
                workout = WorkoutLoader.instance.loadWorkout(workoutId);
            }
        }
    }

    /**
     * Binds the {@link HistogramData} of the given sensor type to the {@link BarHistogramView}
     * with the given id. The view is shown if there is data and samples, otherwise it is
     * {@link View#GONE}.
     *
     * @param sensorType the sensor type whose histogram data is bound
     * @param viewId ID of the {@link BarHistogramView} to be bound
     * @return the bound view, or null if nothing was shown
     */
    public View bindHistogram(SensorType2 sensorType, int viewId) {
        // Nothing is bound while H is null.
        View view = getView();
        if (view == null) {
            return null;
        }

        HistogramData h;
        // Requires workout to be set; it is dereferenced without a check.
        WorkoutData data = workout.data;
        if (data == null || data.samples == null) {
            h = null;
        }
        else {
            // Ordinal 5 and any unlisted ordinal throw. Ordinal 6 derives its series before
            // reading it.
            switch (sensorType.ordinal()) {
            case 0:
                h = data.heartRateSeries;
                break;
            case 1:
                h = data.speedSeries;
                break;
            case 2:
                h = data.cadenceSeries;
                break;
            case 3:
                h = data.powerSeries;
                break;
            case 4:
                h = data.pressureSeries;
                break;
            case 6:
                data.deriveSeries();
                h = data.derivedSeries;
                break;
            case 7:
                h = data.temperatureSeries;
                break;
            case 8:
                h = data.altitudeSeries;
                break;
            default:
                throw new IllegalStateException("gcv");
            }
        }
        BarHistogramView histoView = view.findViewById(viewId);
        // Without a series or with no samples, the view is cleared and hidden so it draws no stale
        // data.
        if (h != null && workout.data.sampleCount() > 0) {
            Timeline ss = workout.data.samples;
            histoView.workoutSource = h;
            histoView.sampleSet = ss;
            histoView.setVisibility(View.VISIBLE);
            histoView.invalidate();
            return histoView;
        }
        else {
            histoView.workoutSource = null;
            histoView.sampleSet = null;
            histoView.setVisibility(View.GONE);
            histoView.invalidate();
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Workout workout = this.workout;
        if (workout != null) {
            // The saved id is what the restore path reads back.
            outState.putLong("STATE_WORKOUT_ID", workout.id);
        }
    }

}
