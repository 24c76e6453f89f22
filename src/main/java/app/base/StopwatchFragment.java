/*
 * Shows the elapsed time, start time and current clock time of the workout held by the shared
 * WorkoutRecorder instance, and turns taps on its two controls into state changes of that timer.
 * The floating button's click listener and the stop section's long-click listener both route into
 * onControlClicked, which changes the timer state, sends an analytics event and then refreshes
 * icons and tints through updateControls. updateValues and updateStopwatch redraw the text views
 * and depend on timeFormat, which onStart sets, and on the views that onViewCreated looks up.
 * Stopping a paused workout hands off to a save screen launched through the parent fragment.
 */
package app.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.data.SessionSensors;
import app.data.RunningTimer;
import app.data.Stopwatch;
import app.data.WorkoutRecorder;
import app.device.DeviceInfo;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.activities.SaveStoppedWorkoutActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AlertDialog;
import i.v.v;

import org.myworkouts.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A {@link Fragment} showing the stopwatch of the current workout, with controls to
 * start, pause, resume and stop it.
 */
public final class StopwatchFragment extends BaseFragment {

    /**
     * Date format for timestamps.
     */
    public DateFormat timeFormat;
    /**
     * Stopwatch of the workout being recorded.
     */
    public RunningTimer stopwatch;
    /**
     * Start time of the workout, once known.
     */
    public Date startDate;
    /**
     * Start time.
     */
    public TextView startTimeView;
    /**
     * Time since start of workout.
     */
    public TextView timeView;
    /**
     * Current time.
     */
    public TextView currentTimeView;
    /**
     * Button for play, pause, and resume.
     */
    public FloatingActionButton fab;
    /**
     * Layout section for stopping the workout.
     */
    public LinearLayout stopLayout;
    /**
     * Buffer for formatting elapsed time strings.
     */
    public final StringBuilder timeBuffer = new StringBuilder();

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process restart.
     */
    public StopwatchFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the recorder singleton as this screen's timer; if it is still null here,
        // updateControls disables both controls and updateStopwatch shows the initializing text.
        stopwatch = WorkoutRecorder.instance;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stopwatch, container, false);
    }

    @Override
    public void updateValues() {
        // The start date is cached: while it is null it is looked up again on each call, and once
        // set this method never changes it.
        if (startDate == null) {
            if (stopwatch.state != Stopwatch.State.NOT_STARTED) {
                final WorkoutRecorder collector = WorkoutRecorder.instance;
                final SessionSensors session = collector.session;
                // A started timer without a session leaves startDate null, so the next call tries
                // again.
                startDate = session != null ? new Date(session.getStartTime()) : null;
            } else {
                startDate = null;
            }
        }
        // Without a start date the view shows the no-data string instead of a time.
        final String startData = startDate != null ? timeFormat.format(startDate)
                : getString(R.string.noSensorData);
        startTimeView.setText(startData);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        // These lookups must run before updateControls, updateValues or updateStopwatch, which
        // write to these views without null checks.
        stopLayout = view.findViewById(R.id.layout_stop_workout);
        fab = view.findViewById(R.id.fab_toggle);
        timeView = view.findViewById(R.id.timeView);
        startTimeView = view.findViewById(R.id.startTimeView);
        currentTimeView = view.findViewById(R.id.tvCurrentTime);

        // Create the listeners and apply to all controls
        final WorkoutLongClickListener longListener = new WorkoutLongClickListener(this);
        final WorkoutClickListener shortListener = new WorkoutClickListener(this);
        fab.setOnClickListener(shortListener);
        // A plain tap on the stop section goes to HoldToStopClickListener; only a long press
        // reaches onControlClicked.
        stopLayout.setOnClickListener(new HoldToStopClickListener(this));
        stopLayout.setOnLongClickListener(longListener);
    }

    /**
     * Reads the time format of the device once the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Follows the device's 12- or 24-hour setting; updateValues and updateStopwatch format
        // with this field and assume onStart has already run.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
    }

    /**
     * Handles the play/pause button and the stop section, then updates the controls.
     */
    public static void onControlClicked(final StopwatchFragment panel, final View view) {
        // Every branch logs under this same event, told apart by its label: resume, start, pause
        // or stop.
        final AnalyticsEvent event = AnalyticsEvent.WorkoutStartStop;
        switch (view.getId()) {
            case R.id.fab_toggle:
                // PAUSED resumes and NOT_STARTED starts through onStop(); every other state goes
                // through pause().
                if (panel.stopwatch.state == Stopwatch.State.PAUSED) {
                    panel.stopwatch.onStart();
                    AnalyticsTracker.getInstance().sendEvent(event, "resume");
                } else if (panel.stopwatch.state == Stopwatch.State.NOT_STARTED) {
                    panel.stopwatch.onStop();
                    AnalyticsTracker.getInstance().sendEvent(event, "start");
                } else {
                    panel.stopwatch.pause();
                    AnalyticsTracker.getInstance().sendEvent(event, "pause");
                }
                break;
            case R.id.layout_stop_workout:
                // From the stop section, a not-started workout is started, a paused one is stopped
                // and sent to the save screen, and a running or stopped one only gets the shake
                // and dialog.
                final Stopwatch.State state = panel.stopwatch.state;
                if (state == Stopwatch.State.NOT_STARTED) {
                    panel.stopwatch.onStop();
                    AnalyticsTracker.getInstance().sendEvent(event, "start");
                } else if (state == Stopwatch.State.PAUSED) {
                    panel.stopwatch.stop();
                    // Blocks further play/pause taps once the workout is stopped; updateControls
                    // never re-enables the button here, since it only calls setEnabled when the
                    // timer is null.
                    panel.fab.setEnabled(false);
                    AnalyticsTracker.getInstance().sendEvent(event, "stop");
                    final Fragment parent = panel.getParentFragment();
                    if (parent != null) {
                        // The save screen is started from the parent fragment so its result goes
                        // there; with no parent the workout is still stopped but no save screen
                        // opens.
                        parent.startActivityForResult(
                                new Intent(panel.getActivity(), SaveStoppedWorkoutActivity.class),
                                18121);
                    }
                } else {
                    panel.playStopAnimation();
                }
                break;
        }
        // Runs after every call, including ids matched by neither case, so the icon and stop tint
        // follow the new state.
        panel.updateControls();
    }

    /**
     * Long-click listener for the section that stops the workout.
     */
    final static class WorkoutLongClickListener implements View.OnLongClickListener {
        /**
         * Container for views to update after handling the click.
         */
        private final StopwatchFragment panel;

        private WorkoutLongClickListener(final StopwatchFragment currentPanel) {
            panel = currentPanel;
        }

        @Override
        public boolean onLongClick(final View view) {
            onControlClicked(panel, view);
            // Returning true consumes the long press, so the section's click listener does not
            // also fire for the same touch.
            return true;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Results delivered to this fragment are passed on to the parent fragment, which started
        // the save screen; without a parent they are dropped.
        final Fragment parent = getParentFragment();
        if (parent != null) {
            parent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Click listener for the main Workout button, handling both PAUSE and RESUME.
     */
    final static class WorkoutClickListener implements View.OnClickListener {
        /**
         * Container for views to update after handling the click.
         */
        private final StopwatchFragment panel;

        private WorkoutClickListener(final StopwatchFragment currentPanel) {
            panel = currentPanel;
        }

        @Override
        public void onClick(final View view) {
            // Only the floating button uses this listener, so clicks land in the fab_toggle case.
            onControlClicked(panel, view);
        }
    }

    /**
     * Shakes the play/pause button and tells the user that the workout
     * has to be paused before it can be stopped.
     */
    public void playStopAnimation() {
        final AnimationSet animation = new AnimationSet(false);
        animation.setInterpolator(new BounceInterpolator());
        animation.setFillEnabled(true);

        // Each step lasts 200 ms and the offsets chain them: translations at 0, 200 and 400 ms
        // move the button 15 px right, across to 15 px left and back, about 600 ms in all.
        int duration = 200;
        int startOffset = 0;
        final TranslateAnimation translate0 = new TranslateAnimation(0, 15, 0, 0);
        translate0.setDuration(duration);
        animation.addAnimation(translate0);
        startOffset += duration;

        final TranslateAnimation translate1 = new TranslateAnimation(15, -15, 0, 0);
        translate1.setStartOffset(startOffset);
        translate1.setDuration(duration);
        animation.addAnimation(translate1);
        startOffset += duration;

        final TranslateAnimation translate2 = new TranslateAnimation(-15, 0, 0, 0);
        translate2.setStartOffset(startOffset);
        translate2.setDuration(duration);
        animation.addAnimation(translate2);

        // The rotations run alongside the translations
        final RotateAnimation shake3 = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake3.setDuration(duration);
        animation.addAnimation(shake3);
        // Resetting the offset to one step lines the rotations up with the translations: 0 to 30
        // degrees from 0 ms, 30 to -30 from 200 ms, back to 0 from 400 ms, each around the
        // button's centre.
        startOffset = duration;

        final RotateAnimation shake2 = new RotateAnimation(30, -30, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake2.setStartOffset(startOffset);
        shake2.setDuration(duration);
        animation.addAnimation(shake2);
        startOffset += duration;

        final RotateAnimation shake1 = new RotateAnimation(-30, 0, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake1.setStartOffset(startOffset);
        shake1.setDuration(duration);
        animation.addAnimation(shake1);

        // Vibrate
        DeviceInfo.vibrate(getContext());
        // showMessageDialog returns without a dialog when no context is attached, but the shake
        // below still starts.
        showMessageDialog(R.string.workout_stop_first_pause);

        // Shake the play/pause button
        fab.startAnimation(animation);
    }

    /**
     * Display a message dialog
     */
    public void showMessageDialog(final int messageID) {
        final Context context = getContext();
        // Returns quietly when the fragment is not attached, because the dialog builder needs a
        // context.
        if (context == null) {
            return;
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(getResources().getString(messageID));
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        v.dismissDialog(dialog, getContext());
                    }
                });
        dialog.show();
    }


    /**
     * Update one or both buttons based on the current state.
     */
    public void updateControls() {
        // Only a paused workout tints the stop section in the accent colour, because only in that
        // state does the stop path in onControlClicked stop the workout and open the save screen;
        // every other state is grey.
        boolean shouldStartSave = false;
        // With no timer both controls are disabled and the icon and tints are left as they were.
        if (stopwatch == null) {
            stopLayout.setEnabled(false);
            fab.setEnabled(false);
            return;
        }
        switch (stopwatch.state) {
            case RUNNING:
                fab.setImageResource(R.drawable.ic_pause_white_24dp);
                break;
            case PAUSED:
                fab.setImageResource(R.drawable.ic_play_arrow_24dp_light);
                shouldStartSave = true;
                break;
            case STOPPED:
            // Stopped and not-started both show the play icon; a workout stopped through
            // onControlClicked also has this button disabled.
            case NOT_STARTED:
                fab.setImageResource(R.drawable.ic_play_arrow_24dp_light);
                break;
        }

        // Set the tint color to indicate whether clicked STOP will start saving
        final int color;
        if (shouldStartSave) {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.gray);
        }
        ((ImageView) (stopLayout.findViewById(R.id.img_stop))).setColorFilter(color);
        ((Button) (stopLayout.findViewById(R.id.btn_stop))).setTextColor(color);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the controls and the start time each time the screen returns, since the timer
        // state may have changed while it was hidden.
        updateControls();
        updateValues();
    }

    @Override
    public void updateStopwatch() {
        if (stopwatch == null) {
            timeView.setText(getString(R.string.initializing));
        } else {
            final long millis = stopwatch.elapsedMillis();
            String elapsedStr;
            if (millis <= 180000L) {
                // Show tenths of a second during the first three minutes
                final long roundedMillis = millis + 49L;
                // Adding 49 before truncating carries a value up to the next tenth only when its
                // last two digits are 51 or more: 12951 ms prints 0:13.0, while 12950 ms prints
                // 0:12.9.
                final int seconds = (int) (roundedMillis / 1000);
                final int minutes = (seconds) / 60;
                final int tenths = (int) (roundedMillis % 1000) / 100;
                // Worked example: 65432 ms becomes 65481, giving 65 s, 1 minute and 4 tenths, so
                // 1:05.4; exactly 180000 ms prints 3:00.0.
                elapsedStr = String.format("%d:%02d.%d", minutes, seconds - minutes * 60, tenths);
            } else {
                // Whole seconds only
                elapsedStr = v.formatSeconds(timeBuffer, millis / 1000);
            }
            timeView.setText(elapsedStr);
        }
        // The clock line is refreshed on every call, even while the timer is still initializing.
        currentTimeView.setText(timeFormat.format(new Date()));
    }

}
